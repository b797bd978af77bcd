package com.nordanix.plugins.ainapppurchase;

/**
 * A purchase as the store reports it.
 */
public class Receipt {

	public final String sku;
	public final String token;
	public final String developerPayload;
	public final String data;
	public final String signature;
	public final InAppPurchaseType type;
	/** the amount the user chose, null where the store lets the user choose none */
	public final Integer amount;

	public Receipt(String sku, String token, String developerPayload, String data, String signature, InAppPurchaseType type) {
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
		this.data = data;
		this.signature = signature;
		this.type = type;
		// This constructor is for stores where the user chooses no amount, so amount is always
		// null here.
		this.amount = null;
	}
}
