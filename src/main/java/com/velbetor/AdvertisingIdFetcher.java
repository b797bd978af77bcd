/*
 * Reads the advertising ID and the limit-ad-tracking flag by reflection on the Play Services
 * identifier client, and wraps both in an AdvertisingInfo. It is a Callable, so the lookup can be
 * submitted to an executor rather than run inline.
 */
package com.velbetor;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

class AdvertisingIdFetcher implements Callable<AdvertisingInfo> {

	final DeviceInfo deviceInfo;

	AdvertisingIdFetcher(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@SuppressWarnings("ConstantConditions")
	public AdvertisingInfo fetchAdvertisingInfo() throws Exception {
		// Play Services is looked up reflectively, so it stays an optional dependency.
		Class<?> idClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		// getAdvertisingIdInfo is static, which is why the receiver below is null; a missing class
		// or method surfaces as an exception thrown from call().
		Method getAdvertisingIdInfo = idClient.getMethod("getAdvertisingIdInfo", Context.class);
		Object adInfo = getAdvertisingIdInfo.invoke(null, deviceInfo.appContext);

		Class<?> infoClass = adInfo.getClass();
		Method getId = infoClass.getMethod("getId");
		String advertisingId = (String) getId.invoke(adInfo);
		Method isLimitAdTrackingEnabled = infoClass.getMethod("isLimitAdTrackingEnabled");
		boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);

		return new AdvertisingInfo(advertisingId, limitAdTracking);
	}

	@Override
	public AdvertisingInfo call() throws Exception {
		return fetchAdvertisingInfo();
	}
}
