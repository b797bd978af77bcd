/*
 * Wraps the billing service's getSkuDetails call as an Observable of item-details JSON strings.
 * The sku list is cut into batches of 20, and each batch is sent lazily on the given scheduler.
 * flatMap merges the batches, so their items may arrive interleaved and in no fixed order.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func0;
import rx.functions.Func1;

public class IabHelper {

	/**
	 * Each item's details JSON for the skus of one type, asked 20 at a time on the scheduler.
	 */
	public static Observable<String> getSkuDetails(final IInAppBillingService service, final String packageName,
			final String type, List<String> skus, Scheduler scheduler) {
		// 45 skus give batches of 20, 20 and 5, one remote call each.
		return Observable.from(Common.partition(skus, 20)).flatMap(new Func1<List<String>, Observable<String>>() {
			@Override
			public Observable<String> call(final List<String> batch) {
				// defer holds back the remote call until subscription, so it runs on the scheduler
				// and not while the chain is built.
				return Observable.defer(new Func0<Observable<String>>() {
					@Override
					public Observable<String> call() {
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(batch));
						try {
							// 3 is the billing API version the request uses.
							Bundle details = service.getSkuDetails(3, packageName, type, query);
							long response = IABUtils.getResponseCodeFromBundle(details);
							// A non-zero code or a missing DETAILS_LIST ends the whole stream with
							// an error, and items from batches already emitted stay emitted.
							if (response != 0 || !details.containsKey("DETAILS_LIST")) {
								throw new RequestFailedException("getSkuDetails() failed: " + IABUtils.getResponseDesc(response));
							}
							return Observable.from(details.getStringArrayList("DETAILS_LIST"));
						} catch (RemoteException | RequestFailedException e) {
							// call() cannot throw checked exceptions, so failures become the
							// stream's error instead.
							return Observable.error(e);
						}
					}
				}).subscribeOn(scheduler);
			}
		});
	}
}
