/*
 * Parses a T store answer string into immutable fields. Only the result object is required:
 * without it the constructor throws JSONException. Missing strings become null and missing numbers
 * 0.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A T store answer: {"method": ..., "result": {"code", "message", "receipt", "txid",
 * "product": [{"id", "kind", "name", "price", "validity"}]}}.
 */
public class JSONResponse {

	public static class Product {
		public final String id;
		public final String kind;
		public final String name;
		public final int price;
		public final int validity;

		Product(JSONObject json) {
			id = json.optString("id", null);
			kind = json.optString("kind", null);
			name = json.optString("name", null);
			// optInt gives 0 when price or validity is absent or not a number.
			price = json.optInt("price");
			validity = json.optInt("validity");
		}
	}

	public static class Result {
		public final String code;
		public final String message;
		public final String receipt;
		public final String token;
		/** null when the answer lists no products */
		public final List<Product> products;

		Result(JSONObject json) {
			code = json.optString("code", null);
			message = json.optString("message", null);
			receipt = json.optString("receipt", null);
			// The answer's txid is exposed as token.
			token = json.optString("txid", null);
			JSONArray list = json.optJSONArray("product");
			if (list == null) {
				products = null;
			} else {
				products = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					products.add(new Product(list.optJSONObject(i)));
				}
			}
		}

		public int getIntCode() {
			// Throws NumberFormatException when code is null or not numeric, and leading zeros are
			// dropped.
			return Integer.parseInt(code);
		}
	}

	public final String method;
	public final Result result;

	public JSONResponse(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		method = json.optString("method", null);
		// getJSONObject throws when result is missing, so no response object exists without a
		// result.
		result = new Result(json.getJSONObject("result"));
	}
}
