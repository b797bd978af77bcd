/*
 * Drives the social plugin under Robolectric from a Unity player activity: Facebook login from a
 * stored or newly entered token, Graph answers for users, friends and permissions, posts and
 * dialogs, the Play Games connection across the lifecycle, and app invitations. setUp resets the
 * SDK's static session and cached context and the plugin's saved state and referral id, then
 * installs the Graph users the tests log in as. Output to Unity is captured as text by
 * UnityMessages, and most assertions search that text, waiting with UnityHostExample.await where
 * answers arrive on other threads. tearDown releases the capture, clears the Unity activity and
 * removes the debug file.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.facebook.GraphServerStandIn;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.nordanix.example.UnityHostExample;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.google.AppInvites;
import com.nordanix.plugins.asocial.google.ReferrerReceiver;
import com.nordanix.plugins.asocial.unity.UnityAppInvites;
import com.nordanix.plugins.asocial.unity.UnityAppInvitesCallbacks;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velbetor.UnityMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Built through setup, so it is resumed before each test and serves as the activity the plugin
     * starts screens from.
     */
    private UnityPlayerActivity activity;
    private ASocialPlatformEnvironment unity;
    private UnityMessages out;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Reads UnityPlayer.currentActivity on every call, so clearing that field in tearDown also
        // changes what this environment returns.
        unity = () -> UnityPlayer.currentActivity;
        Session.setActiveSession(null);
        // the SDK caches tokens through the first application it saw; this test's own is used instead
        java.lang.reflect.Field staticContext = Session.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        staticContext.set(null, null);
        // Static plugin state from an earlier test would otherwise change how init and the invite
        // code behave here.
        ASocial.mSavedInstanceState = null;
        ReferrerReceiver.invitationId = null;
        // Ada ("old-token") has friend permission and is friends with Bo and Cy; Bo ("pub-token")
        // may publish; Cy has no token, and the friends lists show her only as invitable.
        new GraphServerStandIn().addUser("old-token", "1", "Ada", "public_profile", "user_friends")
                .addUser("pub-token", "2", "Bo", "public_profile", "publish_actions").addUser(null, "3", "Cy")
                .befriend("1", "2").befriend("1", "3").install();
        // Created after the activity is set up, so the captured text holds only what the test
        // itself causes.
        out = new UnityMessages();
    }

    @After
    public void tearDown() {
        out.close();
        UnityPlayer.currentActivity = null;
        // Removes the debug file the init test creates, so later tests see DEBUG follow the
        // caller.
        new File(Environment.getExternalStorageDirectory(), ".gludebug").delete();
    }

    /**
     * Runs everything posted to the main looper so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * init posts part of its work to the main looper, so idling first lets tests inspect the
     * session at once.
     */
    private FacebookImpl facebook() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.setPlatformEnvironmentAndCallbacks(unity, UnityHostExample.printingFacebookCallbacks());
        facebook.init();
        idle();
        return facebook;
    }

    private FacebookImpl facebookWithStoredToken() {
        return facebookWithStoredToken("old-token");
    }

    private FacebookImpl facebookWithStoredToken(String token) {
        // Writes a token under the "access_token" key, which init moves into the session and then
        // deletes, as checked below.
        activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putString("access_token", token).commit();
        return facebook();
    }

    /**
     * Waits for the text and then asserts, so a timeout fails with the whole captured output as
     * the message.
     */
    private void await(String told) throws InterruptedException {
        UnityHostExample.await(() -> out.text().contains(told));
        assertTrue(out.text(), out.text().contains(told));
    }

    private String nextScreen() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the started activity's class name, or its action if it has no component, or null
        // when none was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void initDebugFlagComesFromTheCallerOrTheGludebugFile() throws Exception {
        // Init(true) sets DEBUG; Init(false) clears it unless the ".gludebug" file exists in
        // external storage.
        ASocial.Init(true);
        assertTrue(ASocial.DEBUG);
        ASocial.Init(false);
        assertFalse(ASocial.DEBUG);
        new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile();
        ASocial.Init(false);
        assertTrue(ASocial.DEBUG);
    }

    @Test
    public void lifecycleReachesPlayGamesAndResultsGoByRequestCode() {
        // Counting by split with limit -1 keeps trailing empty parts, so parts minus one is the
        // number of matches: "a C b C" gives three parts, two connections.
        String connected = "GoogleApiClient connected to [Games.API]";
        // A stop followed by start and resume connects once.
        ASocial.onStop();
        ASocial.onStart();
        ASocial.onResume();
        idle();
        assertEquals(1, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onStop();
        // A cancelled resolution does not reconnect; an OK result does, raising the count to two.
        ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onStop();

        List<Integer> facebookResults = new ArrayList<>();
        // Replaces the static Facebook instance to record which request codes ASocial forwards to
        // it.
        FacebookGlu.sFacebook = new FacebookImpl() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                facebookResults.add(requestCode);
            }
        };
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_OK, null);
        ASocial.onActivityResult(12345, Activity.RESULT_OK, null);
        // Only the two Facebook codes, 32665 and 64206, are forwarded; 12345 is not.
        assertEquals(List.of(32665, 64206), facebookResults);
    }

    @Test
    public void storedTokenIsMigratedIntoAnOpenedSessionThatGraphAnswers() throws Exception {
        FacebookImpl facebook = facebookWithStoredToken();
        assertTrue(out.text().contains("Facebook.onFacebookLoginComplete[OPENED]"));
        assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
        assertEquals("old-token", facebook.getAccessToken());
        assertEquals("123456789012345", facebook.getAppID());
        assertNull(activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).getString("access_token", null));
        await("Facebook.onUserInfoRetrievalSuccess()");
        assertEquals("Ada", facebook.getUserInfo("name"));
        // Bo has a token and appears under friends; Cy has none and appears under
        // invitable_friends.
        await("Facebook.onFriendsListRetrieved[[{\"id\":\"2\",\"name\":\"Bo\"}], friends]");
        await("Facebook.onFriendsListRetrieved[[{\"id\":\"3\",\"name\":\"Cy\"}], invitable_friends]");

        // the lifecycle after a stored-token start
        facebook.onResume();
        // With no publish request pending, a cancelled result leaves the flag false; the default
        // of true makes sure it was actually written.
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_CANCELED, new Intent());
        Bundle state = new Bundle();
        ASocial.onSaveInstanceState(state);
        assertFalse(state.getBoolean("pendingPublishReauthorization", true));

        // Logging out closes the session, clears the token and leaves an empty app id; a new login
        // then opens the SDK's login screen.
        facebook.logout();
        idle();
        assertTrue(out.text().contains("Facebook.onFacebookLoginComplete[CLOSED]"));
        assertNull(facebook.getAccessToken());
        assertEquals("", facebook.getAppID());
        facebook.login();
        assertEquals("com.facebook.LoginActivity", nextScreen());
        facebook.onPause();
        facebook.onDestroy();
    }

    @Test
    public void storedTokenIsMigratedWhenUnityStartsFacebookOffTheUiThread() throws Exception {
        activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putString("access_token", "old-token").commit();
        FacebookImpl facebook = new FacebookImpl();
        facebook.setPlatformEnvironmentAndCallbacks(unity, UnityHostExample.printingFacebookCallbacks());
        // Runs init off the UI thread; get waits for it and rethrows any failure, and idling runs
        // what it posted to the main looper.
        FutureTask<Void> init = new FutureTask<>(facebook::init, null);
        new Thread(init).start();
        init.get();
        idle();
        assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
    }

    @Test
    public void graphRefusingTheStoredTokenClosesTheSessionAndFailsUserInfo() throws Exception {
        // Graph rejects an unknown token with status 400 and error code 190, so the session
        // closes, user info fails and no friends are requested.
        facebookWithStoredToken("revoked-token");
        await("Facebook.onFacebookLoginComplete[CLOSED]");
        await("Facebook.onUserInfoRetrievalFailed[{Response:  responseCode: 400, graphObject: null, error: {HttpStatus: 400, errorCode: 190");
        assertFalse(out.text().contains("onFriendsListRetrieved"));
    }

    @Test
    public void loginOnFacebooksPageOpensTheSessionWithThePlayersToken() throws Exception {
        FacebookImpl facebook = facebook();
        // Without a stored token the session stays CREATED and no screen opens until login is
        // called.
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
        assertNull(nextScreen());
        assertNull(facebook.getUserInfo("name"));
        facebook.login();
        // Completes login on the SDK's screen with Bo's token.
        UnityHostExample.logInOnFacebookScreen(activity, "pub-token");
        await("Facebook.onUserInfoRetrievalSuccess()");
        assertTrue(out.text().contains("Facebook.onFacebookLoginComplete[OPENED]"));
        assertEquals("pub-token", facebook.getAccessToken());
        assertEquals("Bo", facebook.getUserInfo("name"));
        facebook.onResume();
        facebook.onPause();
        facebook.onDestroy();
    }

    @Test
    public void permissionsArePeekedAndAskedFor() throws Exception {
        FacebookImpl facebook = facebookWithStoredToken();
        // Permissions are unknown right after init and become true once Graph's answer arrives;
        // asking for one never granted opens the login screen.
        assertFalse(facebook.hasPermission("user_friends"));
        UnityHostExample.await(() -> facebook.hasPermission("user_friends"));
        assertTrue(facebook.hasPermission("user_friends"));
        assertFalse(facebook.hasPermission("user_likes"));
        facebook.requestPermission("user_likes");
        assertEquals("com.facebook.LoginActivity", nextScreen());
    }

    @Test
    public void postGoesOutQuietlyWithPublishPermission() throws Exception {
        FacebookImpl facebook = facebookWithStoredToken("pub-token");
        UnityHostExample.await(() -> facebook.hasPermission("publish_actions"));
        Bundle post = new Bundle();
        post.putString("name", "Cup");
        // With publish permission a quiet post completes with Graph's post id and opens no screen.
        facebook.post(post, false);
        await("Facebook.onFacebookPostFeedComplete[2_1]");
        assertNull(nextScreen());
        // the player takes the permission back on Facebook's side
        new GraphServerStandIn().addUser("pub-token", "2", "Bo", "public_profile").install();
        facebook.post(post, false);
        await("Facebook.onFacebookPostFeedFailed[");
    }

    @Test
    public void postWaitsForPublishPermissionAcrossASavedStateRoundTrip() {
        // The first init migrates the token; the second finds the session already open.
        facebookWithStoredToken();
        // the game's next start keeps the opened session and takes the lifecycle helper's path
        FacebookImpl facebook = facebook();
        Bundle post = new Bundle();
        post.putString("name", "Cup");
        // Ada cannot publish, so posting opens the login screen to ask for that permission.
        facebook.post(post, false);
        assertEquals("com.facebook.LoginActivity", nextScreen());
        // the login screen covers the game before Graph's answers arrive
        facebook.onPause();
        Bundle state = new Bundle();
        // Saving state records the pending request and keeps the very same bundle as
        // ASocial.mSavedInstanceState.
        ASocial.onSaveInstanceState(state);
        assertTrue(state.getBoolean("pendingPublishReauthorization"));
        assertTrue(ASocial.mSavedInstanceState == state);
        // A fresh init restores the pending flag from that bundle and becomes the static Facebook
        // instance.
        FacebookImpl restarted = facebook();
        Bundle again = new Bundle();
        ASocial.onSaveInstanceState(again);
        assertTrue(again.getBoolean("pendingPublishReauthorization"));
        assertTrue(FacebookGlu.sFacebook == restarted);
    }

    @Test
    public void dialogsCompleteForPostsWithDialogAndForRequests() throws Exception {
        FacebookImpl facebook = facebookWithStoredToken();
        Bundle post = new Bundle();
        post.putString("link", "nordanixfootball://cup");
        // Posting with a dialog opens one; the redirect finishes it with a success URL whose
        // post_id is reported.
        facebook.post(post, true);
        idle();
        UnityHostExample.redirectFacebookDialog("fbconnect://success?post_id=1_5");
        assertTrue(out.text().contains("Facebook.onFacebookPostFeedComplete[1_5]"));
        facebook.request(new Bundle());
        idle();
        // A cancel redirect reports cancellation; a success redirect carrying request and
        // recipients reports completion.
        UnityHostExample.redirectFacebookDialog("fbconnect://cancel");
        assertTrue(out.text().contains("Facebook.onFacebookRequestCancelled()"));
        facebook.request(new Bundle());
        idle();
        UnityHostExample.redirectFacebookDialog("fbconnect://success?request=8&to%5B0%5D=2");
        assertTrue(out.text().contains("Facebook.onFacebookRequestComplete()"));
        // Only called here; no assertion follows.
        facebook.logAppActivate(facebook.getAppID());
        facebook.logAppDeactivate(facebook.getAppID());
    }

    @Test
    public void appInvitesReportReceivedAndSentInvitations() {
        UnityAppInvites invites = new UnityAppInvites(unity, new AppInvites(unity, new UnityAppInvitesCallbacks("Invites")));
        // A referrer broadcast without an invitation id records no referral.
        new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertFalse(ReferrerReceiver.hasReferral);
        // Stores the invitation id; init posts the report, which reaches Unity only after idling.
        new ReferrerReceiver().onReceive(activity, new Intent().putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "inv-9"));
        invites.init();
        assertFalse(out.text().contains("onInviteReceived"));
        idle();
        assertTrue(out.text().contains("UnitySendMessage Invites.onInviteReceived(inv-9)"));
        assertFalse(out.text().contains("installed from invitation"));

        // Results reach the invites code only while its receiver is registered.
        invites.registerReceiver();
        invites.show("Title", "Message");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, screen.intent.getAction());
        assertEquals("Message", screen.intent.getStringExtra("message"));
        // A cancelled result and the unknown code 7 report nothing; an OK result joins the
        // invitation ids with commas.
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_CANCELED, null);
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, 7, null);
        assertFalse(out.text().contains("onInviteSuccess"));
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "a", "b" }));
        assertTrue(out.text().contains("UnitySendMessage Invites.onInviteSuccess(a,b)"));
        // After unregistering, further results are ignored.
        invites.unregisterReceiver();
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "c" }));
        assertFalse(out.text().contains("onInviteSuccess(c)"));
    }
}
