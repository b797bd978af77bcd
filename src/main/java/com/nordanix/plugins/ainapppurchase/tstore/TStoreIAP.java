/*
 * Adapts the store's payment plugin to the AInAppPurchase interface, translating between caller
 * SKUs and store product IDs through two maps built in the constructor. init obtains the plugin
 * asynchronously and stores it in mImpl, which every later store request passes on, so queries,
 * purchases and confirmations need onConnected to have fired first. Each request is an Rx
 * pipeline: send, parse the JSON response, check the result code, then report through mCallbacks.
 * Owned SKUs and their tokens live in mOwnedItems, which is shared state: requestPurchase checks
 * it, a successful purchase or history query fills it, and confirming a consumable clears the
 * entry.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;

public class TStoreIAP implements AInAppPurchase {

	private static final int API_VERSION = 2;

	private final XLogger mLog = XLoggerFactory.getXLogger (getClass ());
	private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
	private final AInAppPurchase.Callbacks mCallbacks;
	/**
	 * Copied from the caller's map, so later changes to the caller's map do not affect lookups
	 * here.
	 */
	private final Map<String, String> mSkuToIdMapping;
	/**
	 * Reverse lookup used to turn product IDs in store responses back into SKUs; built once from
	 * mSkuToIdMapping by invertMap.
	 */
	private final Map<String, String> mIdToSkuMapping;
	/**
	 * Maps each SKU believed owned to its token; it is read and written only through the
	 * synchronized helpers at the end of the class, because the Rx callbacks that update it may
	 * run on other threads.
	 */
	private final Map<String, String> mOwnedItems;
	private final String mAppKey;
	private final boolean mDevelopment;
	private final Collection<String> mManagedItems;
	/**
	 * Counter that numbers the tokens generateToken creates for SKUs found in the purchase
	 * history.
	 */
	private final AtomicInteger mCurrentToken;

	private IapPlugin mImpl;

	public TStoreIAP (
		AInAppPurchasePlatformEnvironment platformEnvironment,
		AInAppPurchase.Callbacks callbacks,
		String appKey,
		Map<String, String> skuMapping,
		Collection<String> managedItems,
		boolean development)
	{
		// appKey is the only argument checked here; a null managedItems fails at the HashSet copy
		// with a NullPointerException.
		Common.require (appKey != null, "appKey == null");
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		mSkuToIdMapping = new ArrayMap<> ();
		mSkuToIdMapping.putAll (skuMapping);
		mIdToSkuMapping = invertMap (mSkuToIdMapping);
		mOwnedItems = new ArrayMap<> ();
		mAppKey = appKey;
		mDevelopment = development;
		mManagedItems = new HashSet<> (managedItems);
		mCurrentToken = new AtomicInteger ();
	}

	@Override
	public void validateSkus (List<String> skus)
	{
		mLog.entry (skus);
		Common.require (skus != null, "skus == null");
		// Unknown SKUs are gathered before throwing so one exception lists them all, e.g. skus
		// ["a","b","c"] with only "b" mapped gives "Unknown SKUs: a, c".
		final List<String> missing = new ArrayList<> ();
		{
			int i = 0;
			for (final String sku : skus) {
				// i is the position of the current SKU, so the message names the null entry's
				// index.
				Common.require (sku != null, String.format ("skus[%d] == null", i));
				++i;
				if (!mSkuToIdMapping.containsKey (sku)) {
					missing.add (sku);
				}
			}
		}
		if (!missing.isEmpty ()) {
			final String missingString = TextUtils.join (", ", missing);
			throw new IllegalStateException ("Unknown SKUs: " + missingString);
		}
	}

	@Override
	public boolean isSupported (StoreCapability capability)
	{
		// Switching on a null capability throws NullPointerException before any case is reached.
		switch (capability) {
			case QUERY_STORE_ITEMS:
				return true;
			case USER_CAN_CHOOSE_AMOUNT:
			case SUBSCRIPTIONS:
				return false;
			default: {
				final String m = String.format ("Unsupported capability: %s", capability);
				throw new UnsupportedOperationException (m);
			}
		}
	}

	@Override
	public String getUserId ()
	{
		return null;
	}

	@Override
	public void init ()
	{
		mLog.entry ();
		// The development flag picks the mode string passed to the plugin lookup.
		IabHelper.getPlugin (mPlatformEnvironment.getCurrentActivity (), mDevelopment ? "development" : "release")
			.subscribe (
				new Action1<IapPlugin> () {
					@Override
					public void call (IapPlugin iapPlugin)
					{
						// mImpl is assigned before onConnected so that a caller reacting to the
						// callback can issue requests at once.
						mImpl = iapPlugin;
						mCallbacks.onConnected ();
					}
				},
				new Action1<Throwable> () {
					@Override
					public void call (Throwable throwable)
					{
						mCallbacks.onFailed (throwable);
					}
				}
			);
	}

	@Override
	public void destroy ()
	{
		mLog.entry ();
		// The null check lets destroy run when init never succeeded and makes a second call do
		// nothing.
		if (mImpl != null) {
			mImpl.exit ();
			mImpl = null;
		}
	}

	@Override
	public void queryStoreItems (final List<String> skus)
	{
		mLog.entry (skus);
		// Unknown SKUs are dropped with a warning by convertSKUsToIds, the IDs are split into
		// batches of 40, and each batch becomes its own request whose responses are merged by
		// flatMap. A response code other than 0 or a failed request sends the whole query to
		// onQueryStoreItemsFailed, and toList makes the success callback fire once with the items
		// from every batch.
		Observable.from (Common.partition (convertSKUsToIds (skus), 40))
			.flatMap (new Func1<List<String>, Observable<IapResponse>> () {
				@Override
				public Observable<IapResponse> call (List<String> skus)
				{
					// This skus parameter is a batch of product IDs and shadows the caller's SKU
					// list.
					return IabHelper.sendCommandRequest (
						mImpl,
						IabHelper.buildRequest (mAppKey, "request_product_info", skus)
					);
				}
			})
			.map (IabHelper.RESPONSE_PARSER)
			.map (IabHelper.failUnlessErrorCode (Collections.singletonList (0)))
			.flatMapIterable (new Func1<JSONResponse, Iterable<ItemDescription>> () {
				@Override
				public Iterable<ItemDescription> call (JSONResponse response)
				{
					final List<ItemDescription> ret = new ArrayList<> ();
					for (final JSONResponse.Product product : response.result.products) {
						// Products whose ID has no SKU are skipped, so the result may be shorter
						// than the request.
						final String sku = mIdToSkuMapping.get (product.id);
						if (sku == null) {
							mLog.warn ("Unknown product ID {} - ignore", product.id);
							continue;
						}
						final String kind = product.kind;
						// The integer price gets a won sign with no grouping, e.g. 1200 becomes
						// "₩1200"; Locale.ENGLISH keeps the digits ASCII.
						final String price = String.format (Locale.ENGLISH, "\u20a9%d", product.price);
						final InAppPurchaseType iapType;
						// The store's consumable kind maps to unmanaged, non-consumable to
						// managed, and any other kind to UNKNOWN.
						if (kind.equals ("consumable")) {
							iapType = InAppPurchaseType. INAPPPURCHASE_UNMANAGED;
						} else if (kind.equals ("non-consumable")) {
							iapType = InAppPurchaseType. INAPPPURCHASE_MANAGED;
						} else {
							iapType = InAppPurchaseType. UNKNOWN;
						}
						ret.add (new ItemDescription (sku, product.name, null, iapType, price));
					}
					return ret;
				}
			})
			.toList ()
			.subscribe (
				new Action1<List<ItemDescription>> () {
					@Override
					public void call (List<ItemDescription> itemDescriptions)
					{
						mCallbacks.onQueryStoreItemsSuccessful (skus, itemDescriptions);
					}
				},
				new Action1<Throwable> () {
					@Override
					public void call (Throwable throwable)
					{
						mCallbacks.onQueryStoreItemsFailed (throwable);
					}
				}
			);
	}

	@Override
	public void requestPurchase (final String sku, final InAppPurchaseType type, String developerPayload)
	{
		mLog.entry (sku, type, developerPayload);
		// Only the plain INAPPPURCHASE type is accepted; whether the item is managed is decided
		// after purchase from mManagedItems.
		if (type != InAppPurchaseType.INAPPPURCHASE) {
			mCallbacks.onPurchaseFailed (
				new UnsupportedOperationException ("Unsupported item type: " + type),
				null,
				sku,
				ResponseOrigin.PURCHASE_REQUEST
			);
		} else if (hasItem (sku)) {
			// A SKU stays in mOwnedItems from purchase until confirm consumes it, so buying it
			// again is refused until then.
			final String m =  String.format ("Item '%s' already owned, If it's unmanaged, it must be confirmed first", sku);
			mCallbacks.onPurchaseFailed (
				new IllegalStateException (m),
				null,
				sku,
				ResponseOrigin.PURCHASE_REQUEST
			);
		} else {
			final String productId = mSkuToIdMapping.get (sku);
			if (productId == null) {
				final String m = String.format ("Unknown SKU '%s", sku);
				mCallbacks.onPurchaseFailed (
					new IllegalStateException (m),
					null,
					sku,
					ResponseOrigin.PURCHASE_REQUEST
				);
			} else {
				// The payment request is a query string carrying the app key, product ID and
				// API_VERSION.
				final String request = Common.str (
					"appid=", mAppKey,
					"&product_id=", productId,
					"&api_version=", API_VERSION
				);
				IabHelper.sendPaymentRequest (mImpl, request)
					.map (IabHelper.RESPONSE_PARSER)
					.map (new Func1<JSONResponse, JSONResponse> () {
						@Override
						public JSONResponse call (JSONResponse response)
						{
							// Code 9100 is mapped to CancellationException so the error handler
							// can report a cancellation instead of a failure.
							final int code = response.result.getIntCode ();
							if (code == 0) {
								return response;
							} else if (code == 9100) {
								// Reported as a user cancellation
								throw new CancellationException ();
							} else {
								throw IabHelper.exceptionWithErrorCode (response);
							}
						}
					})
					.subscribe (
						new Action1<JSONResponse> () {
							@Override
							public void call (JSONResponse response)
							{
								final InAppPurchaseType adjustedType = MiscUtils.adjustType (
									type, mManagedItems.contains (sku)
								);
								final String data = response.result.receipt;
								// Recording the store's token marks the SKU owned, replacing any
								// token generateToken gave it earlier.
								final String token = setToken (sku, response.result.token);
								final Receipt receipt = new Receipt(
									sku,
									token,
									null,
									data,
									null,
									adjustedType
								);
								mCallbacks.onPurchaseSuccessful (receipt, ResponseOrigin.PURCHASE_REQUEST);
							}
						},
						new Action1<Throwable> () {
							@Override
							public void call (Throwable throwable)
							{
								if (throwable instanceof CancellationException) {
									mCallbacks.onPurchaseCancelled (sku);
								} else {
									mCallbacks.onPurchaseFailed (throwable, null, sku, ResponseOrigin.PURCHASE_REQUEST);
								}
							}
						}
					);
			}
		}
	}

	@Override
	public void confirm (final String token, final String sku, InAppPurchaseType type)
	{
		mLog.entry (token, sku, type);
		// Non-consumable types are only logged and stay in mOwnedItems, so they keep blocking
		// repeat purchases.
		if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
			mLog.debug ("Item {} is not consumable - ignore", sku);
		} else {
			final String productId = mSkuToIdMapping.get (sku);
			if (productId == null) {
				mLog.warn ("Failed to map SKU \"{}\" to Id - ignore", sku);
			} else {
				IabHelper.sendCommandRequest (
					mImpl,
					IabHelper.buildRequest (
						mAppKey,
						"change_product_properties",
						"subtract_points",
						Collections.singletonList (productId)
					)
				).map (IabHelper.RESPONSE_PARSER)
				.map (IabHelper.failUnlessErrorCode (Collections.singletonList (0))).
				subscribe (new Observer<JSONResponse> () {
					@Override
					public void onCompleted ()
					{
						// The entry is removed only once the subtract_points command completes. If
						// the call fails or the store answers with an error code, the SKU stays owned
						// and further purchase requests for it keep failing.
						consumeItem (sku);
					}

					@Override
					public void onError (Throwable e)
					{
						mLog.error ("confirm() failed", e);
					}

					@Override
					public void onNext (JSONResponse response) { }
				});
			}
		}
	}

	@Override
	public void queryOwnedItems ()
	{
		mLog.entry ();
		// A null product list asks for the whole purchase history; result codes 0 and 3001 are
		// both accepted, and products may then be absent, hence the null check below.
		IabHelper.sendCommandRequest (
			mImpl,
			IabHelper.buildRequest (mAppKey, "request_purchase_history", null)
		).map (IabHelper.RESPONSE_PARSER)
			.map (IabHelper.failUnlessErrorCode (Arrays.asList (0, 3001)))
			.subscribe (
				new Action1<JSONResponse> () {
					@Override
					public void call (JSONResponse response)
					{
						final List<String> skus = new ArrayList<> ();
						final List<InAppPurchaseType> types = new ArrayList<> ();

						if (response.result.products != null) {
							for (final JSONResponse.Product product : response.result.products) {
								final int validity = product.validity;
								// Products with validity 0 are left out of the owned list.
								if (validity == 0) {
									continue;
								}
								final String sku = mIdToSkuMapping.get (product.id);
								if (sku == null) {
									mLog.warn ("Unknown product ID: \"{}\" - ignore", product.id);
									continue;
								}
								skus.add (sku);
								final String kind = product.kind;
								InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
								// Both known kinds are reported as INAPPPURCHASE here and refined
								// by adjustType below from the managed-items set.
								if (kind.equals ("consumable") || kind.equals ("non-consumable")) {
									type = InAppPurchaseType.INAPPPURCHASE;
								}
								types.add (type);
							}
						}

						final int count = skus.size ();
						final List<Receipt> receipts = new ArrayList<> ();
						for (int i = 0; i < count; i ++) {
							final String sku = skus.get (i);
							// generateToken returns the SKU's existing token when there is one, so
							// a token from a purchase is kept and repeated queries give the same
							// token; new SKUs get numbered ones, e.g. the first two get "FAKE_0"
							// and "FAKE_1".
							final String token = generateToken (sku);
							final Receipt receipt = new Receipt (
								sku,
								token,
								null,
								null,
								null,
								MiscUtils.adjustType (types.get (i), mManagedItems.contains (sku))
							);
							receipts.add (receipt);
						}

						// No per-item errors are collected, so the error list passed is empty.
						mCallbacks.onQueryOwnedItemsSuccessful (receipts, Collections.<Throwable>emptyList ());
					}
				},
				new Action1<Throwable> () {
					@Override
					public void call (Throwable throwable)
					{
						// A failed history query is only logged; no callback is invoked.
						mLog.error ("queryOwnedItems() failed", throwable);
					}
				}
			);
	}

	@Override
	public void onActivityResult (Activity activity, int requestCode, int resultCode, Intent data) { }

	/**
	 * If two SKUs map to the same product ID, the one iterated last wins in the inverted map.
	 */
	private static Map<String, String> invertMap (Map<String, String> map)
	{
		final Map<String, String> ret = new ArrayMap<> ();
		for (final Map.Entry<String, String> p : map.entrySet ()) {
			ret.put (p.getValue (), p.getKey ());
		}
		return ret;
	}

	/**
	 * Unknown SKUs are skipped with a warning rather than failing the call, so the result can be
	 * shorter than the input or empty.
	 */
	private List<String> convertSKUsToIds (List<String> skus)
	{
		final List<String> ret = new ArrayList<> ();
		for (final String sku : skus) {
			final String productId = mSkuToIdMapping.get (sku);
			if (productId == null) {
				mLog.warn ("Unknown SKU \"{}\" - ignore", sku);
				continue;
			}
			ret.add (productId);
		}
		return ret;
	}

	private synchronized boolean hasItem (String sku)
	{
		return mOwnedItems.containsKey (sku);
	}

	private synchronized void consumeItem (String sku)
	{
		mOwnedItems.remove (sku);
	}

	// Owned items found in the purchase history get a locally generated placeholder token
	private synchronized String generateToken (String sku)
	{
		String ret = mOwnedItems.get (sku);
		if (ret == null) {
			final int token = mCurrentToken.getAndIncrement ();
			ret = String.format (Locale.ENGLISH, "FAKE_%d", token);
			mOwnedItems.put (sku, ret);
		}
		return ret;
	}

	/**
	 * Overwrites any token already stored for the SKU.
	 */
	private synchronized String setToken (String sku, String token)
	{
		mOwnedItems.put (sku, token);
		return token;
	}

}
