package com.meizu.mstore.license;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * STAND-IN for the Meizu licence SDK's answer (the SDK can't be had). Response code 1 is a
 * licence, -2 none; purchase type 1 full, 0 trial. signedData is what the store signed with its
 * key, signature that signature (Base64), for LicenseCheckHelper.
 */
public class LicenseResult {
	private final int responseCode;
	private final int purchaseType;
	private final Calendar startDate;
	private final ArrayList<SubProduct> subProducts;
	final String signedData;
	final String signature;

	public LicenseResult(int responseCode, int purchaseType, Calendar startDate,
			ArrayList<SubProduct> subProducts, String signedData, String signature) {
		this.responseCode = responseCode;
		this.purchaseType = purchaseType;
		this.startDate = startDate;
		this.subProducts = subProducts;
		this.signedData = signedData;
		this.signature = signature;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getPurchaseType() {
		return purchaseType;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public ArrayList<SubProduct> getSubProducts() {
		return subProducts;
	}
}
