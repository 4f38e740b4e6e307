package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.text;
import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.fragments.PlayMatchChooseOpponentFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchGameSummaryFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchLoadingFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchPlayCardFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchSelectCategoryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A match from the hub's "play now", moving through the states the stand-in serves at
 * the state's links (stubs/data/api/2/gamecards/voice2016/_/play), at the start command's size
 * unless a test says otherwise. Text is laid out as on a device (native graphics), so a card's
 * stat rows have their real heights.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMatchTest {
	private static final String PLAY = "/api/2/gamecards/voice2016/me/play/";

	private CardGameSupport mApp;
	private ActivityController<PlayMatchActivity> mPlay;

	@After
	public void tearDown() {
		if (mPlay != null) {
			try {
				mPlay.pause().stop().destroy();
			} catch (RuntimeException e) {
				// finished and destroyed by the app
			}
		}
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void aMatchGoesFromLoadingThroughEachRoundToTheSummary() throws Exception {
		playMatch(false);
	}

	/** At 360x640dp the next card peeks furthest towards the centred one: a finger on the centred card plays it. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void eachRoundIsPlayedByTappingTheCentredCard() throws Exception {
		playMatch(true);
	}

	/** Plays both served rounds, each card played by the action button or by a tap on the centred card, to the summary. */
	private void playMatch(boolean byCentredCard) throws Exception {
		PlayMatchActivity play = startMatch();

		AppTestSupport.tap(play, play.findViewById(R.id.layout_select_random));
		waitFor("the category spinner", () -> fragment(play) instanceof PlayMatchSelectCategoryFragment);
		assertEquals(1, mApp.requests("POST", PLAY + "pick_opponent").size());

		playRound(play, "card1", "{\"card\":1}", R.string.next_round, byCentredCard,
				R.id.text_latest_rating_value, R.id.text_latest_rating_value_highlighted);
		playRound(play, "card2", "{\"card\":2}", R.string.show_results, byCentredCard,
				R.id.text_following_value, R.id.text_following_value_highlighted);

		tapAction(play);
		waitFor("the summary", () -> fragment(play) instanceof PlayMatchGameSummaryFragment);
		assertEquals(play.getString(R.string.summary_you_won), text(play, R.id.text_game_status));
		assertEquals("180", text(play, R.id.text_score));
	}

	@Test
	public void quittingAMatchAsksThroughTheQuitDialog() throws Exception {
		PlayMatchActivity play = startMatch();
		AppTestSupport.tap(play, play.findViewById(R.id.layout_select_random));
		waitFor("the category spinner", () -> fragment(play) instanceof PlayMatchSelectCategoryFragment);

		play.onBackPressed();
		// the dialog is laid out on the next frame, before a finger can find its buttons
		CardGameSupport.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(play.getString(R.string.quit_game_title), text(dialog.getWindow().getDecorView(), R.id.text_title));

		AppTestSupport.tap(dialog, dialog.findViewById(R.id.dialog_button_cancel));
		assertTrue(!dialog.isShowing() && !play.isFinishing() && mApp.requests("POST", PLAY + "quit").isEmpty());

		play.onBackPressed();
		CardGameSupport.idle();
		Dialog again = ShadowDialog.getLatestDialog();
		AppTestSupport.tap(again, again.findViewById(R.id.dialog_button_confirm));
		assertTrue(play.isFinishing());
		waitFor("the quit to reach the server", () -> mApp.requests("POST", PLAY + "quit").size() == 1);
	}

	@Test
	public void aFailedActionEndsTheMatchAfterTheRetries() throws Exception {
		String state = "{\"state\":\"nogame\",\"game_enabled\":true,\"data\":{\"last_winner\":\"\"},\"links\":{"
				+ "\"pick_opponent\":\"http://127.0.0.1:18080/api/2/gamecards/voice2016/me/play/missing\","
				+ "\"quit\":\"http://127.0.0.1:18080/api/2/gamecards/voice2016/me/play/quit\"}}";
		mApp = new CardGameSupport("api/2/gamecards/voice2016/_/state.json", state);
		PlayMatchActivity play = startMatchFromHub();
		AppTestSupport.tap(play, play.findViewById(R.id.layout_select_random));

		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// gamecard-max-num-api-retries is 3: the pick is tried three times in all
		assertEquals(3, mApp.requests("POST", PLAY + "missing").size());
		android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		AppTestSupport.tap(error, error.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		CardGameSupport.idle();
		assertTrue(play.isFinishing());
		waitFor("the quit to reach the server", () -> mApp.requests("POST", PLAY + "quit").size() == 1);
	}

	private PlayMatchActivity startMatch() throws Exception {
		mApp = new CardGameSupport();
		return startMatchFromHub();
	}

	/** Presses "play now" on the hub and opens the match it starts; the match shows loading, then the opponent choice. */
	private PlayMatchActivity startMatchFromHub() {
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);
		AppTestSupport.tap(main, main.findViewById(R.id.button_play_now));
		Intent intent = mApp.waitForStarted(main, PlayMatchActivity.class);

		mPlay = Robolectric.buildActivity(PlayMatchActivity.class, intent).create().start();
		PlayMatchActivity play = mPlay.get();
		assertTrue(fragment(play) instanceof PlayMatchLoadingFragment);
		mPlay.postCreate(null).resume().visible();
		waitFor("the opponent choice", () -> fragment(play) instanceof PlayMatchChooseOpponentFragment);
		return play;
	}

	/**
	 * Spins for the served category, plays the card shown centred (by the action button, or by a
	 * tap on the card) and waits for the round's result, which the action button then offers. The
	 * centred card's highlighted stat (the round's category) sits on its own stat row.
	 */
	private void playRound(PlayMatchActivity play, String link, String body, int nextText, boolean byCentredCard,
			int statRow, int highlightedRow) {
		AppTestSupport.tap(play, play.findViewById(R.id.button_select_category));
		waitFor("the card choice", () -> fragment(play) instanceof PlayMatchPlayCardFragment);
		View centred = CardGameSupport.centredCard((ViewPager) play.findViewById(R.id.card_pager));
		int[] rowAt = new int[2], highlightedAt = new int[2];
		centred.findViewById(statRow).getLocationOnScreen(rowAt);
		centred.findViewById(highlightedRow).getLocationOnScreen(highlightedAt);
		assertTrue("the highlighted stat is shown", centred.findViewById(highlightedRow).isShown());
		assertEquals("the highlighted stat's top on screen", rowAt[1], highlightedAt[1]);

		if (byCentredCard) {
			AppTestSupport.tap(play, centred);
		} else {
			tapAction(play);
		}
		waitFor("the round result", () -> play.getString(nextText).equals(text(play, R.id.text_action)));
		assertEquals(body, mApp.requests("POST", PLAY + link).get(0).body);
		if (nextText == R.string.next_round) {
			tapAction(play);
			waitFor("the next category spinner", () -> fragment(play) instanceof PlayMatchSelectCategoryFragment);
		}
	}

	/** A finger on the action button ("Select card", "Next round", "Show results"), which shows whenever the match offers it. */
	private static void tapAction(PlayMatchActivity play) {
		View action = play.findViewById(R.id.button_action);
		assertTrue("button_action shown", action.isShown());
		AppTestSupport.tap(play, action);
	}

	private static Fragment fragment(PlayMatchActivity play) {
		return play.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
