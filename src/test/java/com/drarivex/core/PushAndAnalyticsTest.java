package com.drarivex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.standin.BackendStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Analytics and push, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {

	/**
	 * The registration id is appended to this path, so a post's full path is GCM_PATH followed by
	 * the id.
	 */
	private static final String GCM_PATH = "/api/2/gcm/register/voice2016/";

	private static BackendStandIn sStandIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		sStandIn = AppTestSupport.startStandIn();
	}

	@AfterClass
	public static void stopStandIn() {
		sStandIn.stop();
	}

	@Before
	public void clearRequests() {
		sStandIn.clearRequests();
	}

	@Test
	public void screenViewIsPostedToRumWithCleanedLabels() throws Exception {
		AppTestSupport.startToMain();
		// The RUM request is sent in the background, so it is polled for; rumEvent reads each
		// recorded batch's first event.
		AppTestSupport.waitFor("the splash view on the RUM ingest", () -> rumEvent("thevoice2016.splash.page") != null);

		JSONObject event = rumEvent("thevoice2016.splash.page");
		assertEquals("thevoice2016", event.getString("p"));
		assertEquals("VIEW", event.getString("id"));
		assertEquals("splash", event.getJSONObject("l").getString("thevoiceuk_event"));
		assertEquals("application/json", sStandIn.getRequests("/rum/").get(0).header("Content-type"));
	}

	@Test
	public void registrationIdIsPostedOnceAndAgainAfterTheInterval() throws Exception {
		AppTestSupport.startToMain();
		SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
		// Waits for both a stored registration id and an OAuth consumer before any launch that
		// should post the id.
		AppTestSupport.waitFor("the GCM registration", () -> !gcm.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty()
				&& OAuthController.getInstance().Consumer() != null);
		String regId = gcm.getString(MainActivity.PROPERTY_REG_ID, "");
		// The first launch has not posted the id.
		assertTrue(sStandIn.getRequests(GCM_PATH).isEmpty());

		// A second launch posts the stored id and records it as the last registered one.
		Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitFor("the stored registration", () -> regId.equals(gcm.getString(MainActivity.PROPERTY_LAST_REG, "")));
		List<BackendStandIn.Request> posts = sStandIn.getRequests(GCM_PATH);
		assertEquals(1, posts.size());
		assertEquals("POST", posts.get(0).method);
		assertEquals(GCM_PATH + regId, posts.get(0).path);
		assertTrue(posts.get(0).header("Authorization").contains("oauth_token=\"access-token\""));

		sStandIn.clearRequests();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The third launch's /cms/ requests show it has run; with the last post still inside the
		// interval, no new GCM post follows.
		AppTestSupport.waitFor("the next launch's requests", () -> !sStandIn.getRequests("/cms/").isEmpty());
		assertTrue(sStandIn.getRequests(GCM_PATH).isEmpty());

		long interval = com.drarivex.core.engine.Config.getInstance().getConfigJson().gcmRegistrationInterval * 1000L;
		// Backdates the last post to a second past the interval: with an interval of 3600 s it
		// becomes now − 3,601,000 ms.
		gcm.edit().putLong(MainActivity.PROPERTY_LAST_TIME, System.currentTimeMillis() - interval - 1000).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Requests were cleared before the third launch, so exactly one post means this fourth
		// launch posted again.
		AppTestSupport.waitFor("the post after the interval", () -> sStandIn.getRequests(GCM_PATH).size() == 1);
	}

	@Test
	public void gcmMessageShowsNotificationOpeningMain() throws Exception {
		Application app = AppTestSupport.freshProcess();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// Imitates a GCM delivery: the RECEIVE action, the app's package as category and target,
		// and the text in the "default" extra.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName())
				.setPackage(app.getPackageName())
				.putExtra("default", "The live show starts now");
		app.sendBroadcast(message);
		// Idling the main looper lets the broadcast reach its receiver and the notification be
		// posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("The live show starts now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's content intent is read back to check that it opens MainActivity.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	/** The first event posted to the RUM ingest with the given counter name, or null. */
	private static JSONObject rumEvent(String counterName) {
		for (BackendStandIn.Request r : sStandIn.getRequests("/rum/")) {
			try {
				// Only the first event of each batch is checked; a body that is not JSON with an
				// events array falls to the catch and is skipped.
				JSONObject event = new JSONObject(r.body).getJSONArray("events").getJSONObject(0);
				if (counterName.equals(event.getJSONObject("data").optString("cn"))) {
					return event;
				}
			} catch (Exception e) {
				// not an event batch
			}
		}
		return null;
	}
}
