package com.meizu.mstore.license;

/** STAND-IN for the Meizu licence SDK's sub-product entry (the SDK can't be had). */
public class SubProduct {
}
