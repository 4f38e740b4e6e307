package com.drarivex.core.ui.fragments;

import static com.drarivex.core.ui.fragments.StandInRun.received;
import static com.drarivex.core.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.adapters.NavigationListAdapter;
import com.drarivex.core.ui.adapters.NavigationListAdapter.NavbarButtonType;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;
import com.drarivex.shared.ui.fragments.TwitterLoginFragment;
import com.drarivex.standin.BackendStandIn;
import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Connecting Facebook and Twitter from the drawer, against the backend stand-in
 * (link endpoints) and the Twitter API stand-in (token steps).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInRun.start();
	}

	@AfterClass
	public static void stopStandIn() {
		StandInRun.stop();
	}

	/** MainActivity once the app's anonymous server sign-in has its access token. */
	private static MainActivity startSignedInToServer() throws Exception {
		// NO_TAB leaves the drawer reachable without tapping a bottom tab first.
		MainActivity main = StandInRun.startMain(StandInRun.NO_TAB);
		// The social link calls need the server's access token, so the test clicks only after this
		// sign-in has finished.
		waitFor("the anonymous server sign-in", () -> DrarivexOAuth.getInstance().getAccessToken() != null);
		return main;
	}

	/**
	 * Scans the adapter's entries in order and returns the first row of that type, or -1 when
	 * there is none; waitFor polls it until a log-out row appears.
	 */
	private static int drawerRow(MainActivity main, NavbarButtonType type) {
		ListView drawer = (ListView) main.findViewById(R.id.option_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((NavigationListAdapter.NavbarButtonEntry) drawer.getAdapter().getItem(i)).type == type) {
				return i;
			}
		}
		return -1;
	}

	private static void clickDrawerRow(MainActivity main, NavbarButtonType type) {
		int position = drawerRow(main, type);
		// Fails with the missing type named, instead of passing -1 on to clickRow.
		assertTrue("drawer has no " + type, position >= 0);
		AppTestSupport.clickRow((ListView) main.findViewById(R.id.option_list), position);
	}

	@Test
	public void connectingTwitterCompletesTheTokenStepsAndFlipsTheDrawerEntry() throws Exception {
		MainActivity main = startSignedInToServer();
		clickDrawerRow(main, NavbarButtonType.LOGIN_TWITTER);

		// Peeking leaves the intent queued, so getNextStartedActivityForResult on the next line
		// still returns it.
		waitFor("the Twitter sign-in page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("http://127.0.0.1:18080/twitter/oauth/authenticate?oauth_token=twitter-request-token",
				started.intent.getStringExtra("extra_url"));

		// Robolectric does not launch activities that were started for a result, so the sign-in
		// screen is built by hand from the captured intent.
		TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
		WebView page = ((TwitterLoginFragment) login.getSupportFragmentManager().getFragments().get(0)).getWebView();
		assertEquals(started.intent.getStringExtra("extra_url"), shadowOf(page).getLastLoadedUrl());
		// the user authorises the app: Twitter's page sends the browser to the callback
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"http://127.0.0.1:18080/twitter/callback?oauth_token=twitter-request-token&oauth_verifier=twitter-verifier");
		// The WebViewClient caught the callback URL, so the screen finishes with RESULT_OK and a
		// result intent instead of loading the page.
		assertTrue(login.isFinishing());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Hands the result to MainActivity as Android would; this is what lets the app run the
		// remaining token steps.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		waitFor("the drawer's Twitter log-out entry", () -> drawerRow(main, NavbarButtonType.LOGOUT_TWITTER) >= 0);

		BackendStandIn.Request accessToken = received("/twitter/oauth/access_token").get(0);
		// The verifier may travel in the form body or in the OAuth Authorization header, so both
		// are joined and searched together.
		assertTrue(accessToken.body + accessToken.header("Authorization"), (accessToken.body + accessToken.header("Authorization")).contains("twitter-verifier"));
		// The server's link call must carry the access token that the token step returned.
		assertTrue(received("/api/2/oauth/voice2016/twitter").get(0).body.contains("twitter-token=1004-twitter-access-token"));
		assertEquals("viewer", TweetStore.getInstance().getAccount().getScreenName());
	}

	@Test
	public void connectingFacebookWithASessionTokenReachesTheLinkEndpointAndStoresTheUser() throws Exception {
		// Facebook's sign-in service is not rebuilt: the run begins with a session holding a token
		Session session = new Session(AppContextProvider.getContext());
		// Opening the session with an existing token takes the place of Facebook's sign-in screen;
		// the null arguments leave permissions and expiry unset.
		session.open(AccessToken.createFromExistingAccessToken("fb-session-token", null, null, null, null), null);
		// The drawer's Facebook entry picks up this active, open session.
		Session.setActiveSession(session);

		MainActivity main = startSignedInToServer();
		clickDrawerRow(main, NavbarButtonType.LOGIN_FACEBOOK);

		waitFor("the drawer's Facebook log-out entry", () -> drawerRow(main, NavbarButtonType.LOGOUT_FACEBOOK) >= 0);
		// The session token is sent as the last part of the link path, with POST.
		assertEquals("POST", received("/api/2/oauth/voice2016/facebook/fb-session-token").get(0).method);
		// The user id comes from the link endpoint's answer.
		assertEquals("fb-user-77", GameUtils.getDrarivexUserId());
	}

	@Test
	public void aRefusedServerTokenStepAfterFacebookSignInShowsTheLoginFailedError() throws Exception {
		Session session = new Session(AppContextProvider.getContext());
		session.open(AccessToken.createFromExistingAccessToken("fb-session-token", null, null, null, null), null);
		Session.setActiveSession(session);

		// the server's first token step refuses every sign-in, the app's anonymous one at start too
		StandInRun.answer("/api/1.0/oauth/request_token/", "api/1.0/oauth/request_token-rejected.txt");
		try {
			// This is startMain rather than startSignedInToServer, because the anonymous sign-in
			// is refused too, and waiting for its token would time out.
			MainActivity main = StandInRun.startMain(StandInRun.NO_TAB);
			clickDrawerRow(main, NavbarButtonType.LOGIN_FACEBOOK);

			String loginFailed = main.getString(R.string.social_network_login_failed);
			// String.valueOf turns a missing message into "null", which never matches, so the wait
			// keeps polling instead of throwing.
			waitFor("a dialog saying " + loginFailed, () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& loginFailed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// After the failure, the drawer still offers Facebook log-in.
			assertTrue(drawerRow(main, NavbarButtonType.LOGIN_FACEBOOK) >= 0);
		} finally {
			// The server is shared by the whole class, so the normal answer is restored even if
			// the test fails; otherwise later tests would inherit the refusal.
			StandInRun.answer("/api/1.0/oauth/request_token/", null);
		}
	}
}
