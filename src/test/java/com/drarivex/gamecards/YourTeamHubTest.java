/*
 * Exercises the YOUR_TEAM hub in MainActivity against served data, replacing one served file
 * through the CardGameSupport constructor or through setAnswer when a test needs another state.
 * The tests cover the served hand and score, and saving a changed team in ManageTeamActivity, by
 * its buttons or by taps on centred cards. They also check the hub's response to that screen's
 * result, the no-team message, refusal of team management during a game, the disabled-game panel,
 * and the coming-soon panel that takes the hub's taps. Activities started for a result are read
 * from the shadow and launched by hand, while waitFor and advance let the app's work and the pager
 * slides catch up.
 */
package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.text;
import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.gamecards.ui.activities.ManageTeamActivity;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The YOUR_TEAM hub and managing the team, from the app's start against the
 * stand-in (stubs/data/api/2/gamecards), at the start command's size unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class YourTeamHubTest {
	/**
	 * Names in the order the served hand fills the six slots; index i pairs with CARD_ITEMS[i].
	 */
	private static final String[] SERVED_HAND = {"Aimee Stone", "Ben Carter", "Cara Wells", "Dan Hollis", "Ella Moss", "Finn Argyle"};
	private static final int[] CARD_ITEMS = {R.id.card_item_1, R.id.card_item_2, R.id.card_item_3, R.id.card_item_4, R.id.card_item_5, R.id.card_item_6};

	private CardGameSupport mApp;

	@After
	public void tearDown() {
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void hubShowsServedHandAndScore() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		assertEquals("Sam", text(main, R.id.text_player_name));
		assertEquals("120", text(main, R.id.text_playerscore));
		for (int i = 0; i < CARD_ITEMS.length; i++) {
			assertEquals(SERVED_HAND[i], text(main.findViewById(CARD_ITEMS[i]), R.id.text_artist_firstname));
		}
		assertTrue(main.findViewById(R.id.button_play_now).isEnabled());
		// A recorded GET of the player's cards shows that the hub asked the server for the hand it
		// shows.
		assertFalse(mApp.requests("GET", "/api/2/gamecards/voice2016/anon-user-1/cards/").isEmpty());
	}

	@Test
	public void managingTheTeamPostsTheChosenHandAndTheHubRefreshes() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);
		Intent start = openManageTeam(main);
		ManageTeamActivity manage = mApp.launch(start, ManageTeamActivity.class);
		waitForTeam(manage);

		// swap the first card of the team for the only card not in it
		tapAndSettle(manage, manage.findViewById(R.id.button_available_artists));
		tapAndSettle(manage, manage.findViewById(R.id.button_add_to_team));
		replaceAndSave(manage);

		// Right after the save, slot 1 on the hub already shows the new card, so the hub has taken
		// up the saved team.
		assertEquals("Gina Lowe", text(main.findViewById(R.id.card_item_1), R.id.text_artist_firstname));

		// RESULT_OK from "play now" goes back through MainActivity to the hub, which starts a match
		mApp.deliverResult(main, start, manage);
		Intent play = mApp.waitForStarted(main, PlayMatchActivity.class);
		assertFalse(play.getBooleanExtra("replay", true));
		// No opponent extra is passed, unlike a challenge back, which hands the hub an opponent.
		assertNull(play.getSerializableExtra("opponent"));
	}

	/**
	 * At 360x640dp the next card peeks furthest towards the centred one: a finger on the centred
	 * team card picks that slot, and a finger on the centred available card (one more card served,
	 * to its right) picks that card.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aTapOnTheCentredCardsPicksTheSlotAndTheCardToAdd() throws Exception {
		// Reads the shipped cards file from the working directory so that it can be served with
		// one more card.
		String cards = new String(Files.readAllBytes(Paths.get("stubs/data/api/2/gamecards/voice2016/_/cards.json")), StandardCharsets.UTF_8);
		String extra = "{\"id\": 8, \"name\": \"Hana Price\", \"team\": \"will\", \"rating\": 50, \"turns\": 1, \"homecoach_turns\": 10,"
				+ " \"following\": 300, \"image\": \"http://127.0.0.1:18080/gamecards/img/card8.png\", \"active\": true, \"turned_for\": false}";
		// The extra card is spliced in before the last ']' in the file, so this relies on that
		// bracket closing the card list; card 8 then follows the served cards.
		mApp = new CardGameSupport("api/2/gamecards/voice2016/_/cards.json", cards.substring(0, cards.lastIndexOf(']')) + "," + extra + "]");
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);
		ManageTeamActivity manage = mApp.launch(openManageTeam(main), ManageTeamActivity.class);
		waitForTeam(manage);

		// Tapping the centred team card picks its slot; the pager must settle before the centred
		// available card is looked up.
		tapAndSettle(manage, CardGameSupport.centredCard((ViewPager) manage.findViewById(R.id.card_pager_my_team)));
		// Card 8 sits to the right of the centred card, so the centred card is still card 7 and
		// the saved team matches the one saved by the buttons.
		tapAndSettle(manage, CardGameSupport.centredCard((ViewPager) manage.findViewById(R.id.card_pager_available_cards)));
		replaceAndSave(manage);
	}

	/** The player's team once served, then a hand without cards (cards is optional): "play now" says there is no team. */
	@Test
	public void playNowWithAHandServedWithoutCardsShowsTheNoTeamMessage() throws Exception {
		String noCards = "api/2/gamecards/voice2016/_/team-without-cards.json";
		// This serves a team file with a user and MIN_HAND_SIZE but no cards key; it is only used
		// once setAnswer routes the team URL to it.
		mApp = new CardGameSupport(noCards, "{\"user\":\"anon-user-1\",\"MIN_HAND_SIZE\":6}");
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		// The first hub visit loaded the normal team; from here on, the team request is answered
		// with the file without cards.
		mApp.standIn.setAnswer("/api/2/gamecards/voice2016/anon-user-1/team", noCards);
		// Opening the hub again makes it fetch the team once more, now without cards.
		mApp.openYourTeam(main);
		AppTestSupport.tap(main, main.findViewById(R.id.button_play_now));

		assertEquals(main.getString(R.string.error_no_team), ShadowToast.getTextOfLatestToast());
		// No activity may start: play now stops at the no-team toast.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private Intent openManageTeam(MainActivity main) {
		AppTestSupport.tap(main, main.findViewById(R.id.layout_manage_team));
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private static void waitForTeam(ManageTeamActivity manage) {
		// The play-game button turns visible only once the team has loaded; the extra advance lets
		// the pagers finish sliding.
		waitFor("the team to load", () -> manage.findViewById(R.id.button_play_game_now).getVisibility() == View.VISIBLE);
		AppTestSupport.advance(1000);
	}

	/** A finger tap, then the time the pagers take to slide into place. */
	private static void tapAndSettle(ManageTeamActivity manage, View view) {
		AppTestSupport.tap(manage, view);
		AppTestSupport.advance(1000);
	}

	/** The replace button puts Gina Lowe (7) in the first slot, and "play now" saves the team. */
	private void replaceAndSave(ManageTeamActivity manage) {
		View replace = manage.findViewById(R.id.button_replace_card);
		assertTrue("button_replace_card shown", replace.isShown());
		AppTestSupport.tap(manage, replace);
		AppTestSupport.tap(manage, manage.findViewById(R.id.button_play_game_now));
		waitFor("the team to be saved", manage::isFinishing);

		// Card ids are posted in slot order: card 7 is in the first slot and the other five slots
		// are unchanged.
		List<com.drarivex.standin.BackendStandIn.Request> posts = mApp.requests("POST", "/api/2/gamecards/voice2016/anon-user-1/team");
		assertEquals(1, posts.size());
		assertEquals("{\"cards\":[7,2,3,4,5,6]}", posts.get(0).body);
	}

	@Test
	public void manageTeamIsRefusedWhileAGameIsInProgress() throws Exception {
		String state = "{\"state\":\"usermove\",\"game_enabled\":true,\"data\":{\"user\":{\"id\":\"anon-user-1\",\"name\":\"Sam\",\"avatar_url\":\"\"},"
				+ "\"last_winner\":\"\"},\"links\":{\"quit\":\"http://127.0.0.1:18080/api/2/gamecards/voice2016/me/play/quit\"}}";
		// A usermove state means a game is in progress; its links offer only quit.
		mApp = new CardGameSupport("api/2/gamecards/voice2016/_/state.json", state);
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		AppTestSupport.tap(main, main.findViewById(R.id.layout_manage_team));

		// Drains every started activity, so that none of them, whatever the hub started, may be
		// ManageTeamActivity.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
			assertFalse(started.getComponent().getClassName().equals(ManageTeamActivity.class.getName()));
		}
		assertEquals(main.getString(R.string.error_game_in_progress), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDisabledGameShowsTheLivePanelAndLocksTheHub() throws Exception {
		String state = "{\"state\":\"nogame\",\"game_enabled\":false,\"data\":{\"user\":{\"id\":\"anon-user-1\",\"name\":\"Sam\",\"avatar_url\":\"\"},"
				+ "\"last_winner\":\"\"},\"links\":{}}";
		mApp = new CardGameSupport("api/2/gamecards/voice2016/_/state.json", state);
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		// With the game disabled, the live panel takes the hand's place, and both play now and
		// manage team are disabled.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_show_live).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_hand_container).getVisibility());
		assertFalse(main.findViewById(R.id.button_play_now).isEnabled());
		assertFalse(main.findViewById(R.id.layout_manage_team).isEnabled());
	}

	@Test
	public void theComingSoonPanelTakesTheTouchesOnTheHubItCovers() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8);
		// The replace matches the key's exact spacing in the shipped config; if that spacing
		// differs, the config is served unchanged.
		mApp = new CardGameSupport("config.json", config.replace("\"your-team-coming-soon\": false", "\"your-team-coming-soon\": true"));
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_coming_soon).getVisibility());

		// Both taps are aimed at controls that the coming-soon panel covers; since the panel takes
		// them, no activity may start.
		AppTestSupport.tap(main, main.findViewById(R.id.button_play_now));
		AppTestSupport.tap(main, main.findViewById(R.id.layout_manage_team));

		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
