package com.billing;

/**
 * Stand-in for the in-app billing helper's purchase: an owned sku.
 */
public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
