/*
 * Turns the plug-in's callback-based requests into Observables, builds the JSON request strings
 * and checks the JSON answers. The pieces chain by type: getPlugin gives the plug-in, and
 * buildRequest gives the string that sendCommandRequest or sendPaymentRequest sends.
 * RESPONSE_PARSER maps each IapResponse to a JSONResponse, and failUnlessErrorCode then lets
 * through only answers with the expected codes. Every failure along the way ends the stream with
 * an error rather than a callback.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;

import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Rx wrappers over SK Planet's IAP plug-in and its JSON requests.
 */
public class IabHelper {

	/**
	 * For use in map: unreadable content is rethrown unchecked through Common.propagate, so it
	 * becomes the stream's error.
	 */
	public static final Func1<IapResponse, JSONResponse> RESPONSE_PARSER = new Func1<IapResponse, JSONResponse>() {
		@Override
		public JSONResponse call(IapResponse response) {
			try {
				return new JSONResponse(response.getContentToString());
			} catch (JSONException e) {
				throw Common.propagate(e);
			}
		}
	};

	public static Observable<IapPlugin> getPlugin(final Context context, final String mode) {
		// fromCallable puts off creating the plug-in until someone subscribes.
		return Observable.fromCallable(new Callable<IapPlugin>() {
			@Override
			public IapPlugin call() {
				return IapPlugin.getPlugin(context, mode);
			}
		});
	}

	private static Observable<IapResponse> send(final IapPlugin plugin, final String request, final boolean payment) {
		// The request is sent on every subscription, so subscribing twice sends it twice. A
		// response emits one item and then completes. An error turns the plug-in's code and
		// message into a RequestFailedException.
		return Observable.create(new Observable.OnSubscribe<IapResponse>() {
			@Override
			public void call(final Subscriber<? super IapResponse> subscriber) {
				IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
					@Override
					public void onResponse(IapResponse response) {
						subscriber.onNext(response);
						subscriber.onCompleted();
					}

					@Override
					public void onError(String requestId, String errorCode, String errorMessage) {
						subscriber.onError(new RequestFailedException(errorCode + ": " + errorMessage));
					}
				};
				// payment picks the plug-in's payment channel and otherwise its command channel,
				// with the same callback handling for both.
				if (payment) {
					plugin.sendPaymentRequest(callback, request);
				} else {
					plugin.sendCommandRequest(callback, request);
				}
			}
		});
	}

	public static Observable<IapResponse> sendCommandRequest(IapPlugin plugin, String request) {
		return send(plugin, request, false);
	}

	public static Observable<IapResponse> sendPaymentRequest(IapPlugin plugin, String request) {
		return send(plugin, request, true);
	}

	/**
	 * Same as the four-argument form with no action.
	 */
	public static String buildRequest(String appKey, String method, List<String> productIds) {
		return buildRequest(appKey, method, null, productIds);
	}

	/**
	 * {"method": method, "param": {"appid": appKey, "action": action, "product_id": [ids]}}; a
	 * null action or id list is left out.
	 */
	public static String buildRequest(String appKey, String method, String action, List<String> productIds) {
		try {
			// putOpt skips a null action, so ("k", "m", null, ["a"]) yields method m with param
			// {appid k, product_id [a]} and no action key.
			JSONObject param = new JSONObject().put("appid", appKey).putOpt("action", action);
			if (productIds != null) {
				param.put("product_id", new JSONArray(productIds));
			}
			return new JSONObject().put("method", method).put("param", param).toString();
		} catch (JSONException e) {
			throw Common.propagate(e);
		}
	}

	public static RuntimeException exceptionWithErrorCode(JSONResponse response) {
		// Formats the answer's code and message, for example "T store error 9100: text".
		return new IllegalStateException(String.format("T store error %s: %s", response.result.code, response.result.message));
	}

	/**
	 * Passes an answer with one of the given codes and fails any other.
	 */
	public static Func1<JSONResponse, JSONResponse> failUnlessErrorCode(final List<Integer> codes) {
		return new Func1<JSONResponse, JSONResponse>() {
			@Override
			public JSONResponse call(JSONResponse response) {
				// getIntCode parses the code, so "0000" counts as 0 and passes when codes holds 0.
				// A null or non-numeric code throws NumberFormatException rather than the T store
				// exception.
				if (!codes.contains(response.result.getIntCode())) {
					throw exceptionWithErrorCode(response);
				}
				return response;
			}
		};
	}
}
