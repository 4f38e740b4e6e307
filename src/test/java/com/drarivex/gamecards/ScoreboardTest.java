/*
 * Opens the leaderboard from the hub and waits until its adapter holds a first item. It then
 * checks the three served rows in order for rank label, name and score, and separately waits for
 * the player's own score. Tapping the friends tab must then hide the list and show the login
 * options.
 */
package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.text;
import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The leaderboard from the hub, against the served ranks
 * (stubs/data/api/2/voice2016/leaderboard.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {
	private CardGameSupport mApp;

	@After
	public void tearDown() {
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void leaderboardShowsTheServedRanksAndFriendsNeedALogin() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		AppTestSupport.tap(main, main.findViewById(R.id.layout_scoreboard));
		ScoreboardActivity board = mApp.launch(shadowOf(main).getNextStartedActivityForResult().intent, ScoreboardActivity.class);
		ListView list = (ListView) board.findViewById(R.id.list_scoreboard);
		// The wait ends once item 0 is non-null, which happens only after the served ranks fill
		// the adapter.
		waitFor("the ranks", () -> list.getAdapter().getItem(0) != null);

		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Each entry is rank label, name, score; ranks are shown as ordinal labels such as 1st,
		// not bare numbers.
		String[][] expected = {{"1st", "Robin", "300"}, {"2nd", "Jo", "150"}, {"3rd", "Sam", "120"}};
		for (int i = 0; i < expected.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(expected[i][0], text(row, R.id.text_rank));
			assertEquals(expected[i][1], text(row, R.id.text_name));
			assertEquals(expected[i][2], text(row, R.id.text_score));
		}
		// The player's own score is checked by waiting rather than at once, so it passes even if
		// it is filled in after the rows.
		waitFor("the player's own score", () -> "120".equals(text(board, R.id.text_playerscore)));

		// the friends board needs a Facebook or Twitter login
		AppTestSupport.tap(board, board.findViewById(R.id.tab_friends_scores));
		assertEquals(View.VISIBLE, board.findViewById(R.id.layout_options).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}
}
