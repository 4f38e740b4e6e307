/*
 * Drives the recent-challenges screen from the hub and checks both ways out of it. The first test
 * reads the two served rows from the adapter: the ribbons, name and score, and a disabled View
 * challenge on the lost row. It then replays the first row's challenge through to the summary. The
 * second test, on a larger screen, hands the first challenge on for a replay, reopens the list and
 * taps challenge back on the first row. Screens started for a result are launched by hand, and
 * their results are returned through deliverResult so the hub's response can be checked.
 */
package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.text;
import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.activities.RecentChallengesActivity;
import com.drarivex.gamecards.ui.fragments.PlayMatchGameSummaryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Recent challenges from the hub, listing the served challenges
 * (stubs/data/api/2/gamecards/voice2016/_/challenges.json), replaying one and challenging back,
 * at the start command's size unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class RecentChallengesTest {
	private CardGameSupport mApp;

	@After
	public void tearDown() {
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void recentChallengesListsTheServedChallengesAndReplaysOne() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		// The intent is kept so that the same request can later be passed to deliverResult when
		// this screen finishes.
		Intent start = openChallenges(main);
		RecentChallengesActivity challenges = mApp.launch(start, RecentChallengesActivity.class);
		ListView list = rows(challenges);

		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// getView with a null convertView inflates a fresh row for each position, so both rows can
		// be checked whether or not they are on screen.
		View won = adapter.getView(0, null, list);
		View lost = adapter.getView(1, null, list);
		assertEquals("Robin", text(won, R.id.text_name));
		assertEquals("45", text(won, R.id.text_score));
		assertEquals(View.VISIBLE, won.findViewById(R.id.image_ribbon_win).getVisibility());
		assertEquals("Alex", text(lost, R.id.text_name));
		assertEquals(View.VISIBLE, lost.findViewById(R.id.image_ribbon_lose).getVisibility());
		// Only the won challenge can be viewed; on the lost row the View challenge button stays
		// disabled.
		assertFalse(lost.findViewById(R.id.button_view_challenge).isEnabled());

		// The replay intent the hub started is launched here, so the replay itself runs to the
		// summary.
		PlayMatchActivity play = mApp.launch(viewRobinsChallenge(main, start, challenges), PlayMatchActivity.class);
		waitFor("the replay of all three rounds", () ->
				play.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayMatchGameSummaryFragment);
		assertEquals(play.getString(R.string.summary_you_won), text(play, R.id.text_game_status));
		// The replay's summary shows the score the list row showed, 45.
		assertEquals("45", text(play, R.id.text_score));
	}

	/**
	 * At 360x640dp, View challenge hands Robin's challenge on for a replay; and Robin's challenge
	 * is open to a challenge back (Alex's is not): a tap hands Robin to the hub, which starts a
	 * match against Robin.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void viewChallengeAndChallengeBackHandTheChallengerToTheHub() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);
		Intent start = openChallenges(main);
		viewRobinsChallenge(main, start, mApp.launch(start, RecentChallengesActivity.class));

		Intent again = openChallenges(main);
		RecentChallengesActivity challengesAgain = mApp.launch(again, RecentChallengesActivity.class);
		ListView rows = rows(challengesAgain);
		// Row 1, the lost challenge, hides its challenge-back icon and label; only row 0 offers a
		// challenge back.
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.image_challenge_back).getVisibility());
		assertFalse(rows.getChildAt(1).findViewById(R.id.challenge_back_label).isShown());
		AppTestSupport.tapControl(challengesAgain, rows.getChildAt(0).findViewById(R.id.image_challenge_back));
		assertTrue(challengesAgain.isFinishing());
		// The challenge back reaches the hub only when the screen's result is delivered against
		// the intent that opened it.
		mApp.deliverResult(main, again, challengesAgain);
		Intent match = mApp.waitForStarted(main, PlayMatchActivity.class);
		// A default of true makes a missing replay extra fail, so the match must be marked as not
		// a replay.
		assertFalse(match.getBooleanExtra("replay", true));
		assertEquals("Robin", ((GameUserJson) match.getSerializableExtra("opponent")).name);
	}

	private Intent openChallenges(MainActivity main) {
		AppTestSupport.tap(main, main.findViewById(R.id.layout_recent_challenges));
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private static ListView rows(RecentChallengesActivity challenges) {
		ListView rows = (ListView) challenges.findViewById(R.id.list_recent_challenges);
		// Waiting for two child views means both rows are laid out, so getChildAt(0) and
		// getChildAt(1) are real rows that the tap helpers can hit.
		waitFor("the challenges' rows", () -> rows.getChildCount() == 2);
		return rows;
	}

	/** A finger on View challenge in Robin's row: the hub is handed the challenge and starts its replay. */
	private Intent viewRobinsChallenge(MainActivity main, Intent start, RecentChallengesActivity challenges) {
		// Row 0 is the won challenge; the tap on its button must finish the screen at once.
		AppTestSupport.tapControl(challenges, rows(challenges).getChildAt(0).findViewById(R.id.button_view_challenge));
		assertTrue(challenges.isFinishing());
		mApp.deliverResult(main, start, challenges);

		Intent replay = mApp.waitForStarted(main, PlayMatchActivity.class);
		// A default of false makes a missing replay extra fail the check.
		assertTrue(replay.getBooleanExtra("replay", false));
		assertEquals("Robin", ((GameRecentChallengesJson) replay.getSerializableExtra("challenge")).challenger.name);
		return replay;
	}
}
