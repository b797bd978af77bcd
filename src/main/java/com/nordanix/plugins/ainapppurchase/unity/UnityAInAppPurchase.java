package com.nordanix.plugins.ainapppurchase.unity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.astats.util.Subscriber;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityAInAppPurchase {
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	private final AInAppPurchase mImpl;
	private final UnityAInAppPurchaseCallbacks mCallbacks;
	private final AInAppPurchasePlatformEnvironment mPlatformEnvironment = new UnityAInAppPurchasePlatformEnvironment();
	private static final String PAYER_USER_PROPERTY = "PayerUser";

	
	/*
	 * @param gameObject - The name of the GameObject that should receive all messages pertaining to the state of the Plugin
	 * @param params - A series of key-value pairs that are meant to be read into the current implementation
	 */
	public UnityAInAppPurchase(final String gameObject, final String[] params, final boolean integrationTestMode, final String emulation) {
		final Map<String, String> theParams = new ArrayMap<String, String>();
		// Params arrive as a flat key, value, key, value array. An odd length throws
		// ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
		for (int i = 0; i < params.length; i+=2) {
			theParams.put(params[i], params[i+1]);
		}
		mCallbacks = new UnityAInAppPurchaseCallbacks(gameObject);
		final AInAppPurchaseFactory factory = new AInAppPurchaseFactory(mPlatformEnvironment);
		// An empty or null emulation string is passed on as null, so "" and null mean the same to
		// the factory.
		mImpl = factory.createAInAppPurchase(mCallbacks, theParams, integrationTestMode, !TextUtils.isEmpty(emulation) ? emulation : null);
	}
	
	/*
	 * Call to init the game side of the plugin
	 */
	public void init() {
		// Unsubscribing first keeps a second init() from leaving two receivers, which would
		// deliver each activity result twice.
		LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity()).unsubscribe(UnityAInAppPurchase.class).subscribe(UnityAInAppPurchase.class, new ActivityListenerReceiver(), new IntentFilter("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT"));
	}

	/*
	 * Call to destroy the game side of the plugin
	 */
	public void destroy() {
		// The implementation is destroyed before the receiver is dropped, so an activity result
		// arriving in between still reaches it.
		mImpl.destroy();
		LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity()).unsubscribe(UnityAInAppPurchase.class);
	}

	/**
	 * Validates skus
	 *
	 * @param skus A list of skus
	 * @param checkCountryCode Unused
	 */
	public void validateSkus(final String[] skus, final boolean checkCountryCode) {
		// checkCountryCode is never forwarded.
		mImpl.validateSkus(Arrays.asList(skus));
	}
	
	/**
	 * Queries the store for information about the items described by skus.
	 * The obtained information is later passed back to your app in the OnInAppPurchaseQueryStoreItemsSuccessful callback.
	 * 
	 * @param force Unused
	 * @param skus A list of skus
	 */
	public void queryStoreItems(final boolean force, final String[] skus) {
		// force is never forwarded; every call goes to the store.
		mImpl.queryStoreItems(Arrays.asList(skus));
	}

	/*
	 * @param sku - The sku that is useed to retrieve the item
	 * @return the localized price string or null if sku was not previously retrieved from queryStoreItems method
	 */
	public String getPrice(final String sku) {
		// Only items cached by an earlier successful queryStoreItems are found here.
		final ItemDescription item = mCallbacks.getItem(sku);
		return (item != null) ? item.price : null;
	}
	
	/*
	 * @param sku - The sku that is useed to retrieve the item
	 * @return the title or null if sku was not previously retrieved from queryStoreItems method
	 */
	public String getTitle(final String sku) {
		final ItemDescription item = mCallbacks.getItem(sku);
		return (item != null) ? item.title : null;
	}
	
	/*
	 * @param sku - The sku that is useed to retrieve the item
	 * @return the description or null if sku was not previously retrieved from queryStoreItems method
	 */
	public String getDescription(final String sku) {
		final ItemDescription item = mCallbacks.getItem(sku);
		return (item != null) ? item.description: null;
	}
	
	/*
	 * @param sku - The sku that is useed to retrieve the item
	 * @return the item type as int, or InAppPurchaseType.UNKNOWN as int if sku was not previously retrieved from queryStoreItems method
	 */
	public int getType(final String sku) {
		final ItemDescription item = mCallbacks.getItem(sku);
		// An unknown sku maps to UNKNOWN rather than null, because the return type is a primitive
		// int.
		return (item != null) ? item.type.toInt() : InAppPurchaseType.UNKNOWN.toInt();
	}
	
	/*
	 * @return true if current store library supports in-app purchases of type subs. For capabilities of the underlying store, see implementing class documentation.
	 */
	public boolean areSubscriptionsSupported() {
		return mImpl.isSupported(StoreCapability.SUBSCRIPTIONS);
	}
	
	/*
	 * @return true if current store library supports queryStoreItems method. For capabilities of the underlying store, see implementing class documentation.
	 */
	public boolean isQueryStoreItemsSupported() {
		return mImpl.isSupported(StoreCapability.QUERY_STORE_ITEMS);
	}

	/*
	 * @return true if current store library lets the user choose the amount. For capabilities of the underlying store, see implementing class documentation.
	 */
	public boolean isUserCanChooseAmountSupported() {
		return mImpl.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT);
	}

	/*
	 * @return current user id
	 */
	public String getUserId() {
		return mImpl.getUserId();
	}
	
	/*
	 * @return true if current user is a payer, false otherwise
	 */
	public boolean isPayerUser() {
		final SharedPreferences prefs = getSharedPreferences();
		boolean ret = false;
		try {
			// A PayerUser entry stored as a non-boolean makes getBoolean throw ClassCastException.
			// That case is reported as a non-payer.
			ret = prefs.getBoolean(PAYER_USER_PROPERTY, false);
		}
		catch (final ClassCastException ignore) {
			mLog.warn("Failed to read user payer property", ignore);
		}
		return ret;
	}
	
	/**
	 * Sets user payer property
	 */
	public void setPayerUser() {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PAYER_USER_PROPERTY, true);
		// commit() writes synchronously, so the flag is on disk before this returns.
		editor.commit();
	}

	/*
	 * Requests a purchase for the product (sku), of the specified type, and attaches the developer payload
	 * @param sku
	 * @param type
	 * @param devPayload
	 */
	public void requestPurchase(final String sku, final int type, final String devPayload) {
		// The int comes across the Unity bridge and is mapped back with the same toInt/fromInt
		// pair used when sending types to Unity.
		final InAppPurchaseType iapType = InAppPurchaseType.fromInt(type);
		mImpl.requestPurchase(sku, iapType, devPayload);
	}

	/*
	 * Confirms that the requested purchase has been fulfulled
	 */
	public void confirm(String token, String sku, int type) {
		final InAppPurchaseType iapType = InAppPurchaseType.fromInt(type);
		mImpl.confirm(token, sku, iapType);
	}
	
	/*
	 * Request a set of owned items from the store
	 */
	public void queryOwnedItems() {
		mImpl.queryOwnedItems();
	}
	
	private SharedPreferences getSharedPreferences() {
		return mPlatformEnvironment.getCurrentActivity().getSharedPreferences("AInAppPurchase", Context.MODE_PRIVATE);
	}
	
    /**
     * This receives the activity result that another component rebroadcasts under the
     * ON_ACTIVITY_RESULT action. It unpacks the request code, result code and original data
     * Intent.
     */
    private class ActivityListenerReceiver implements Subscriber {
		@Override
		public void onReceive(final Intent intent) {
            // A missing extra defaults to 0.
            final int requestCode = intent.getIntExtra("requestCode", 0);
            final int resultCode = intent.getIntExtra("resultCode", 0);
            final Intent originalIntent = intent.getParcelableExtra("data");
            if (null != mImpl) {
            	mImpl.onActivityResult(mPlatformEnvironment.getCurrentActivity(), requestCode, resultCode, originalIntent);
            }
		}
		
	}
}
