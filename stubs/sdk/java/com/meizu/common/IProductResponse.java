package com.meizu.common;

import java.util.List;

/** STAND-IN for the Meizu purchase SDK's product list answer (the SDK can't be had). */
public class IProductResponse {
	private final List<IAppProduct> products;

	public IProductResponse(List<IAppProduct> products) {
		this.products = products;
	}

	public List<IAppProduct> getProductsArray() {
		return products;
	}
}
