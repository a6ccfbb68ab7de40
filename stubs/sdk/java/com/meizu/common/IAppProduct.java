package com.meizu.common;

/** STAND-IN for the Meizu purchase SDK's product (the SDK can't be had). */
public class IAppProduct {
	private final String productId;
	private final String productName;
	private final String productPrice;
	private final String productDecription;

	public IAppProduct(String productId, String productName, String productPrice, String productDecription) {
		this.productId = productId;
		this.productName = productName;
		this.productPrice = productPrice;
		this.productDecription = productDecription;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public String getProductDecription() {
		return productDecription;
	}
}
