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

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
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
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private UnityPlayerActivity activity;
    private ASocialPlatformEnvironment unity;
    private UnityMessages out;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        unity = () -> UnityPlayer.currentActivity;
        Session.setActiveSession(null);
        // the SDK caches tokens through the first application it saw; this test's own is used instead
        java.lang.reflect.Field staticContext = Session.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        staticContext.set(null, null);
        ASocial.mSavedInstanceState = null;
        ReferrerReceiver.invitationId = null;
        out = new UnityMessages();
    }

    @After
    public void tearDown() {
        out.close();
        UnityPlayer.currentActivity = null;
        new File(Environment.getExternalStorageDirectory(), ".gludebug").delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FacebookImpl facebook() {
        FacebookImpl facebook = new FacebookImpl();
        facebook.setPlatformEnvironmentAndCallbacks(unity, UnityHostExample.printingFacebookCallbacks());
        facebook.init();
        idle();
        return facebook;
    }

    private FacebookImpl facebookWithStoredToken() {
        activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putString("access_token", "old-token").commit();
        return facebook();
    }

    private String nextScreen() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void initDebugFlagComesFromTheCallerOrTheGludebugFile() throws Exception {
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
        String connected = "GoogleApiClient connected to [Games.API]";
        ASocial.onStop();
        ASocial.onStart();
        ASocial.onResume();
        idle();
        assertEquals(1, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onStop();
        ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, out.text().split(java.util.regex.Pattern.quote(connected), -1).length - 1);
        ASocial.onStop();

        List<Integer> facebookResults = new ArrayList<>();
        FacebookGlu.sFacebook = new FacebookImpl() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                facebookResults.add(requestCode);
            }
        };
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_OK, null);
        ASocial.onActivityResult(12345, Activity.RESULT_OK, null);
        assertEquals(List.of(32665, 64206), facebookResults);
    }

    @Test
    public void storedTokenIsMigratedIntoAnOpenedSession() {
        FacebookImpl facebook = facebookWithStoredToken();
        assertTrue(out.text().contains("Facebook.onFacebookLoginComplete[OPENED]"));
        assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
        assertEquals("old-token", facebook.getAccessToken());
        assertEquals("123456789012345", facebook.getAppID());
        assertNull(activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).getString("access_token", null));

        facebook.logout();
        idle();
        assertTrue(out.text().contains("Facebook.onFacebookLoginComplete[CLOSED]"));
        assertNull(facebook.getAccessToken());
        assertEquals("", facebook.getAppID());
        facebook.login();
        assertEquals("com.facebook.LoginActivity", nextScreen());
    }

    @Test
    public void withoutATokenLoginStartsTheLoginScreen() {
        FacebookImpl facebook = facebook();
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
        assertNull(nextScreen());
        facebook.login();
        assertEquals("com.facebook.LoginActivity", nextScreen());
        facebook.onResume();
        facebook.onPause();
        facebook.onDestroy();
    }

    @Test
    public void permissionsArePeekedAndAskedFor() {
        FacebookImpl facebook = facebookWithStoredToken();
        assertFalse(facebook.hasPermission("user_likes"));
        facebook.requestPermission("user_likes");
        assertEquals("com.facebook.LoginActivity", nextScreen());
    }

    @Test
    public void postWaitsForPublishPermissionAcrossASavedStateRoundTrip() {
        facebookWithStoredToken();
        // the game's next start keeps the opened session and takes the lifecycle helper's path
        FacebookImpl facebook = facebook();
        Bundle post = new Bundle();
        post.putString("name", "Cup");
        facebook.post(post, false);
        assertEquals("com.facebook.LoginActivity", nextScreen());
        Bundle state = new Bundle();
        ASocial.onSaveInstanceState(state);
        assertTrue(state.getBoolean("pendingPublishReauthorization"));
        assertTrue(ASocial.mSavedInstanceState == state);
        FacebookImpl restarted = facebook();
        Bundle again = new Bundle();
        ASocial.onSaveInstanceState(again);
        assertTrue(again.getBoolean("pendingPublishReauthorization"));
        assertTrue(FacebookGlu.sFacebook == restarted);
    }

    @Test
    public void dialogsShowForPostsWithDialogAndForRequests() {
        FacebookImpl facebook = facebookWithStoredToken();
        Bundle post = new Bundle();
        post.putString("link", "nordanixfootball://cup");
        facebook.post(post, true);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
        ShadowDialog.reset();
        facebook.request(new Bundle());
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
        facebook.logAppActivate(facebook.getAppID());
        facebook.logAppDeactivate(facebook.getAppID());
    }

    @Test
    public void userInfoSuccessIsKeptAndFailureReported() throws Exception {
        FacebookImpl facebook = facebook();
        GraphUser user = GraphObject.Factory.create(new JSONObject().put("id", "42").put("name", "Ada").put("username", "ada"), GraphUser.class);
        Constructor<Response> ok = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class, String.class, GraphObject.class, boolean.class);
        ok.setAccessible(true);
        facebook.onUserInfoRequestComplete(user, ok.newInstance(null, null, "{}", user, false));
        assertEquals("Ada", facebook.getUserInfo("name"));
        assertTrue(out.text().contains("Facebook.onUserInfoRetrievalSuccess()"));

        facebook.retrieveUserInfo();
        UnityHostExample.await(() -> out.text().contains("onUserInfoRetrievalFailed"));
        assertTrue(out.text().contains("Facebook.onUserInfoRetrievalFailed[{Response:"));
        assertEquals("Ada", facebook.getUserInfo("name"));
    }

    @Test
    public void appInvitesReportReceivedAndSentInvitations() {
        UnityAppInvites invites = new UnityAppInvites(unity, new AppInvites(unity, new UnityAppInvitesCallbacks("Invites")));
        new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertFalse(ReferrerReceiver.hasReferral);
        new ReferrerReceiver().onReceive(activity, new Intent().putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "inv-9"));
        invites.init();
        assertFalse(out.text().contains("onInviteReceived"));
        idle();
        assertTrue(out.text().contains("UnitySendMessage Invites.onInviteReceived(inv-9)"));
        assertFalse(out.text().contains("installed from invitation"));

        invites.registerReceiver();
        invites.show("Title", "Message");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, screen.intent.getAction());
        assertEquals("Message", screen.intent.getStringExtra("message"));
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_CANCELED, null);
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, 7, null);
        assertFalse(out.text().contains("onInviteSuccess"));
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "a", "b" }));
        assertTrue(out.text().contains("UnitySendMessage Invites.onInviteSuccess(a,b)"));
        invites.unregisterReceiver();
        UnityHostExample.rebroadcastActivityResult(activity, screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "c" }));
        assertFalse(out.text().contains("onInviteSuccess(c)"));
    }
}
