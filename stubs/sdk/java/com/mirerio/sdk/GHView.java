package com.mirerio.sdk;

/**
 * STAND-IN for the GH ad SDK's ad view, which can't be had. ShowLogoActivity only declares a
 * field of this type; the ad SDK itself is not rebuilt.
 */
public class GHView {
}
