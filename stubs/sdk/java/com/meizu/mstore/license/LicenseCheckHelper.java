package com.meizu.mstore.license;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * STAND-IN for the Meizu licence SDK's check (the SDK can't be had): a result passes only when
 * its signature over its signed data verifies (SHA1withRSA) against the app's public key
 * (Base64 X.509).
 */
public class LicenseCheckHelper {
	public static boolean checkResult(String publicKey, LicenseResult result) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(result.signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(result.signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
