/*
 * Receives FacebookImpl's results: login state, friend lists and user info, and complete,
 * cancelled or failed outcomes for feed posts and requests.
 */
package com.nordanix.plugins.asocial.facebook;

import com.facebook.FacebookException;

import org.json.JSONArray;

/**
 * What FacebookImpl reports back; Unity hands it in.
 */
public interface FacebookCallbacks {

	void onFacebookLoginComplete(String state);

	void onFriendsListRetrieved(JSONArray friends, String requestType);

	void onUserInfoRetrievalSuccess();

	void onUserInfoRetrievalFailed(String response);

	void onFacebookPostFeedComplete(String postId);

	void onFacebookPostFeedCancelled();

	void onFacebookPostFeedFailed(Exception error);

	void onFacebookRequestComplete();

	void onFacebookRequestCancelled();

	void onFacebookRequestFailed(FacebookException error);
}
