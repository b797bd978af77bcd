package com.nordanix.plugins.ainapppurchase;

/**
 * What a receipt or failure answers; its ordinal crosses to Unity.
 */
public enum ResponseOrigin {
	PURCHASE_REQUEST,
	/**
	 * Append new constants only. Reordering changes the values Unity receives.
	 */
	OWNED_ITEMS_QUERY
}
