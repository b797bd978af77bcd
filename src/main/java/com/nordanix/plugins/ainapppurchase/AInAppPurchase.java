/*
 * Declares what a store integration must offer and how it answers. The factory calls init before
 * handing the integration out. After that, queries and purchases return nothing, and every result
 * arrives through Callbacks. The activity's results must be passed on through onActivityResult.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One store's in-app purchase integration.
 */
public interface AInAppPurchase {

	/**
	 * What a store integration reports back.
	 */
	interface Callbacks {

		void onConnected();

		void onFailed(Throwable failure);

		void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

		void onPurchaseCancelled(String sku);

		/**
		 * origin says whether the failure answered a purchase request or an owned-items query.
		 * token and sku identify what failed.
		 */
		void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin);

		/**
		 * A successful query can still carry per-item errors alongside the receipts it could read.
		 */
		void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> errors);

		void onQueryOwnedItemsFailed(Throwable failure);

		void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> result);

		void onQueryStoreItemsFailed(Throwable failure);
	}

	void init();

	void destroy();

	void validateSkus(List<String> skus);

	boolean isSupported(StoreCapability capability);

	String getUserId();

	void queryStoreItems(List<String> skus);

	void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

	void confirm(String token, String sku, InAppPurchaseType type);

	void queryOwnedItems();

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
