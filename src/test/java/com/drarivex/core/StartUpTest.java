/*
 * Drives the app's start-up under Robolectric against one local backend (BackendStandIn) shared by
 * the whole class: it is started before the first test, its request log is cleared before each
 * test, and it is stopped after the last. Each test starts the app through AppTestSupport, either
 * as a fresh process, through the launcher activity, or straight to MainActivity. It waits for the
 * asynchronous loads it depends on, then checks the config, sign-in state, stored preferences and
 * files, tabs, drawer, and the requests the backend logged. Tests that change what the backend
 * answers, or which backend runs, put it back in finally blocks so later tests get the usual
 * answers.
 */
package com.drarivex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.TheVoice2016;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.ServerSettingsActivity;
import com.drarivex.core.ui.activities.WebviewActivity;
import com.drarivex.core.ui.adapters.NavigationListAdapter;
import com.drarivex.core.ui.fragments.LatestFragment;
import com.drarivex.core.ui.fragments.SocialFragment;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.ui.HomeCoachFragment;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.standin.BackendStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up and the main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * Static so that one backend serves every test in the class.
	 * backendDownKeepsBundledConfigAndStillOpensMain stops it and assigns a new instance, so the
	 * field does not always hold the first one.
	 */
	private static BackendStandIn sStandIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		sStandIn = AppTestSupport.startStandIn();
	}

	@AfterClass
	public static void stopStandIn() {
		// Stops whatever instance the field holds at the end, including one restarted by the
		// backend-down test.
		sStandIn.stop();
	}

	@Before
	public void clearRequests() {
		// Clearing before each test means checks such as get(0) or isEmpty() on a path only see
		// requests made by the current test.
		sStandIn.clearRequests();
	}

	@Test
	public void firstLaunchAfterMajorVersionChangeClearsCacheAndConfigOnce() throws Exception {
		// The first fresh process is only used to reach resources and preference files, so the
		// test can plant the state an older major version would leave before the next start.
		Application app = AppTestSupport.freshProcess();
		int major = app.getResources().getInteger(R.integer.MAJOR_VERSION);
		SharedPreferences history = app.getSharedPreferences(TheVoice2016.UPGRADE_HISTORY, Context.MODE_PRIVATE);
		SharedPreferences config = app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		// Three kinds of file are planted. The one under cache/http must survive the upgrade, the
		// images cache directory must be removed as a whole, and the saved social config in the
		// files directory must be removed.
		File kept = new File(app.getCacheDir(), "http/cached-response");
		File images = new File(app.getCacheDir(), "images/a.jpg");
		File social = new File(app.getFilesDir(), "socialConfig.dat");

		// Storing MAJOR_VERSION minus one makes the next start look like the first launch after a
		// major upgrade.
		history.edit().putInt(TheVoice2016.MAJOR_VERSION_CODE, major - 1).commit();
		config.edit().putString("navMenuTerms", "from the old version").commit();
		write(kept, images, social);

		// This second process runs the upgrade check against the planted older version.
		AppTestSupport.freshProcess();

		// After clearing, the stored code equals the current major, so the next start no longer
		// sees a version change.
		assertEquals(major, history.getInt(TheVoice2016.MAJOR_VERSION_CODE, -1));
		assertTrue(kept.exists());
		// Checks the parent directory rather than the file, so the images folder itself has to be
		// gone.
		assertFalse(images.getParentFile().exists());
		assertFalse(social.exists());
		assertFalse(config.contains("navMenuTerms"));

		// The same state is planted again under the current version; the third start must leave it
		// alone, which shows the clearing happens once per major change.
		config.edit().putString("navMenuTerms", "this version").commit();
		write(images, social);

		AppTestSupport.freshProcess();

		assertTrue(images.exists());
		assertTrue(social.exists());
		assertEquals("this version", config.getString("navMenuTerms", null));
	}

	@Test
	public void splashLoadsServedConfigAndOpensMain() throws Exception {
		AppTestSupport.freshProcess();
		// Before the launcher runs, Config holds the bundled value; the served config later
		// replaces it with "Terms of Use".
		assertEquals("Terms & Conditions", Config.getInstance().getConfigJson().navMenuTerms);

		Activity splash = AppTestSupport.launchLauncher().get();
		// Both loads are asynchronous, so the test waits until the remote config reports its
		// initial load and the social config has been requested.
		AppTestSupport.waitFor("the remote and social config", () -> Config.getInstance().initialLoaded()
				&& !sStandIn.getRequests("/socialconfig.json").isEmpty());
		assertEquals("Terms of Use", Config.getInstance().getConfigJson().navMenuTerms);
		assertEquals("Saturday 7:30pm", Config.getInstance().getConfigJson().defaultNextShow);
		// The social config can be parsed after its request is logged, so its content is awaited
		// separately.
		AppTestSupport.waitFor("the social config", () ->
				Arrays.asList(SocialConfig.getInstance().getSocialConfigJson().filterTerms).contains("theshow"));

		AppTestSupport.advance(2000);
		// follow picks up the MainActivity the splash started, after the clock has been moved on
		// 2000 ms.
		MainActivity main = AppTestSupport.follow(splash, MainActivity.class).get();
		assertTrue(splash.isFinishing());
		// The drawer shows the served title, so the main screen reads the config that was loaded
		// during the splash.
		assertTrue(drawerTitles(main).contains("Terms of Use"));
	}

	@Test
	public void restartKeepsTheSavedServedSocialConfigWhenItsRequestFails() throws Exception {
		// A first start with the usual answer fetches the served social config and saves it.
		AppTestSupport.startToMain();
		AppTestSupport.waitFor("the served social config", () ->
				Arrays.asList(SocialConfig.getInstance().getSocialConfigJson().filterTerms).contains("theshow"));

		// the next start gets no social config from the server: its answer does not parse
		sStandIn.setAnswer("/socialconfig.json", "vast/no-ad.xml");
		try {
			// The next process gets an unparseable answer for the social config, so the list
			// asserted below can only come from what the earlier start saved.
			AppTestSupport.freshProcess();
			Activity splash = AppTestSupport.launchLauncher().get();
			AppTestSupport.waitFor("the social config request", () -> !sStandIn.getRequests("/socialconfig.json").isEmpty());
			AppTestSupport.advance(2000);
			AppTestSupport.follow(splash, MainActivity.class).get();

			assertEquals(Arrays.asList("showtime", "theshow"),
					Arrays.asList(SocialConfig.getInstance().getSocialConfigJson().filterTerms));
		} finally {
			// Passing null resets the answer for this path, so later tests receive the usual
			// social config.
			sStandIn.setAnswer("/socialconfig.json", null);
		}
	}

	@Test
	public void anonymousSignInGivesTheControllerAConsumer() throws Exception {
		AppTestSupport.startToMain();
		// Sign-in runs asynchronously; Consumer() stays null until it completes.
		AppTestSupport.waitFor("the access token", () -> OAuthController.getInstance().Consumer() != null);

		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		assertEquals("access-token", consumer.getToken());
		assertEquals("access-token", GameUtils.getStringPref(DrarivexOAuth.DRARIVEX_ACCESS_TOKEN, null));
		assertEquals("anon-user-1", GameUtils.getDrarivexUserId());

		// The three requests follow the OAuth steps in order. The request-token call is signed
		// with the consumer key, the anonymous call carries the request token, and the
		// access-token call POSTs the verifier. Each get(0) is the first such request this test
		// caused.
		BackendStandIn.Request step1 = sStandIn.getRequests("/api/1.0/oauth/request_token/").get(0);
		assertTrue(step1.header("Authorization").contains("oauth_consumer_key=\"CONSUMER_KEY\""));
		BackendStandIn.Request step2 = sStandIn.getRequests("/api/2/oauth/voice2016/anon/").get(0);
		assertTrue(step2.header("Authorization").contains("oauth_token=\"request-token\""));
		BackendStandIn.Request step3 = sStandIn.getRequests("/api/1.0/oauth/access_token/").get(0);
		assertEquals("POST", step3.method);
		assertTrue(step3.body.contains("oauth_verifier=anon-verifier"));
	}

	@Test
	public void mainShowsFourTabsWithHomeCoachFirstAndEachTapSwitchesTheContent() throws Exception {
		MainActivity main = AppTestSupport.startToMain();

		assertTrue(main.findViewById(R.id.ic_tab_homecoach).isSelected());
		assertTrue(content(main) instanceof HomeCoachFragment);

		// The taps begin on a tab other than the selected one and end back on home coach, so every
		// tap changes the content. shown[i] is the fragment expected after tapping tabs[i].
		int[] tabs = {R.id.ic_tab_yourteam, R.id.ic_tab_latest, R.id.ic_tab_social, R.id.ic_tab_homecoach};
		Class<?>[] shown = {GameCardsFragment.class, LatestFragment.class, SocialFragment.class, HomeCoachFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			AppTestSupport.tap(main, main.findViewById(tabs[i]));
			assertTrue(shown[i].isInstance(content(main)));
			// After each tap only the tapped tab is selected; for example, after the second tap
			// only ic_tab_latest reports selected.
			for (int tab : tabs) {
				assertEquals(tab == tabs[i], main.findViewById(tab).isSelected());
			}
		}
	}

	@Test
	public void drawerShowsConfiguredEntriesAndTermsOpensTheTermsPage() throws Exception {
		MainActivity main = AppTestSupport.startToMain();

		assertEquals(Arrays.asList("Terms of Use", "Help & FAQ", "Log in to Facebook", "Log in to Twitter",
				"Voting help", "Vote"), drawerTitles(main));

		ListView list = main.findViewById(R.id.option_list);
		// The row view comes from the adapter's getView for position 0, which performs a tap on
		// "Terms of Use" without needing the list laid out.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WebviewActivity web = AppTestSupport.follow(main, WebviewActivity.class).get();

		String terms = Config.getInstance().getConfigJson().termsLink;
		assertEquals("http://127.0.0.1:18080/pages/terms.html", terms);
		assertEquals(terms, web.getIntent().getStringExtra(WebviewActivity.EXTRA_URL));
		// The WebView shadow's last loaded URL shows the page was actually loaded, not just passed
		// as an extra.
		assertEquals(terms, shadowOf(findWebView(web)).getLastLoadedUrl());
	}

	@Test
	public void drawnXOnTheTermsPageOpensServerSettingsAndAStraightSwipeDoesNot() throws Exception {
		MainActivity main = AppTestSupport.startToMain();
		ListView list = main.findViewById(R.id.option_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WebviewActivity web = AppTestSupport.follow(main, WebviewActivity.class).get();
		AppTestSupport.swipeThenXOpensServerSettings(web, web.findViewById(R.id.webviewFragment));
	}

	@Test
	public void debugHostnameTakesTheNextSignedRequestOnlyWhenDebugIsOn() throws Exception {
		// A second backend on port 18081 serves stubs/data; its log only records requests sent to
		// the debug host.
		BackendStandIn debugHost = BackendStandIn.start(18081, new File("stubs/data").getAbsoluteFile());
		try {
			AppTestSupport.startToMain();
			AppTestSupport.waitFor("the first sign-in", () -> OAuthController.getInstance().Consumer() != null);
			// Cleared after the first sign-in, so the waits below only see the re-authentications.
			sStandIn.clearRequests();

			// With debug off, the hostname is saved but not used: the re-sign-in goes to the usual
			// backend and the debug host logs nothing.
			saveDebugSettings(false, "localhost:18081");
			OAuthController.getInstance().reauthenticateToDrarivex();
			AppTestSupport.waitFor("the sign-in on the configured host",
					() -> !sStandIn.getRequests("/api/1.0/oauth/access_token/").isEmpty());
			assertTrue(debugHost.getRequests().isEmpty());

			// With debug on, the next signed request goes to 18081 and carries an OAuth
			// Authorization header.
			saveDebugSettings(true, "localhost:18081");
			OAuthController.getInstance().reauthenticateToDrarivex();
			AppTestSupport.waitFor("the signed request on the debug host",
					() -> !debugHost.getRequests("/api/1.0/oauth/request_token/").isEmpty());
			assertTrue(debugHost.getRequests("/api/1.0/oauth/request_token/").get(0)
					.header("Authorization").startsWith("OAuth "));
			SharedPreferences saved = RuntimeEnvironment.getApplication()
					.getSharedPreferences("DEBUG_SETTINGS", Context.MODE_PRIVATE);
			assertEquals("localhost:18081", saved.getString("DEBUG_PARAM_HOSTNAME", null));
		} finally {
			debugHost.stop();
		}
	}

	@Test
	public void backendDownKeepsBundledConfigAndStillOpensMain() throws Exception {
		// The shared backend is stopped to free its port. A new one on DEFAULT_PORT, serving an
		// empty temporary directory, receives requests but has no data to answer them with.
		sStandIn.stop();
		BackendStandIn down = BackendStandIn.start(BackendStandIn.DEFAULT_PORT, Files.createTempDirectory("down").toFile());
		try {
			AppTestSupport.freshProcess();
			Activity splash = AppTestSupport.launchLauncher().get();
			AppTestSupport.waitFor("the config request", () -> !down.getRequests("/config.json").isEmpty());
			AppTestSupport.advance(2000);
			MainActivity main = AppTestSupport.follow(splash, MainActivity.class).get();
			// The sign-in request reaches this backend and fails; the extra 100 ms lets the
			// failure be handled before the checks.
			AppTestSupport.waitFor("the refused sign-in", () -> !down.getRequests("/api/1.0/oauth/request_token/").isEmpty());
			AppTestSupport.advance(100);

			// With no config loaded, the bundled drawer title stays, and neither the controller
			// nor the preferences hold an access token.
			assertFalse(Config.getInstance().initialLoaded());
			assertEquals("Terms & Conditions", drawerTitles(main).get(0));
			assertNull(OAuthController.getInstance().Consumer());
			assertNull(GameUtils.getStringPref(DrarivexOAuth.DRARIVEX_ACCESS_TOKEN, null));
		} finally {
			down.stop();
			// The shared backend is restarted and the field reassigned, so @AfterClass and later
			// tests use a running instance.
			sStandIn = AppTestSupport.startStandIn();
		}
	}

	/** Opens the debug settings screen, sets "use debug" and the hostname, and saves. */
	private static void saveDebugSettings(boolean useDebug, String hostname) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are set.
		ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
		((ToggleButton) settings.findViewById(R.id.settings_use_debug)).setChecked(useDebug);
		((EditText) settings.findViewById(R.id.settings_hostname)).setText(hostname);
		settings.findViewById(R.id.settings_save).performClick();
		// A finishing screen shows that saving went through.
		assertTrue(settings.isFinishing());
	}

	/**
	 * Titles are read from the adapter's entries rather than from views, so rows that are not laid
	 * out still count.
	 */
	private static List<String> drawerTitles(MainActivity main) {
		ListView list = main.findViewById(R.id.option_list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((NavigationListAdapter.NavbarButtonEntry) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	private static Object content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static WebView findWebView(Activity activity) {
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first search in child order that returns the first WebView it meets, or null if the
	 * tree has none.
	 */
	private static WebView find(android.view.View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = find(g.getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	private static void write(File... files) throws Exception {
		for (File f : files) {
			// mkdirs creates missing parent directories, and each file gets a single byte, enough
			// for exists() checks.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] {1});
		}
	}
}
