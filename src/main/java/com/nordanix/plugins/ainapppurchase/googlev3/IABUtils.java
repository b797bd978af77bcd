package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the billing service's responses.
 */
public class IABUtils {

	/**
	 * Indexed by response code. For example, code 7 gives "7:Item Already Owned".
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = {
		"0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable", "4:Item unavailable",
		"5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
	};

	/**
	 * A missing RESPONSE_CODE means OK; the service sends it as an int or a long.
	 */
	public static long getResponseCodeFromBundle(Bundle bundle) {
		return toCode(bundle.get("RESPONSE_CODE"));
	}

	public static int getResponseCodeFromIntent(Intent intent) {
		// An intent with no extras counts as OK, like a missing code. The long is narrowed to int.
		return (int) toCode(intent.getExtras() != null ? intent.getExtras().get("RESPONSE_CODE") : null);
	}

	private static long toCode(Object code) {
		if (code == null) {
			return 0;
		}
		if (code instanceof Number) {
			return ((Number) code).longValue();
		}
		// A non-number, such as a String, is rejected rather than read as OK.
		throw new IllegalArgumentException("Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
	}

	public static String getResponseDesc(long code) {
		// Codes outside the table also describe themselves: -1 gives "-1:Unknown" and 9 gives
		// "9:Unknown".
		return (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) ? RESPONSE_DESCRIPTIONS[(int) code] : code + ":Unknown";
	}

	/**
	 * The named value of a purchase's JSON, null when the JSON can't be read or lacks it.
	 */
	public static String getValueFromJSON(String key, String json) {
		try {
			return new JSONObject(json).optString(key, null);
		} catch (JSONException e) {
			return null;
		}
	}
}
