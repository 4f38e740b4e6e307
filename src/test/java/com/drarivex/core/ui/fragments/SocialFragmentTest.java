/*
 * Runs the SOCIAL tab against a copy of the stub data. Each test starts MainActivity on that tab,
 * optionally after writing stored Twitter tokens to preferences, then checks the rows the feed
 * shows and the requests the server recorded. Tweet actions go through SocialItemDetailActivity,
 * and each action's outcome is read from the text of the latest popup window. The data copy lets a
 * test delete a served file to force a refusal, as long as it writes the file back in a finally
 * block. Polling behaviour is checked by moving the looper clock and waiting until the proxy has
 * answered.
 */
package com.drarivex.core.ui.fragments;

import static com.drarivex.core.AppTestSupport.clickRow;
import static com.drarivex.core.ui.fragments.StandInRun.received;
import static com.drarivex.core.ui.fragments.StandInRun.rowTexts;
import static com.drarivex.core.ui.fragments.StandInRun.string;
import static com.drarivex.core.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SocialItemDetailActivity;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.standin.BackendStandIn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.Status;

/**
 * The SOCIAL tab against the tweet proxy and the Twitter API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialFragmentTest {

	/**
	 * OFFICIAL and COACH are the texts of the two proxy tweets that survive filtering, in the
	 * order the feed shows them.
	 */
	private static final String OFFICIAL = "Backstage with the coaches before tonight's show";
	private static final String COACH = "Who is your favourite on #TheShow tonight?";

	/**
	 * This is the temporary data directory the server serves; changes here stay out of stubs/data.
	 */
	private static Path sData;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// A copy is used because one test deletes the served timeline file.
		sData = StandInRun.startOnCopy();
	}

	@AfterClass
	public static void stopStandIn() {
		StandInRun.stop();
	}

	/** Twitter tokens that an earlier run stored; the app's Twitter account reads them at start. */
	private static void storedTwitterTokens() {
		// commit() writes synchronously, so the tokens are stored before MainActivity's Twitter
		// account reads them.
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(StandInRun.string(R.string.prefs_file), Context.MODE_PRIVATE);
		prefs.edit().putString("twitter_access_token", "1004-twitter-access-token")
				.putString("twitter_access_token_secret", "twitter-access-secret")
				.putString("screenname", "viewer").commit();
	}

	/** MainActivity on the SOCIAL tab, signed in to Twitter with the stored tokens. */
	private static MainActivity startSignedIn() throws Exception {
		storedTwitterTokens();
		MainActivity main = StandInRun.startMain(StandInRun.SOCIAL_TAB);
		// Id 1004 means the account has loaded the stored token pair, so Twitter actions will be
		// signed.
		waitFor("the Twitter user id", () -> TweetStore.getInstance().getAccount().getUserId() == 1004);
		return main;
	}

	private static List<String> tweets(ListView list) {
		return rowTexts(list, R.id.status);
	}

	/**
	 * Only Status items count. A missing id throws instead of returning -1, so the test never
	 * clicks a wrong row.
	 */
	private static int positionOf(ListView list, long statusId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Status && ((Status) item).getId() == statusId) {
				return i;
			}
		}
		throw new AssertionError("no tweet " + statusId);
	}

	/**
	 * Returns null when no popup has been shown yet; the waits call equals on the expected string,
	 * which handles that null.
	 */
	private static String popupText() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup == null ? null : ((TextView) popup.getContentView().findViewById(R.id.social_popup_text)).getText().toString();
	}

	@Test
	public void feedFillsFromTheTweetProxyAndKeepsFilteredTweetsOut() throws Exception {
		// Signed out, the tab shows only the proxy timeline.
		MainActivity main = StandInRun.startMain(StandInRun.SOCIAL_TAB);
		ListView list = (ListView) main.findViewById(R.id.listview);

		// 9002 is from a filtered account without a filter term, 9001 from an account not followed
		waitFor("the proxy tweets", () -> tweets(list).equals(Arrays.asList(OFFICIAL, COACH)));
		BackendStandIn.Request proxy = received("/twitproxy/timeline/").get(0);
		// The proxy is called with the app's own User-Agent.
		assertEquals("TheVoice2016/Android", proxy.header("User-Agent"));
	}

	@Test
	public void tweetDetailActionsAndTheirUndoingGoThroughTheTwitterApi() throws Exception {
		MainActivity main = startSignedIn();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// both timelines in, so that no later one moves the row
		waitFor("the coach's and the user's tweets", () -> tweets(list).containsAll(Arrays.asList(COACH, "Watching #TheShow with friends")));

		// 9003 is the coach's tweet, whose text is COACH.
		clickRow(list, positionOf(list, 9003));
		SocialItemDetailActivity detail = AppTestSupport.follow(main, SocialItemDetailActivity.class).get();
		assertEquals(COACH, ((TextView) detail.findViewById(R.id.status)).getText().toString());
		ToggleButton retweet = detail.findViewById(R.id.retweet);

		AppTestSupport.tap(detail, retweet);
		waitFor("the retweet popup", () -> string(R.string.social_retweet_success).equals(popupText()));
		assertEquals(1, received("/twitter/1.1/statuses/retweet/9003.json").size());
		// A retweet gets a new id of its own, and undoing the retweet has to destroy that id, not
		// 9003.
		long own = TweetStore.getInstance().getUserRetweet(9003);
		assertNotEquals(9003, own);
		AppTestSupport.tap(detail, retweet);
		waitFor("the undone retweet popup", () -> string(R.string.social_remove_retweet_success).equals(popupText()));
		assertEquals(1, received("/twitter/1.1/statuses/destroy/" + own + ".json").size());
		// After undoing, the toggle shows the tweet as not retweeted.
		assertFalse(retweet.isChecked());

		AppTestSupport.tap(detail, detail.findViewById(R.id.favourite));
		waitFor("the favourite popup", () -> string(R.string.social_favourite_success).equals(popupText()));
		BackendStandIn.Request favourite = received("/twitter/1.1/favorites/create.json").get(0);
		// The tweet id may be sent in the query or in the body, so both are searched.
		assertTrue(favourite.query + " " + favourite.body, (favourite.query + " " + favourite.body).contains("id=9003"));
		AppTestSupport.tap(detail, detail.findViewById(R.id.favourite));
		waitFor("the unfavourite popup", () -> string(R.string.social_unfavourite_success).equals(popupText()));

		AppTestSupport.tap(detail, detail.findViewById(R.id.follow_button));
		waitFor("the follow popup", () -> string(R.string.social_following_success).equals(popupText()));
		AppTestSupport.tap(detail, detail.findViewById(R.id.follow_button));
		waitFor("the unfollow popup", () -> string(R.string.social_unfollowing_success).equals(popupText()));

		// Twitter no longer holds the tweet, so it refuses the retweet
		Path timeline = sData.resolve("twitproxy/timeline.json");
		byte[] served = Files.readAllBytes(timeline);
		Files.delete(timeline);
		try {
			AppTestSupport.tap(detail, retweet);
			waitFor("the failed retweet popup", () -> string(R.string.social_retweet_failed).equals(popupText()));
		} finally {
			// The served bytes are written back even on failure, so later tests in the class still
			// get the timeline.
			Files.write(timeline, served);
		}
		// A refused retweet leaves the toggle unchecked.
		assertFalse(retweet.isChecked());
	}

	@Test
	public void afterHomeAndBackTheFeedKeepsPollingTheTweetProxy() throws Exception {
		// The controller is kept so the test can drive pause, stop, restart and resume itself.
		ActivityController<MainActivity> app = StandInRun.startMainController(StandInRun.SOCIAL_TAB);
		ListView list = (ListView) app.get().findViewById(R.id.listview);
		waitFor("the proxy tweets", () -> tweets(list).equals(Arrays.asList(OFFICIAL, COACH)));

		// Home, then back: the app loads its config again, and the social config restarts the tweet store
		int configs = received("/socialconfig.json").size();
		int fetchesBefore = received("/twitproxy/timeline/").size();
		// Pausing and stopping, then restarting and resuming, is how Android moves the activity on
		// Home and back.
		app.pause().stop();
		app.restart().resume();
		waitFor("the social config again", () -> received("/socialconfig.json").size() > configs);
		waitFor("the restarted store's fetch", () -> received("/twitproxy/timeline/").size() > fetchesBefore);

		// the proxy is still polled every social-twitter-poll-interval (60 s, as served); a poll
		// skips the fetch while the last one is unanswered, so each waits for the answer first
		for (int poll = 0; poll < 2; poll++) {
			// The task field is null only once no proxy fetch is in flight; a poll would skip
			// while it is set.
			waitFor("the last fetch answered", () -> ReflectionHelpers.getField(TweetStore.getInstance(), "mTwitProxyTimelineTask") == null);
			int fetches = received("/twitproxy/timeline/").size();
			// 61000 ms is one second past the 60 s interval, so one poll falls due.
			AppTestSupport.advance(61000);
			waitFor("a poll of the tweet proxy", () -> received("/twitproxy/timeline/").size() > fetches);
		}
	}

	@Test
	public void composingATweetPostsItsText() throws Exception {
		MainActivity main = startSignedIn();
		ListView list = (ListView) main.findViewById(R.id.listview);

		// The compose dialog is added through a fragment transaction, so the looper has to run
		// before it can be found by its tag.
		main.findViewById(R.id.layout_compose).performClick();
		StandInRun.idle();
		android.support.v4.app.DialogFragment compose = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("comment");
		EditText text = (EditText) compose.getView().findViewById(R.id.tweet);
		// The compose box starts prefilled with the hashtag.
		assertEquals("#TheShow", text.getText().toString());
		text.setText("Go team Cara! #TheShow");
		compose.getView().findViewById(R.id.send_tweet).performClick();

		waitFor("the status update", () -> received("/twitter/1.1/statuses/update.json").size() == 1);
		// The body is form-encoded, so it is decoded before the plain-text check.
		String body = URLDecoder.decode(received("/twitter/1.1/statuses/update.json").get(0).body, StandardCharsets.UTF_8.name());
		assertTrue(body, body.contains("status=Go team Cara! #TheShow"));
		// The posted tweet is added at the top of the list.
		waitFor("the posted tweet at the top of the feed", () -> "Go team Cara! #TheShow".equals(tweets(list).get(0)));
	}

	@Test
	public void tweetActionsTheAppRefusesNeverReachTwitter() throws Exception {
		MainActivity main = startSignedIn();
		ListView list = (ListView) main.findViewById(R.id.listview);
		waitFor("the user's own tweet", () -> tweets(list).contains("Watching #TheShow with friends"));

		// a message over 140 characters is refused before any request
		main.findViewById(R.id.layout_compose).performClick();
		StandInRun.idle();
		android.support.v4.app.DialogFragment compose = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("comment");
		// 141 characters is one over the 140 limit.
		char[] longText = new char[141];
		Arrays.fill(longText, 'a');
		((EditText) compose.getView().findViewById(R.id.tweet)).setText(new String(longText));
		compose.getView().findViewById(R.id.send_tweet).performClick();
		StandInRun.idle();
		assertEquals(string(R.string.message_too_long), ShadowToast.getTextOfLatestToast());
		// The dialog stays open after the refusal, so the text can still be edited.
		assertTrue(compose.isAdded());

		// the user's own tweet cannot be retweeted
		clickRow(list, positionOf(list, 9010));
		SocialItemDetailActivity detail = AppTestSupport.follow(main, SocialItemDetailActivity.class).get();
		detail.findViewById(R.id.retweet).performClick();
		// The refusal popup appears during the click, without waiting.
		assertEquals(string(R.string.social_retweet_own_tweet), popupText());
		assertFalse(((ToggleButton) detail.findViewById(R.id.retweet)).isChecked());

		// The looper runs first so that any queued request would already have been recorded; the
		// retweet prefix then covers every tweet id.
		StandInRun.idle();
		assertTrue(received("/twitter/1.1/statuses/update.json").isEmpty());
		assertTrue(received("/twitter/1.1/statuses/retweet/").isEmpty());
	}
}
