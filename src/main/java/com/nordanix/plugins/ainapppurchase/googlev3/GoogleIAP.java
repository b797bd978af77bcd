/*
 * Connects the plugin's AInAppPurchase interface to the Google Play in-app billing service (API
 * version 3) through a bound AIDL service. init must run first: it creates a single-thread
 * executor, opens the SQLite helper, builds an ItemConsumer and starts binding, and
 * ServiceConnectionImpl later stores the binder, reports onConnected and retries stored
 * consumptions. Purchase requests, owned-item queries and consumptions all run on that one
 * executor thread, so billing calls never overlap. Purchase results come back through
 * onActivityResult, where getReceipt parses the purchase JSON, checks its state and verifies its
 * signature. ItemConsumer stores each unmanaged token in a table before consuming it and deletes
 * it only afterwards, so failed consumptions are retried later.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GoogleIAP implements AInAppPurchase {
    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult; results that carry any
     * other request code are ignored.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    /**
     * Type that was requested for each sku, written by requestPurchase and read in
     * onActivityResult by the productId of the returned purchase. Entries are never removed, and a
     * repeated request for the same sku overwrites its type.
     */
    private final Hashtable<String, InAppPurchaseType> mRequestedSkuTypes;
    private final String mPackageName;      // package name for in-app billing
    private final String mPublicKey;
    /**
     * Copied into a set; membership of a sku here is passed to MiscUtils.adjustType whenever a
     * receipt or item description gets its type.
     */
    private final Collection<String> mManagedItems;

    /**
     * The fields below stay null until init runs; getService separately throws until the service
     * connection has delivered a binder.
     */
    private ExecutorService mExecutor;
    private SQLiteOpenHelper mSqlOpenHelper;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private ItemConsumer mConsumer;

    /**
     * Creates new instance of IAB version3 integration.
     *
     * @param platformEnvironment platform environment
     * @param callbacks           IAB callback to notify
     * @param publicKey           public key for signature verification
     * @param managedItems        list of managed items (could be empty)
     */
    public GoogleIAP(AInAppPurchasePlatformEnvironment platformEnvironment,
                     Callbacks callbacks, String publicKey,
                     Collection<String> managedItems) {
        // Argument checks fail fast; the package name is read from the current activity here, so
        // an activity must already be current when the object is built.
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException("publicKey is empty");
        }
        Common.require(managedItems != null, "managedItems == null");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mRequestedSkuTypes = new Hashtable<>();
        mPackageName = platformEnvironment.getCurrentActivity().getPackageName();
        mPublicKey = publicKey;
        mManagedItems = new HashSet<>(managedItems);
    }

    @Override
    public void validateSkus(List<String> skus) {
        mLog.entry(skus);
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean supported = true;
        // SUBSCRIPTIONS and QUERY_STORE_ITEMS return true, USER_CAN_CHOOSE_AMOUNT returns false,
        // and any capability not listed throws instead of returning.
        switch (capability) {
            case SUBSCRIPTIONS:
            case QUERY_STORE_ITEMS:
                break;
            case USER_CAN_CHOOSE_AMOUNT:
                supported = false;
                break;
            default: {
                String m = String.format("Unsupported capability: %s", capability);
                throw new UnsupportedOperationException(m);
            }
        }
        return supported;
    }

    @Override
    public String getUserId() {
        return null; // not supported on android
    }

    @Override
    public void init() {
        mLog.entry();

        // One thread means a purchase request, an owned-items query and a consume task queued here
        // run strictly one after another in submission order.
        mExecutor = Executors.newSingleThreadExecutor();
        mSqlOpenHelper = new AInAppPurchaseOpenHelper(mPlatformEnvironment.getCurrentActivity());
        // logDatabase dumps the unconsumed table only when debug logging is on.
        if (mLog.isDebugEnabled()) {
            logDatabase();
        }
        mConsumer = new ItemConsumer(mSqlOpenHelper.getWritableDatabase());

        mServiceConn = new ServiceConnectionImpl();
        // Binding is asynchronous: true only means the system accepted the request, and
        // onConnected arrives later from ServiceConnectionImpl. A false result is reported through
        // onFailed.
        boolean res = bindToBillingService();
        if (!res) {
            mCallbacks.onFailed(new Exception("Unable to bind to billing service"));
        }
    }

    @Override
    public void destroy() {
        mLog.entry();

        if (mServiceConn != null) {
            mPlatformEnvironment.getCurrentActivity().unbindService(mServiceConn);
        }

        // shutdown lets queued tasks finish; the wait is capped at 10 seconds before the
        // consumer's database is closed, so a consume task running within that time is not cut
        // off.
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            mLog.error("Failed to await executors termination", e);
        }
        mConsumer.destroy();

        if (mSqlOpenHelper != null) {
            mSqlOpenHelper.close();
        }
    }

    /**
     * Requests in-app purchase item details.
     *
     * @param skus items to query
     */
    @Override
    public void queryStoreItems(List<String> skus) {
        mLog.entry(skus);

        // Copies the caller's list so that the success callback receives exactly the skus that
        // were queried.
        final List<String> newSkus = new ArrayList<>(skus);
        // toList gathers the descriptions of both item types into one list, so the caller gets one
        // success callback or one failure callback for the whole query.
        queryStoreItemsImpl(newSkus).toList().subscribe(
                new Action1<List<ItemDescription>>() {
                    @Override
                    public void call(List<ItemDescription> itemDescriptions) {
                        mCallbacks.onQueryStoreItemsSuccessful(newSkus, itemDescriptions);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mCallbacks.onQueryStoreItemsFailed(throwable);
                    }
                }
        );
    }

    /**
     * Requests new in-app purchase item.
     *
     * @param sku              item to purchase
     * @param type             item type
     * @param developerPayload optional user-specific data to identify user or his session.
     */
    @Override
    public void requestPurchase(final String sku, final InAppPurchaseType type,
                                final String developerPayload) {
        mLog.entry(sku, type, developerPayload);

        // Called on the caller's thread so that an unconnected service throws
        // IllegalStateException here, before anything is queued; the captured binder is then used
        // on the executor thread.
        final IInAppBillingService service = getService();

        // Recorded before the request so that onActivityResult can find the type from the
        // productId in the returned purchase data.
        mRequestedSkuTypes.put(sku, type);

        final Callable<?> task = new Callable<Object>() {
            @Override
            public Object call()
                    throws RequestFailedException, RemoteException, IntentSender.SendIntentException {
                mConsumer.consumeAll();

                // Maps the plugin type to the billing item type: SUBSCRIPTION becomes "subs",
                // every other type "inapp".
                String itemType = "inapp";
                if (type == InAppPurchaseType.SUBSCRIPTION) {
                    itemType = "subs";
                }
                Bundle buyIntentBundle = service.getBuyIntent(
                        3, mPackageName, sku, itemType, developerPayload);

                long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);
                // A non-zero response code is turned into RequestFailedException, which the
                // runnable below reports through onPurchaseFailed.
                if (response != 0) {
                    String m = "getBuyIntent() Failed: " + IABUtils.getResponseDesc(response);
                    throw new RequestFailedException(m);
                }

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // Opens the Play purchase screen; its result reaches this class only when the host
                // activity forwards its onActivityResult call to the method below.
                mPlatformEnvironment.getCurrentActivity().startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        REQUEST_CODE_PURCHASE,
                        new Intent(),
                        0, 0, 0
                );

                return null;
            }
        };

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the task, RemoteException included, is reported as a
                    // failed purchase with a null token.
                    task.call();
                } catch (Exception e) {
                    mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        });
    }

    /**
     * Notifies IAB that pending purchase has been delivered and should be consumed.
     *
     * @param token    pending purchase token
     * @param sku      purchased item for which pending purchase has been queried
     * @param type     type of purchased item
     */
    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        mLog.entry(token, sku, type);

        // Only unmanaged items are consumed, asynchronously on the executor; for managed items and
        // subscriptions this does nothing.
        if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            mConsumer.consumeAsync(token);
        }
    }

    /**
     * Requests the list of owned in-app purchase items.
     *
     * @see #confirm(String, String, InAppPurchaseType)
     */
    @Override
    public void queryOwnedItems() {
        mLog.entry();

        // Called only for its check, so that an unconnected service throws on the caller's thread
        // before the task is queued.
        getService();

        mExecutor.execute(new Runnable() {
            // Each call creates a new runnable, so receipts and errors from two queries never mix.
            private List<Receipt> mOwnedItems = new ArrayList<>();
            private List<Throwable> mErrors = new ArrayList<>();

            @Override
            public void run() {
                try {
                    mConsumer.consumeAll();

                    // A null continuation token asks for the first page; the loop requests further
                    // pages for as long as the service returns a non-empty token.
                    String continueToken = null;
                    do {
                        Bundle ownedItems = getService().getPurchases(
                                3, mPackageName, "inapp", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        // handleResponse throws on any bad page, which aborts the whole query and
                        // ends in onQueryOwnedItemsFailed.
                        handleResponse(ownedItems, InAppPurchaseType.INAPPPURCHASE);
                    } while (!TextUtils.isEmpty(continueToken));

                    // Reset so that paging of subscriptions starts from their first page.
                    continueToken = null;
                    do {
                        Bundle ownedItems = getService().getPurchases(
                                3, mPackageName, "subs", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.SUBSCRIPTION);
                    } while (!TextUtils.isEmpty(continueToken));

                    // Success still carries mErrors, the per-item failures collected by
                    // handleResponse.
                    mCallbacks.onQueryOwnedItemsSuccessful(mOwnedItems, mErrors);
                } catch (RemoteException | RequestFailedException e) {
                    mCallbacks.onQueryOwnedItemsFailed(e);
                }
            }

            private void handleResponse(Bundle ownedItems, InAppPurchaseType type)
                    throws RequestFailedException {
                long response = IABUtils.getResponseCodeFromBundle(ownedItems);
                // A page is accepted only with response code 0 and all three lists present.
                if (response != 0 ||
                        !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                        !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                        !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    throw new RequestFailedException("Error querying owned items." +
                            " Response: " + IABUtils.getResponseDesc(response));
                }

                List<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                mLog.debug("Owned items (type={}, count={})", type, purchaseDataList.size());

                // The data and signature lists are paired by index, so entry i of each describes
                // the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);

                    // A receipt that is malformed, has a non-zero purchase state or fails
                    // signature checking is recorded as an error and does not stop the other
                    // items.
                    try {
                        mOwnedItems.add(getReceipt(purchaseData, signature, type));
                    } catch (ReceiptRejectedException | JSONException | UnsupportedOperationException e) {
                        mErrors.add(e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity,
                                 int requestCode, int resultCode, Intent data) {
        mLog.entry(activity, requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PURCHASE) {
            // Without result data there is no purchase JSON, so the failure is reported with a
            // null sku.
            if (data == null) {
                mCallbacks.onPurchaseFailed(
                        new NullPointerException("No data"), null, null,
                        ResponseOrigin.PURCHASE_REQUEST);
            } else {
                int responseCode = IABUtils.getResponseCodeFromIntent(data);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                String sku = null;
                // The sku comes from the purchase JSON and is used in every outcome below; it
                // stays null when there is no purchase data.
                if (purchaseData != null) {
                    sku = IABUtils.getValueFromJSON("productId", purchaseData);
                }

                // Success needs RESULT_OK, response code 0, purchase data and a signature
                // together.
                if (resultCode == Activity.RESULT_OK && responseCode == 0 &&
                        purchaseData != null && dataSignature != null) {
                    // The map lives only in this instance, so a purchase whose sku was not
                    // requested through it gets no type and is reported as "Unknown type".
                    InAppPurchaseType type = mRequestedSkuTypes.get(sku);
                    if (type == null || type == InAppPurchaseType.UNKNOWN) {
                        mCallbacks.onPurchaseFailed(
                                new RequestFailedException("Unknown type"),
                                null, sku, ResponseOrigin.PURCHASE_REQUEST);
                    } else {
                        try {
                            Receipt receipt = getReceipt(purchaseData, dataSignature, type);
                            mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                        } catch (JSONException | UnsupportedOperationException e) {
                            mCallbacks.onPurchaseFailed(
                                    e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                        } catch (ReceiptRejectedException e) {
                            mCallbacks.onPurchaseFailed(e, e.getReceipt().token, e.getReceipt().sku,
                                    ResponseOrigin.PURCHASE_REQUEST);
                        }
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    String m = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
                    mCallbacks.onPurchaseFailed(
                            new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String m = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.debug(m);
                    mCallbacks.onPurchaseCancelled(sku);
                } else {
                    String m = "Purchase failed - Result: " + resultCode +
                            " Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.error(m);
                    mCallbacks.onPurchaseFailed(
                            new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        }
    }

    /**
     * Tries to bind to billing service.
     *
     * @return true if binding was accepted by system, false otherwise.
     */
    private boolean bindToBillingService() {
        final String action = "com.android.vending.billing.InAppBillingService.BIND";
        Intent intent = new Intent(action);
        // Limiting the intent to the Play Store package makes the bind target that app's billing
        // service.
        intent.setPackage("com.android.vending");
        return mPlatformEnvironment.getCurrentActivity().bindService(
                intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queries in-app purchase item details.
     *
     * @param skus items to query
     * @return item descriptions of both in-app items and subscriptions
     */
    private Observable<ItemDescription> queryStoreItemsImpl(final List<String> skus) {

        // Queries the skus once as in-app items and once as subscriptions and merges both JSON
        // streams; each JSON string is then turned into an ItemDescription.
        return Observable.from(new String[]{"inapp", "subs"})
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String type) {
                        // getService is called when the stream is subscribed; if no service is
                        // connected, the exception it throws ends the stream with an error and
                        // reaches onQueryStoreItemsFailed.
                        return IabHelper.getSkuDetails(
                                getService(), mPackageName, type, skus, Schedulers.io());
                    }
                })
                .map(new Func1<String, ItemDescription>() {
                    @Override
                    public ItemDescription call(String item) {
                        try {
                            return itemDescriptionFromJson(item);
                        } catch (JSONException e) {
                            // Func1 cannot throw checked exceptions, so the JSONException is
                            // rethrown through Common.propagate and ends the stream with an error.
                            throw Common.propagate(e);
                        }
                    }
                });
    }

    /**
     * Creates receipt from response from billing service.
     *
     * @param data      response data
     * @param signature response signature
     * @param type      in-app purchase type (managed/unmanaged/subscription)
     * @return created receipt
     * @throws JSONException              if invalid data was received
     * @throws ReceiptRejectedException   if signature verification failed
     */
    private Receipt getReceipt(String data, String signature, InAppPurchaseType type)
            throws JSONException, ReceiptRejectedException {
        mLog.entry(data, signature, type);

        // Malformed JSON or a missing productId throws JSONException here.
        JSONObject jo = new JSONObject(data);
        String sku = jo.getString("productId");
        // The receipt type follows the configured managed-item set rather than only the type
        // passed in.
        type = MiscUtils.adjustType(type, mManagedItems.contains(sku));

        // An absent purchaseToken or developerPayload becomes null rather than an empty string.
        String token = jo.optString("purchaseToken", null);
        String developerPayload = jo.optString("developerPayload", null);

        // A missing purchaseState defaults to -1. Only state 0 is accepted; anything else (cancelled,
        // refunded) throws UnsupportedOperationException, which the callers report like a bad receipt.
        int state = jo.optInt("purchaseState", -1);
        if (state != 0) {
            String m = String.format("Unsupported purchase state %s", state);
            throw new UnsupportedOperationException(m);
        }

        // The receipt is built before the signature check, so ReceiptRejectedException can carry
        // it. The state check runs first, so a bad state is reported even when the signature is
        // also bad.
        Receipt receipt = new Receipt(sku, token, developerPayload, data, signature, type);

        if (!Security.verifyPurchase(mPublicKey, data, signature)) {
            throw new ReceiptRejectedException(receipt);
        }

        return receipt;
    }

    private IInAppBillingService getService() {
        // The field is read once, so the null check and the returned value refer to the same
        // binder even if the connection callback replaces it meanwhile.
        IInAppBillingService ret = mService;
        if (ret == null) {
            throw new IllegalStateException("Not connected to service");
        }
        return ret;
    }

    private void setService(IInAppBillingService service) {
        mService = service;
    }

    private void logDatabase() {
        mLog.debug("Log database");
        SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
        Cursor c = null;
        try {
            mLog.debug("table=unsconsumed");
            // All columns are read; the loop takes column 0 as an id and column 1 as the token, so
            // it depends on the table's column order.
            c = db.query(
                    ItemConsumer.UNCONSUMED_TABLE, // table
                    null, // columns
                    null, // selection
                    null, // selection args
                    null, // group by
                    null, // having
                    null  // order by
            );
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String token = c.getString(1);
                mLog.debug("id={}, token={}", id, token);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    private ItemDescription itemDescriptionFromJson(String item) throws JSONException {
        // productId and type are required and throw JSONException when missing; optString yields
        // an empty string for a missing title, description or price.
        JSONObject json = new JSONObject(item);
        String sku = json.getString("productId");
        InAppPurchaseType type = convertIapType(sku, json.getString("type"));
        return new ItemDescription(
                sku,
                json.optString("title"),
                json.optString("description"),
                type,
                json.optString("price")
        );
    }

    /**
     * "inapp" becomes INAPPPURCHASE adjusted by managed-set membership, "subs" becomes
     * SUBSCRIPTION, and any other value becomes UNKNOWN.
     */
    private InAppPurchaseType convertIapType(String sku, String type) {
        if (TextUtils.equals(type, "inapp")) {
            return MiscUtils.adjustType(InAppPurchaseType.INAPPPURCHASE, mManagedItems.contains(sku));
        } else if (type.equals("subs")) {
            return InAppPurchaseType.SUBSCRIPTION;
        }
        return InAppPurchaseType.UNKNOWN;
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLog.entry(name);
            // Clearing the binder makes getService throw until a new connection arrives; binding
            // is then requested again.
            setService(null);
            bindToBillingService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLog.entry(name, service);
            IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
            setService(billingService);

            // Unsupported billing or subscriptions are only logged as warnings; onConnected is
            // still reported. A RemoteException from these checks goes to onFailed instead.
            try {
                int response = billingService.isBillingSupported(3, mPackageName, "inapp");
                if (response != 0) {
                    mLog.warn("Billing is not supported: {}", IABUtils.getResponseDesc(response));
                }
                response = billingService.isBillingSupported(3, mPackageName, "subs");
                if (response != 0) {
                    mLog.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(response));
                }

                mCallbacks.onConnected();

                // Tokens left over from earlier failures can be consumed only once the service is
                // connected, so the retry starts here.
                mConsumer.consumeAllAsync();
            } catch (Exception e) {
                mCallbacks.onFailed(e);
            }
        }
    }

    /**
     * Asynchronously consumes purchased unmanaged items.
     */
    private class ItemConsumer {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private static final String UNCONSUMED_TABLE = "unconsumed";

        private final SQLiteDatabase mDb;
        /**
         * Guards mConsumeTask, which consumeAllAsync sets from the connection callback and
         * consumeAll reads on the executor thread.
         */
        private final Object mTaskLock = new Object();
        /**
         * A failure is only logged; tokens that were not consumed stay in the table and are
         * retried later.
         */
        private final Runnable mConsumeRunnable;
        private final String[] mTokenColumn;

        private Future<?> mConsumeTask;

        public ItemConsumer(SQLiteDatabase db) {
            mDb = db;
            mConsumeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        consumePendingItems();
                    } catch (RequestFailedException e) {
                        mLog.error("Failed to consume pending items", e);
                    }
                }
            };
            mTokenColumn = new String[] {
                    "token"
            };
        }

        public void destroy() {
            mDb.close();
        }

        public void consume(String token) throws RequestFailedException {
            ContentValues values = new ContentValues();
            values.put("token", token);
            // The token is stored before the service call, so a failed call leaves it in the table
            // for the next consumeAll. CONFLICT_IGNORE skips a conflicting insert instead of
            // raising an error.
            mDb.insertWithOnConflict(
                    UNCONSUMED_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            consumeImpl(token);
            // Reached only when consumeImpl returns normally; if it throws, the row stays in the
            // table.
            deleteToken(token);
        }

        public void consumeAsync(final String token) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors are logged only; the token remains stored and is retried before
                        // the next purchase or owned-items query.
                        consume(token);
                    } catch (RequestFailedException e) {
                        String m = String.format("Failed to consume %s", token);
                        mLog.error(m, e);
                    }
                }
            });
        }

        /**
         * Runs on the executor thread, before a purchase request or an owned-items query. It first
         * takes the outcome of a finished task from consumeAllAsync and then consumes every stored
         * token synchronously. Owned-item results therefore reflect consumptions that were still
         * pending. A failure aborts the surrounding request.
         */
        public void consumeAll() throws RequestFailedException {
            try {
                waitForPendingTask();
            } catch (ExecutionException | InterruptedException e) {
                throw new RequestFailedException(e);
            }
            consumePendingItems();
        }

        public void consumeAllAsync() {
            try {
                // Collects the result of an earlier task that has finished; its error is logged
                // and does not block a new attempt.
                waitForPendingTask();
            } catch (Exception e) {
                mLog.error("Failed to consume items", e);
            }

            // A task is submitted only when at least one token is stored; the new future replaces
            // mConsumeTask under the lock.
            if (hasUnconsumedTokens()) {
                synchronized (mTaskLock) {
                    mConsumeTask = mExecutor.submit(mConsumeRunnable);
                }
            }
        }

        private void consumeImpl(String token) throws RequestFailedException {
            mLog.entry(token);
            int response;
            try {
                // A RemoteException is turned into RequestFailedException, so the caller keeps the
                // token for a retry.
                response = getService().consumePurchase(3, mPackageName, token);
            } catch (RemoteException ex) {
                String m = String.format("Unable to consume %s. Remote exception %s", token, ex.getMessage());
                throw new RequestFailedException(m);
            }

            // Codes 0, 8 and 5 return normally, so the caller deletes the token; each is logged
            // with its own message. Only thrown codes keep the token in the table.
            switch (response) {
                case 0:
                    mLog.debug("Consumed {}", token);
                    break;
                case 8:
                    mLog.warn("Don't own {}", token);
                    break;
                case 5:
                    mLog.error("Developer error {}", token);
                    break;
                case 6:
                    // Code 6 is ignored only for this one exact token; any other token falls
                    // through to default and throws. For example, token "abc" with response 6
                    // throws and stays stored, while this token is logged and then deleted.
                    if ("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded".equals(token)) {
                        mLog.debug("Error {}, ignore token {}", response, token);
                        break;
                    }
                default: {
                    String m = String.format("Unable to consume %s. Response: %s",
                            token, IABUtils.getResponseDesc(response));
                    throw new RequestFailedException(m);
                }
            }
        }

        /**
         * Takes the outcome of a consume task submitted earlier once it has finished, and clears it
         * whether it succeeded or failed. A task still queued or running is not waited for: on the
         * single executor thread it runs only after the task that calls this, so waiting there would
         * never end and would hold the lock that the main thread needs.
         */
        private void waitForPendingTask() throws ExecutionException, InterruptedException {
            synchronized (mTaskLock) {
                if (mConsumeTask != null && mConsumeTask.isDone()) {
                    try {
                        mConsumeTask.get();
                    } finally {
                        mConsumeTask = null;
                    }
                }
            }
        }

        private void consumePendingItems() throws RequestFailedException {
            // Rows are consumed in the order the query returns them; the first failure stops the
            // loop and propagates, leaving that row and the rows after it stored, while rows
            // already consumed are deleted.
            Cursor c = mDb.query(
                    UNCONSUMED_TABLE, // table
                    mTokenColumn, // columns
                    null, // selection
                    null, // selection args
                    null, // group by
                    null, // having
                    null  // order by
            );
            try {
                while (c.moveToNext()) {
                    String token = c.getString(0);
                    consumeImpl(token);
                    deleteToken(token);
                }
            } finally {
                // The cursor is closed even when a consumption throws.
                c.close();
            }
        }

        private boolean hasUnconsumedTokens() {
            // The limit of "1" fetches at most one row; moveToFirst is true only when the table is
            // not empty.
            Cursor c = mDb.query(
                    UNCONSUMED_TABLE, // table
                    mTokenColumn, // columns
                    null, // selection
                    null, // selection args
                    null, // group by
                    null, // having
                    null, // order by
                    "1" // limit
            );
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }

        private void deleteToken(String token) {
            mLog.entry(token);

            // The bound argument deletes every row holding this token.
            mDb.delete(UNCONSUMED_TABLE, "token=?",
                    new String[] { token });
        }
    }
}
