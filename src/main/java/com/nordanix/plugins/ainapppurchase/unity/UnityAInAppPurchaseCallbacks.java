/*
 * Forwards in-app purchase events to a named Unity GameObject through
 * UnityPlayer.UnitySendMessage, packing each payload as a "|"-separated string. Item descriptions
 * from successful store queries are cached by sku so getItem can answer later price or title
 * lookups. Every message goes through sendToUnity, which sends null data as an empty string.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.support.v4.util.ArrayMap;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Unity specific AInAppPurchase callbacks
 *
 */
public class UnityAInAppPurchaseCallbacks implements AInAppPurchase.Callbacks {

	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

	private final String mGameObject;
	
	/**
	 * Filled only by onQueryStoreItemsSuccessful; a repeated sku replaces the earlier entry, and
	 * entries are never removed.
	 */
	private final Map<String, ItemDescription> mItems;
	
	/**
	 * @param gameObject A name of game object to send messages to
	 */
	public UnityAInAppPurchaseCallbacks(final String gameObject) {
		super();
		Common.require(gameObject != null, "gameObject == null");
		mGameObject = gameObject;
		mItems = new ArrayMap<String, ItemDescription>();
	}
	
	private static String serializeReceipt(final Receipt receipt, final ResponseOrigin origin) {
		// Field order is token, sku, developerPayload, data, signature, type as int, amount,
		// origin ordinal; null fields become empty, so a null payload gives "tok|sku||data|...".
		return Common.stringJoin("|", receipt.token, receipt.sku, receipt.developerPayload, receipt.data, receipt.signature, receipt.type.toInt(),  receipt.amount, origin.ordinal());
	}
	
	/**
	 * @param sku Unique identifying string for the product
	 * @return Item description of the item or null if not known
	 */
	public ItemDescription getItem(final String sku) {
		return mItems.get(sku);
	}
	
	@Override
	public void onConnected() {
		sendToUnity("OnInAppPurchaseConnected", null);
	}

	@Override
	public void onFailed(final Throwable failure) {
		mLog.warn("onFailed", failure);
		// getMessage() may be null; sendToUnity then sends an empty string.
		sendToUnity("OnInAppPurchaseFailed", failure.getMessage());
	}

	@Override
	public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
		final String message = serializeReceipt(receipt, origin);
		sendToUnity("OnInAppPurchasePurchaseSuccessful", message);
	}

	@Override
	public void onPurchaseCancelled(String sku) {
		sendToUnity("OnInAppPurchasePurchaseCancelled", Common.str(sku));
	}

	@Override
	public void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin) {	
		final String m = String.format("onPurchaseFailed '%s', '%s', %s", token, sku, origin);
		mLog.warn(m, failure);
		// A rejected receipt is sent whole in the receipt format; any other failure sends
		// message|token|sku|origin ordinal instead.
		if (failure instanceof ReceiptRejectedException) {
			final ReceiptRejectedException e = (ReceiptRejectedException) failure;
			final String message = serializeReceipt(e.getReceipt(), origin);
			sendToUnity("OnInAppPurchasePurchaseRejected", message);
		}
		else {
			final String message = Common.stringJoin("|", failure.getMessage(), token, sku, origin.ordinal());
			sendToUnity("OnInAppPurchasePurchaseFailed", message);
		}
	}

	@Override
	public void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> errors) {
		// Errors are only logged, and each receipt goes out as its own message, so an empty
		// receipts list sends nothing to Unity.
		for (Throwable error : errors) {
			mLog.warn("onQueryOwnedItemsSuccessful", error);
		}
		for (Receipt receipt : receipts) {
			final String message = serializeReceipt(receipt, ResponseOrigin.OWNED_ITEMS_QUERY);
			sendToUnity("OnInAppPurchaseQueryOwnedItemsSuccessful", message);
		}
	}

	@Override
	public void onQueryOwnedItemsFailed(final Throwable failure) {
		// Unity gets no message for this failure.
		mLog.warn("onQueryOwnedItemsFailed", failure);
		// ignore
	}

	@Override
	public void onQueryStoreItemsSuccessful(final List<String> skus, final List<ItemDescription> result) {
		for(final ItemDescription item : result) {
			mItems.put(item.sku, item);
		}
		// Joins the requested skus rather than the returned items, e.g. ["a","b"] gives "a|b".
		String message = Common.stringJoin("|", skus);
    	sendToUnity("OnInAppPurchaseQueryStoreItemsSuccessful", message);
	}

	@Override
	public void onQueryStoreItemsFailed(final Throwable failure) {
		mLog.warn("onQueryStoreItemsFailed", failure);
		sendToUnity("OnInAppPurchaseQueryStoreItemsFailed", failure.getMessage());
	}
	
	private void sendToUnity(final String method, final String data) {
		mLog.debug("UnitySendMessage {}: {}", method, data);
    	UnityPlayer.UnitySendMessage(mGameObject, method, Common.str(data));
	}
	
}
