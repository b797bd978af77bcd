package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

public class MiscUtils {

	/**
	 * A plain in-app purchase becomes managed or unmanaged; other types stay as they are.
	 */
	public static InAppPurchaseType adjustType(InAppPurchaseType type, boolean managed) {
		// For example, (INAPPPURCHASE, false) gives INAPPPURCHASE_UNMANAGED.
		if (type == InAppPurchaseType.INAPPPURCHASE) {
			return managed ? InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
		}
		return type;
	}
}
