package com.drarivex.homecoach;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameAppNotAvailableController;
import com.drarivex.game.playalong.GameConnectionProblemController;
import com.drarivex.homecoach.intro.HomeCoachIntroController;
import com.drarivex.homecoach.quiz.GameQuizController;
import com.drarivex.homecoach.rater.RaterController;
import com.drarivex.homecoach.ui.HomeCoachFragment;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.standin.BackendStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.drarivex.homecoach.PlayAlongTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the play-along tab rests on: the vote queue's retry and drop of a failed post, the
 * friend score's fallback, and the tab's fallback screens (no connection, not here, not available).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayAlongRulesTest {

	private static BackendStandIn mStandIn;
	private ActivityController<MainActivity> mController;
	private HomeCoachFragment mFragment;

	@BeforeClass
	public static void startStandIn() throws Exception {
		mStandIn = BackendStandIn.start();
	}

	@AfterClass
	public static void stopStandIn() {
		mStandIn.stop();
	}

	@Before
	public void setUp() {
		mStandIn.setAnswer(STATE_PATH, null);
		mStandIn.clearRequests();
		mController = startApp();
		mFragment = homeCoach(mController.get());
		waitFor("first poll", () -> !mStandIn.getRequests(STATE_PATH).isEmpty() && activeController(mFragment) != null);
	}

	@After
	public void tearDown() {
		mStandIn.setAnswer("/api/2/score/f1/", null);
		mFragment.stopPollTimer();
	}

	/**
	 * A failed vote post is retried on the following ticks (REQUEST_FAILS_ALLOWED times) ahead of
	 * any queued vote, then dropped; a relative vote URL takes the access point, and "http://" when
	 * the access point has no scheme.
	 */
	@Test
	public void failedVoteIsRetriedBeforeQueuedVotesThenDropped() {
		showState(mStandIn, mFragment, "live_poll", GameQuizController.class);
		GameConfigJson game = GameConfig.getInstance().getGameConfigJson();
		int interval = game.serverVoteInterval;
		SharedConfigJson shared = SharedConfig.getInstance().getSharedConfigJson();
		String host = shared.serverAccesspoint;
		String failing = "/nowhere/vote/";
		try {
			// a served server-vote-interval of 1 s; the vote timer restarts on resume
			game.serverVoteInterval = 1;
			mController.pause().resume();
			mFragment.stopPollTimer();
			// the debug menu's hosts have no scheme
			shared.serverAccesspoint = "127.0.0.1:" + mStandIn.getPort();
			mFragment.voteOnNumericPoll(failing, 7);
		} finally {
			shared.serverAccesspoint = host;
			game.serverVoteInterval = interval;
		}
		String pollUrl = "/api/2/voice2016/vote/poll/3001/";
		mFragment.voteOnNumericPoll(pollUrl, 2);

		waitFor("queued vote posted", () -> !mStandIn.getRequests(pollUrl).isEmpty());
		List<BackendStandIn.Request> posts = mStandIn.getRequests(failing);
		assertEquals(1 + HomeCoachFragment.REQUEST_FAILS_ALLOWED, posts.size());
		for (BackendStandIn.Request post : posts) {
			assertTrue(post.body, post.body.contains("count=7"));
		}
		assertTrue(mStandIn.getRequests(pollUrl).get(0).body.contains("count=2"));
		long end = System.currentTimeMillis() + 2500;
		waitFor("two more vote ticks", () -> System.currentTimeMillis() > end);
		assertEquals("dropped after its last retry", posts.size(), mStandIn.getRequests(failing).size());
		assertEquals(1, mStandIn.getRequests(pollUrl).size());
	}

	/** A failed or incomplete friend score call shows score 0 and rank 999,999th. */
	@Test
	public void friendScoreFallsBackWhenTheCallFailsOrIsIncomplete() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		View root = mFragment.getView();
		org.lucasr.twowayview.TwoWayView friends = (org.lucasr.twowayview.TwoWayView) root.findViewById(R.id.friends_container);
		waitFor("friends listed", () -> friends.getAdapter().getCount() == 2);
		int alex = -1;
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			if ("f1".equals(((EventJson.EventFriends) friends.getAdapter().getItem(i)).id)) alex = i;
		}
		String[] answers = {"playalong/adverts/show-advert.html", "rum.POST.json"};
		for (String answer : answers) {
			mStandIn.setAnswer("/api/2/score/f1/", answer);
			((TextView) root.findViewById(R.id.text_score)).setText("");
			((TextView) root.findViewById(R.id.text_rank)).setText("");
			friends.performItemClick(null, alex, alex);
			waitFor("score popup for " + answer, () -> "0".equals(text(root, R.id.text_score)));
			assertEquals("999,999th", text(root, R.id.text_rank));
			friends.performItemClick(null, alex, alex); // the same friend again closes the popup
		}
		assertEquals(2, mStandIn.getRequests("/api/2/score/f1/").size());
	}

	/**
	 * A failed poll shows the no-connection screen until a poll succeeds; with no network even a
	 * served state shows it.
	 */
	@Test
	public void pollFailureOrNoNetworkShowsNoConnection() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		mStandIn.setAnswer(STATE_PATH, "playalong/adverts/show-advert.html");
		mFragment.startPollTimer(true);
		waitFor("no connection screen", () -> activeController(mFragment) instanceof GameConnectionProblemController);

		showState(mStandIn, mFragment, "rater", RaterController.class);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			int polls = mStandIn.getRequests(STATE_PATH).size();
			mFragment.startPollTimer(true);
			waitFor("no connection screen while offline", () -> mStandIn.getRequests(STATE_PATH).size() > polls
					&& activeController(mFragment) instanceof GameConnectionProblemController);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
	}

	/** Three poll ticks in a row without an OAuth consumer switch the tab to "not here", not fewer. */
	@Test
	public void pollsWithoutSignInShowNotHere() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		Object consumer = OAuthController.getInstance().Consumer();
		ReflectionHelpers.setField(OAuthController.getInstance(), "mConsumer", null);
		try {
			mFragment.startPollTimer(true, 1);
			long twoTicks = System.currentTimeMillis() + 1500;
			waitFor("two ticks", () -> System.currentTimeMillis() > twoTicks);
			assertTrue(activeController(mFragment) instanceof RaterController);
			waitFor("not here screen", () -> activeController(mFragment) instanceof HomeCoachIntroController);
		} finally {
			mFragment.stopPollTimer();
			ReflectionHelpers.setField(OAuthController.getInstance(), "mConsumer", consumer);
		}
	}

	/** With app-not-available-android set, a new HOMECOACH tab opens on the config's message. */
	@Test
	public void appNotAvailableShowsConfigMessage() {
		GameConfigJson game = GameConfig.getInstance().getGameConfigJson();
		game.appNotAvailable = true;
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
		try {
			// created and started, not resumed: no poll runs, so only the view's own choice shows
			second.create().start().postCreate(null);
			HomeCoachFragment fragment = homeCoach(second.get());
			assertTrue(activeController(fragment) instanceof GameAppNotAvailableController);
			assertEquals(game.appNotAvailableMessage, text(fragment.getView(), R.id.text_not_available));
			second.stop().destroy();
		} finally {
			game.appNotAvailable = false;
		}
	}
}
