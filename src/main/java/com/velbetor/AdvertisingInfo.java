/*
 * Immutable pair of an advertising ID and its limit-ad-tracking flag.
 */
package com.velbetor;

class AdvertisingInfo {

	public final String id;
	public final boolean limitAdTracking;

	public AdvertisingInfo(String id, boolean limitAdTracking) {
		this.id = id;
		this.limitAdTracking = limitAdTracking;
	}
}
