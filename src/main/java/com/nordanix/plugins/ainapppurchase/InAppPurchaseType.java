package com.nordanix.plugins.ainapppurchase;

/**
 * Item types; the int form crosses to Unity.
 */
public enum InAppPurchaseType {
	UNKNOWN,
	INAPPPURCHASE,
	INAPPPURCHASE_MANAGED,
	INAPPPURCHASE_UNMANAGED,
	SUBSCRIPTION;

	/**
	 * This int is what Unity sees, so inserting or reordering constants changes every later value.
	 * UNKNOWN is 0.
	 */
	public int toInt() {
		return ordinal();
	}

	/**
	 * An int that names no type gives UNKNOWN.
	 */
	public static InAppPurchaseType fromInt(int value) {
		InAppPurchaseType[] types = values();
		return (value >= 0 && value < types.length) ? types[value] : UNKNOWN;
	}
}
