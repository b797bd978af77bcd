/*
 * Builds the store integration named by a string map and calls init on it before returning it. A
 * non-null emulation name overrides AIAP_STORE. The T store gets a sku-to-id map parsed from its
 * mapping string, Google gets its public key, and both get the managed sku list. Any other store
 * name throws.
 */
package com.nordanix.plugins.ainapppurchase;

import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.nordanix.plugins.ainapppurchase.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and starts the store integration the params name.
 */
public class AInAppPurchaseFactory {

	private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;

	public AInAppPurchaseFactory(AInAppPurchasePlatformEnvironment platformEnvironment) {
		mPlatformEnvironment = platformEnvironment;
	}

	/**
	 * separator is a regex, which is why callers pass "\\|". Each item is trimmed and blank items
	 * are dropped, so "a| |b " gives [a, b].
	 */
	private static List<String> split(String list, String separator) {
		List<String> ret = new ArrayList<String>();
		for (String item : Common.str(list).split(separator)) {
			if (!item.trim().isEmpty()) {
				ret.add(item.trim());
			}
		}
		return ret;
	}

	/**
	 * @param params AIAP_STORE ("googlev3", the default, or "tstore"), AIAP_MANAGED_ITEMS
	 *        ("sku|sku"), AIAP_GOOGLE_PUBLIC_KEY, AIAP_TSTORE_APP_KEY and AIAP_TSTORE_SKU_MAPPING
	 *        ("sku;id|sku;id")
	 * @param integrationTestMode runs the T store in its development mode
	 * @param emulation a store name that replaces AIAP_STORE, or null
	 */
	public AInAppPurchase createAInAppPurchase(AInAppPurchase.Callbacks callbacks, Map<String, String> params,
			boolean integrationTestMode, String emulation) {
		// Without AIAP_STORE and without emulation, the store is "googlev3".
		final String store = Common.or(emulation, Common.get(params, "AIAP_STORE", "googlev3"));
		final Collection<String> managedItems = split(Common.get(params, "AIAP_MANAGED_ITEMS"), "\\|");
		final AInAppPurchase ret;
		if (store.equals("tstore")) {
			Map<String, String> skuMapping = new HashMap<String, String>();
			for (String entry : split(Common.get(params, "AIAP_TSTORE_SKU_MAPPING"), "\\|")) {
				// Each entry must split into exactly two parts: "gem;0901" maps gem to 0901, while
				// "gem" or "a;b;c" fails the require.
				String[] skuAndId = entry.split(";");
				Common.require(skuAndId.length == 2, "Malformed SKU mapping entry " + entry);
				skuMapping.put(skuAndId[0], skuAndId[1]);
			}
			ret = new TStoreIAP(mPlatformEnvironment, callbacks, Common.get(params, "AIAP_TSTORE_APP_KEY"), skuMapping,
					managedItems, integrationTestMode);
		} else if (store.equals("googlev3")) {
			ret = new GoogleIAP(mPlatformEnvironment, callbacks, Common.get(params, "AIAP_GOOGLE_PUBLIC_KEY"), managedItems);
		} else {
			// An unknown name throws before any integration is built, so init never runs.
			throw new IllegalArgumentException("Unknown store " + store);
		}
		// Runs init here, so callers never hold an integration that has not been started.
		ret.init();
		return ret;
	}
}
