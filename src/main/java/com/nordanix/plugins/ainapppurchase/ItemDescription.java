/*
 * Immutable value holding one store item's sku, title, description, type and price as the store
 * reports them, with the price kept as text rather than as a number.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * A store item as the store describes it.
 */
public class ItemDescription {

	public final String sku;
	public final String title;
	public final String description;
	public final InAppPurchaseType type;
	public final String price;

	public ItemDescription(String sku, String title, String description, InAppPurchaseType type, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
	}
}
