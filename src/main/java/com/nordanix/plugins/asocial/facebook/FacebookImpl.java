/*
 * Wraps the Facebook SDK session for the host game: login, logout, permission requests, friend and
 * user-info lookups, app requests and feed posts, with results reported through FacebookCallbacks.
 * setPlatformEnvironmentAndCallbacks must run before init, which needs the current activity to
 * build the preferences and UiLifecycleHelper and registers this instance in FacebookGlu. Session
 * transitions reported through statusCallback, and the state replayed by onResume, reach
 * onSessionStateChange, which caches the app id and token, fetches friends and user info, and
 * resumes a post that was waiting for publish permission. mPostFeedBundle, mShowFeedDialog and
 * mPendingPublishReauthorization carry a post across that permission round trip.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookImpl
{
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	
	private ASocialPlatformEnvironment mPlatformEnvironment;
	
	/**
	 * Publish permission name; publishStory checks for it, and requestPermission compares against
	 * it to choose between a publish request and a read request.
	 */
	private final String PUBLISH_PERMISSION = "publish_actions";
	// Key for the pending reauthorization flag in the saved instance state
	private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	private FacebookCallbacks mCallbacks;

	/**
	 * Coarse progress marker for login and posting; the permission and post paths set it, and it
	 * moves to LoginComplete only from Login.
	 */
	private States mCurrentState = States.Invalid;

	/**
	 * Parameters of the post being published; kept while publish permission is requested and
	 * cleared once a post completes through the web feed dialog or the quiet Graph call.
	 */
	private Bundle mPostFeedBundle = null;
	private boolean mShowFeedDialog = false;

	/**
	 * Open app-request dialog, dropped when the dialog reports completion.
	 */
	private WebDialog mRequestDialog = null;
	
	private String mAppID = null;

	private String mAccessToken = null;
	
	private UiLifecycleHelper mUiHelper = null;

	/**
	 * True while a publish permission request is outstanding; init restores it from the
	 * saved-instance bundle and onSaveInstanceState writes it back, so a post can resume after the
	 * activity is recreated.
	 */
	private boolean mPendingPublishReauthorization = false;
	
	private SharedPreferences mPrefs;

	/**
	 * Created on the first successful user-info response; until then getUserInfo returns null for
	 * every key.
	 */
	private HashMap<String, String> mUserInfo = null;

	// A state holder to keep track of the previous state of the share session in order to check 
	// whether we get notified of a state change to authorize the session
	private SessionState mPreviousState = null;

	/**
	 * Bundle.getString returns null for a missing key; this maps that to the given default, so the
	 * share dialog builder gets an empty string instead of null.
	 */
	private String getStringFromBundle(Bundle bundle, String key, String defaultValue)
	{
		String val = bundle.getString(key);
		return (null == val) ? defaultValue : val;
	}
		
	public void setPlatformEnvironmentAndCallbacks(final ASocialPlatformEnvironment platformEnvironment,
												   final FacebookCallbacks callbacks)
	{
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
	}
	
	/**
	 * Fetches one friend list asynchronously and hands the raw data array plus the request type to
	 * the callbacks, so the listener can tell the two lists apart. Only friends and
	 * invitable_friends are accepted; any other value throws IllegalArgumentException before a
	 * request is built.
	 */
	private void getUserFriends(final String requestType) 
	{
		mLog.entry(requestType);
		Session session = Session.getActiveSession();
        Bundle params = new Bundle();
        String requestString;
        if (requestType.equals("friends")) {
	        params.putString("fields", "id,name,picture");
	        requestString = "me/friends";
        } else if (requestType.equals("invitable_friends")) {
        	params = null;
        	requestString = "me/invitable_friends";
        } else {
        	throw new IllegalArgumentException(String.format("Unknown request type: %s", requestType));
        }
        
        Request request = new Request(session, requestString, params, HttpMethod.GET,  new Request.Callback() {
			public void onCompleted(Response response) {
				try
				{
					GraphObject go = response.getGraphObject();
					if (null != go) 
					{
						JSONObject data = go.getInnerJSONObject();
						if (null != data)
						{
							// getJSONArray throws JSONException when there is no array under data,
							// which lands in the catch below and leaves the callbacks uncalled.
							JSONArray friendsArray = data.getJSONArray("data");
							if (null != friendsArray)
							{
								mCallbacks.onFriendsListRetrieved(friendsArray, requestType);
							}
						}
					}
				}
				catch (JSONException e)
				{
					mLog.error("Error while reading JSON object", e);
				}
			}
        });
        request.executeAsync();
	}

	public void init()
	{
		mLog.entry();
		// Registers this instance as the static target FacebookGlu uses, before any session
		// callback can arrive.
		FacebookGlu.sFacebook = this;

		mPrefs = mPlatformEnvironment.getCurrentActivity()
				.getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
		mUiHelper = new UiLifecycleHelper(mPlatformEnvironment.getCurrentActivity(), statusCallback);
		// A token stored in the shared preferences is imported into a new session; without one,
		// the lifecycle helper is created from the saved state instead.
		String access_token = mPrefs.getString("access_token", null);
		if (null != access_token) {
			mLog.debug("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();
					if (session == null) {
						// A session is built from the stored token only when there is no active
						// session; if one already exists, the stored token is left in place.
						session = new Session(mPlatformEnvironment.getCurrentActivity());
	
						// clear the token so we don't check again
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token", null);
						editor.commit();
	
						// Only the token string is known, so the other token attributes are passed
						// as null.
						AccessToken token = AccessToken.createFromExistingAccessToken(access_token,
								null, null, null, null);
						session.open(token, statusCallback);
						Session.setActiveSession(session);
					}
				}
			});
		} else {
			// Restores the flag saved by onSaveInstanceState, so a publish that was waiting on a
			// permission grant still resumes when the token updates.
			if (null != ASocial.mSavedInstanceState) {
				mPendingPublishReauthorization = 
					ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			}
	
			mUiHelper.onCreate(ASocial.mSavedInstanceState);
		}
		
		// On the migration path the session is created on the UI thread asynchronously, so it may
		// not exist yet here; the migration opens it then.
		Session session = Session.getActiveSession();
		mLog.debug("SessionState = " + (null != session ? session.getState() : null));
		// A session that loaded a cached token but is not yet open is opened right away, so a
		// returning user is logged in at startup.
		if (null != session && SessionState.CREATED_TOKEN_LOADED == session.getState()) {
			login();
		}
	}

	public void login() 
	{
		mLog.entry();
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed is opened for read with the public_profile
		// and user_friends permissions; an opened or closed one is replaced through
		// openActiveSession with the login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(mPlatformEnvironment.getCurrentActivity()).setPermissions("public_profile", "user_friends")
					.setCallback(statusCallback).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
		} else {
			Session.openActiveSession(mPlatformEnvironment.getCurrentActivity(), true, statusCallback);
		}
	}

	public void logout()
	{
		mLog.entry();

		// Cached identity is wiped before the session closes, so afterwards getAppID returns an
		// empty string and getAccessToken returns null.
		mAppID = "";
		mAccessToken = null;
		if (null != mUserInfo)
		{
			mUserInfo.clear();
		}

		Session session = Session.getActiveSession();
		if(!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	public void request(final Bundle params) 
	{
		mLog.entry(params);

		showDialogWithoutNotificationBar("apprequests", params);
	}
	
	public void requestPermission(final String permission)
	{
		mLog.entry(permission);
		
		Session session = Session.getActiveSession();
		// Permissions are refreshed before the comparison, and a request is sent only when the
		// permission is missing, so a repeat call for a granted permission does nothing.
		session.refreshPermissions();
		List<String> permissions = session.getPermissions();
		List<String> newPermissions = Arrays.asList(permission);
		if (!isSubsetOf(newPermissions, permissions)) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					mPlatformEnvironment.getCurrentActivity(), newPermissions);
			newPermissionsRequest.setCallback(statusCallback);
			
			if (permission.equals(PUBLISH_PERMISSION))
			{
                // Marks the publish flow as waiting: when the session next reports
                // OPENED_TOKEN_UPDATED, onSessionStateChange clears this flag and calls
                // publishStory again.
                mPendingPublishReauthorization = true;
				mCurrentState = States.PostFeedRequestPermissions;
				session.requestNewPublishPermissions(newPermissionsRequest);
            }
			else
			{
				session.requestNewReadPermissions(newPermissionsRequest);
			}
		}
	}

	public boolean hasPermission(final String permission)
	{
		mLog.entry(permission);

		Session session = Session.getActiveSession();
		session.refreshPermissions();
		List<String> permissions = session.getPermissions();
		List<String> newPermissions = Arrays.asList(permission);
		return isSubsetOf(newPermissions, permissions);
	}

	public void post(final Bundle postParams, boolean showDialog)
	{
		mLog.entry(postParams, showDialog);
		
		// The post is stored first, so publishStory and a later resume after a permission grant
		// both read the same bundle and dialog choice.
		mPostFeedBundle = postParams;
		mShowFeedDialog = showDialog;
		
		// With no active session the post stays stored, but nothing is sent from here.
		if(null != Session.getActiveSession())
		{
			publishStory();
		}
	}

	private Request.GraphUserCallback userInfoRequestCallback =  new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			onUserInfoRequestComplete(user, response);
		}
	};
	
	public void retrieveUserInfo()
	{
		mLog.entry();
		
		// Lookup current users info
		Request.newMeRequest(Session.getActiveSession(), userInfoRequestCallback).executeAsync();
	}
	
	public void onUserInfoRequestComplete(GraphUser user, Response response)
	{
		mLog.entry(user, response);
		// On success the map is refilled with id, name and username, so keys from an earlier user
		// never linger.
		if (null == response.getError()) {
			// The path where we retrieve our data in the response already contains
			// all the data we we're going to need so no need to call the Graph API
			// for our data.
			if (null == mUserInfo) {
				mUserInfo = new HashMap<String, String>();
			}
			mUserInfo.clear();

			// map the id's ...
			mUserInfo.put("id", user.getId());
			mUserInfo.put("name", user.getName());
			mUserInfo.put("username", user.getUsername());

			mCallbacks.onUserInfoRetrievalSuccess();
		} else {
			mCallbacks.onUserInfoRetrievalFailed(response.toString());
		}	
	}
		
	public String getUserInfo(final String key)
	{
		mLog.entry(key);
		// null until the first user info request has succeeded
		return null != mUserInfo ? mUserInfo.get(key) : null;
	}

	public String getAppID()
	{
		mLog.entry();
		return mAppID;
	}

	public String getAccessToken() 
	{
		mLog.entry();
		return mAccessToken;
	}	
	
	public void onResume()
	{
		mLog.entry();
		mUiHelper.onResume();

		Session session = Session.getActiveSession();
		// Replays the current state on resume so callers see login or logout changes made while
		// paused; onSessionStateChange ignores the replay if the state has not changed.
		if(session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
	}

	public void onPause()
	{
		mLog.entry();
		if(Session.getActiveSession().isOpened()) {
			mUiHelper.onPause();
		}
	}
	
	public void onDestroy()
	{
		mLog.entry();
		mUiHelper.onDestroy();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mLog.entry();
		// Results of the native share dialog arrive here; this callback maps them to complete,
		// cancelled or failed.
		mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				mCallbacks.onFacebookPostFeedFailed(error);
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				if (FacebookDialog.getNativeDialogDidComplete(data)) {
					// A completed dialog counts as a post only when it reports a completion
					// gesture other than cancel; for example, a null gesture is reported as
					// cancelled.
					if ((FacebookDialog.getNativeDialogCompletionGesture(data) != null)
							&& !"cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
						// publish success
						mCallbacks.onFacebookPostFeedComplete(data.getString("post_id"));
					} else {
						// publish was canceled
						mCallbacks.onFacebookPostFeedCancelled();
					}
				} else {
					// cancelled
					mCallbacks.onFacebookPostFeedCancelled();
				}
			}
		});
	}

	public void onSaveInstanceState(Bundle outState)
	{
		mLog.entry();
    	// The flag is written before the bundle becomes ASocial's saved state, so init reads it
    	// back after recreation.
    	outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
        ASocial.SetBundleInstance(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	//////////////////////////////////////////////////////////////////////////
	
	private boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {
        // Returns false at the first missing item; an empty subset yields true.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	//////////////////////////////////////////////////////////////////////////
	
	private void showDialogWithoutNotificationBar(final String action, final Bundle params) 
	{
		mLog.entry(params);
		
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Create the builder ... this can only run from the UI thread.
				mRequestDialog = (new WebDialog.RequestsDialogBuilder(mPlatformEnvironment.getCurrentActivity(), Session.getActiveSession(), params))
		 			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
		 				@Override
		 				public void onComplete(Bundle values, FacebookException error) {
		 					mRequestDialog = null;
		 					// A cancel, signalled by FacebookOperationCanceledException, is
		 					// reported as cancelled rather than failed; any other error is logged
		 					// and reported as a failure.
		 					if (null != error && !(error instanceof FacebookOperationCanceledException))
		 					{
		 						mLog.error("Error while showing RequestsDialog", error);
		 						mCallbacks.onFacebookRequestFailed(error);
		 					}
		 					else
		 					{
		 						if (null != error) 
		 						{
		 							mCallbacks.onFacebookRequestCancelled();
		 						}
		 						else 
		 						{
									mCallbacks.onFacebookRequestComplete();
		 						}
		 					}
		 				}
		 			})
		 			.build();
				// Transparent window background, so only the dialog's own content shows.
				mRequestDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				mRequestDialog.show();
			}			            
		});
    }

	//////////////////////////////////////////////////////////////////////////

	private void publishStoryWithDialog()
	{
		mLog.entry();
		
		// The native share dialog is used when it can be presented; its result returns through
		// onActivityResult rather than through a listener here.
		if (FacebookDialog.canPresentShareDialog(mPlatformEnvironment.getCurrentActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Android client shares the story
			Bundle postParams = new Bundle(mPostFeedBundle);
			FacebookDialog dialog =  
				(new FacebookDialog.ShareDialogBuilder(mPlatformEnvironment.getCurrentActivity())
				 	.setName(getStringFromBundle(postParams, "name", ""))
		            .setDescription(getStringFromBundle(postParams, "description", ""))
		            .setLink(getStringFromBundle(postParams, "link", ""))
		            .setCaption(getStringFromBundle(postParams, "caption", ""))
		            .setPicture(getStringFromBundle(postParams, "picture", ""))
		         ).build();
			// Tracking the pending call lets the lifecycle helper match the later activity result
			// to this dialog.
			mUiHelper.trackPendingDialogCall(dialog.present());
		}
		else
		{
			// Fall back to the web feed dialog
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mPlatformEnvironment.getCurrentActivity(), Session.getActiveSession(), mPostFeedBundle))
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									// The stored post is cleared and the state is set on every
									// outcome of the web feed dialog, including cancel and error.
									mPostFeedBundle = null;
									mCurrentState = States.PostFeedComplete;
									if (null == error) {
										final String postId = values.getString("post_id");
										// A dialog closed without an error but also without a post
										// id is treated as a cancel.
										if (null != postId) {
											// publish success
											mCallbacks.onFacebookPostFeedComplete(postId);
										} else {
											// publish was canceled
											mCallbacks.onFacebookPostFeedCancelled();
										}
									} else {
										if (error instanceof FacebookOperationCanceledException) {
											// publish was cancelled
											mCallbacks.onFacebookPostFeedCancelled();
										} else {
											// Generic, ex: network error
											mCallbacks.onFacebookPostFeedFailed(error);
										}
									}
								}
							}).build();
					feedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					feedDialog.show();			            
				}
			});
		}
	}
	
	private void publishStoryQuietly()
	{
		mLog.entry();
		
		// Posts the stored bundle straight to the user's feed with no UI; publishStory takes this
		// path only when publish permission is held.
		Request request = new Request(Session.getActiveSession(), "me/feed", mPostFeedBundle, HttpMethod.POST);
		Request.Callback callback = new Request.Callback() {
            public void onCompleted(Response response) {
            	mLog.entry(response);
                FacebookRequestError error = response.getError();
                if (null != error) {
                	// On error the bundle and state are kept; a toast shows the error and the
                	// failure is reported.
                	Toast.makeText(mPlatformEnvironment.getCurrentActivity(),
                                   error.getErrorMessage(),
                                   Toast.LENGTH_SHORT).show();
                	mCallbacks.onFacebookPostFeedFailed(error.getException());
                }
                else 
                {
        			mPostFeedBundle = null;
        			mCurrentState = States.PostFeedComplete;
                    try {
                          // A success response without an id field lands in the catch, so no
                          // completion callback is sent for it.
                          JSONObject graphResponse = response.getGraphObject()
                                                             .getInnerJSONObject();
                          String postId = graphResponse.getString("id");
                          mCallbacks.onFacebookPostFeedComplete(postId);
                      } catch (JSONException e) {
                          mLog.error("Error while getting inner JSON object", e);
                      }
                }
            }
        };

        request.setCallback(callback);
        request.executeAsync();
	}

	private void publishStory()
	{
		mLog.entry();
		publishStory(Session.getActiveSession());
	}
	
	private void publishStory(Session session) 
	{
		// The dialog flag is consumed by a single post; a later post without showDialog goes the
		// quiet route.
		if (mShowFeedDialog)
		{
			// reset it
			mShowFeedDialog = false;
			
	    	// always show the dialog
			publishStoryWithDialog();
		}
		else 
		{
			// Without publish permission the post waits in mPostFeedBundle until the grant brings
			// control back here through onSessionStateChange.
			if (hasPermission(PUBLISH_PERMISSION))
			{
				publishStoryQuietly();
			}
			else
			{
				requestPermission(PUBLISH_PERMISSION);
			}
		}
	}	

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
        	onSessionStateChange(session, state, exception);
        }
    };

    //////////////////////////////////////////////////////////////////////////
    
    private void onSessionStateChange(final Session session, final SessionState state, final Exception exception)
    {
    	mLog.entry(session, state, exception);
    	// Login moves to LoginComplete only for a session that is open and not in the OPENING or
    	// CLOSED state.
    	if (state != SessionState.OPENING && state != SessionState.CLOSED) {
    		if (mCurrentState == States.Login && session.isOpened())
    		{
   				mCurrentState = States.LoginComplete;
       		}
       	}

       	// only callback when this actually changes
       	if (!state.equals(mPreviousState)) {
       		// Repeated reports of the same state, such as the replay from onResume, skip
       		// everything below, so friends and user info are fetched once per transition.
       		mPreviousState = state;
			// The stored post resumes here, before the app id and token are cached below.
			if (mPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				mPendingPublishReauthorization = false;
				mCurrentState = States.PostFeedRequestPermissionsComplete;
				publishStory(session);
            }

			// Each new opened state triggers two friend-list requests and a user-info request,
			// each answered asynchronously through the callbacks.
			if (session.isOpened()) {
				// cache the app id 
				mAppID = session.getApplicationId();
				mAccessToken = session.getAccessToken();

				getUserFriends("friends");
				getUserFriends("invitable_friends");
				
            	retrieveUserInfo();
            }

			// Callback to allow session hooks
            mCallbacks.onFacebookLoginComplete(state.toString());
        }
    }

    /////////////////////////////////////////////////////////////////
    
    public void logAppDeactivate(final String app_id)
    {
		mLog.entry(app_id);
		// Reports deactivation for the given app id to the SDK's app event logger; logAppActivate
		// below is its counterpart.
		AppEventsLogger.deactivateApp(mPlatformEnvironment.getCurrentActivity(), app_id);
    }
    
    public void logAppActivate(final String app_id)
    {
		mLog.entry(app_id);
		AppEventsLogger.activateApp(mPlatformEnvironment.getCurrentActivity(), app_id);
    }
}
