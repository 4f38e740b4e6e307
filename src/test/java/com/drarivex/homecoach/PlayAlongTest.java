package com.drarivex.homecoach;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameLoadingController;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.ui.activities.Html5Activity;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.game.ui.fragments.FragmentGameAdsync;
import com.drarivex.homecoach.battles.BattlesController;
import com.drarivex.homecoach.blinds.BlindsDuringController;
import com.drarivex.homecoach.blinds.BlindsPreviewController;
import com.drarivex.homecoach.intro.HomeCoachFirstRunController;
import com.drarivex.homecoach.intro.HomeCoachIntroController;
import com.drarivex.homecoach.quiz.GameQuizController;
import com.drarivex.homecoach.rater.RaterController;
import com.drarivex.homecoach.results.ResultsController;
import com.drarivex.homecoach.song.SongAdvertController;
import com.drarivex.homecoach.song.SongDownloadController;
import com.drarivex.homecoach.ui.HomeCoachFragment;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.standin.BackendStandIn;

import oauth.signpost.OAuth;
import oauth.signpost.basic.UrlStringRequestAdapter;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.partner.instantpurchase.SDIPurchaseFragmentActivity;

import static com.drarivex.homecoach.PlayAlongTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play-along tab (HOMECOACH) against the backend stand-in: each served state's screen, votes,
 * the friend score, the winning song and the advert overlay, and the sponsor page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayAlongTest {

	/** The start command's screen, Robolectric's default, where the taps below are made. */
	private static final String SMALL_PHONE = "w320dp-h470dp";

	/** One stand-in for the class: the app's HTTP client keeps connections to it between tests. */
	private static BackendStandIn mStandIn;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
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
		// Robolectric's MediaPlayer plays any clip it is handed as a 0.5 s one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		mController = startApp();
		mActivity = mController.get();
		// the app's prefs outlive a test here: no preview decision of an earlier test is kept
		GameUtils.saveLongPref("game_blinds_preview_last_voted_id", -1L);
		mFragment = homeCoach(mActivity);
		waitFor("first poll", () -> !mStandIn.getRequests(STATE_PATH).isEmpty() && activeController(mFragment) != null);
	}

	@After
	public void tearDown() {
		mFragment.stopPollTimer();
		// the screen goes, and with it its timers, which would act in a later test
		mController.pause().stop().destroy();
	}

	/** Every served state shows its screen and served texts. */
	@Test
	public void eachServedStateShowsItsScreen() {
		Object[][] states = {
				{"nothing", HomeCoachIntroController.class, new String[]{}},
				{"rater", RaterController.class, new String[]{"Rate Molly's performance", "Hold the button to rate", "Molly Reed"}},
				{"rater_reveal", RaterController.class, new String[]{"Crowd rating for Molly", "Here is what everyone thought"}},
				{"enter_profile", HomeCoachFirstRunController.class, new String[]{"Create your profile", "Choose a name and an avatar to play along."}},
				{"blind_preview", BlindsPreviewController.class, new String[]{"Blind auditions play-along", "Molly Reed", "/2"}},
				{"blind_next", BlindsDuringController.class, new String[]{"Up next", "Kira Bell"}},
				{"blind_during", BlindsDuringController.class, new String[]{"Singing now", "Kira Bell"}},
				{"blind_results", BlindsDuringController.class, new String[]{"Tonight's blind auditions"}},
				{"blind_reveal", BlindsDuringController.class, new String[]{"Tonight's blind auditions", "Coach Ava", "Coach Dee", "You turned in the preview", "25"}},
				{"battle_rater", BattlesController.class, new String[]{"Battle: Molly v Tom", "Team Coach Ava", "Molly Reed", "Tom Vance"}},
				{"battle_rater_reveal", BattlesController.class, new String[]{"Battle: Molly v Tom", "Team Coach Ava"}},
				{"live_poll", GameQuizController.class, new String[]{"Live poll", "Who should Coach Ava pick?", "Molly Reed", "Tom Vance", "Kira Bell"}},
				{"live_poll_reveal", GameQuizController.class, new String[]{"Who should Coach Ava pick?", "17%", "33%", "50%"}},
				{"live_trivia", GameQuizController.class, new String[]{"Trivia time", "Which coach has won the most series?", "Coach Cal"}},
				{"live_trivia_reveal", GameQuizController.class, new String[]{"Trivia", "Trivia time", "Which coach has won the most series?", "Coach Dee"}},
				{"live_results", ResultsController.class, new String[]{"This week's results"}},
				{"knockout_results", ResultsController.class, new String[]{"This week's results"}},
				{"battle_results", ResultsController.class, new String[]{"This week's results"}},
				{"song_advert", SongAdvertController.class, new String[]{"The winning song is coming soon", "Check back after the final"}},
				{"song_download", SongDownloadController.class, new String[]{"Molly Reed", "Hold On", "See more"}},
		};
		// the screens are laid out in the space above the friends panel, not under it
		View container = mFragment.getView().findViewById(R.id.layout_container);
		assertTrue("the tab at launch has room", container.getHeight() > 0);
		for (Object[] row : states) {
			String state = (String) row[0];
			@SuppressWarnings("unchecked")
			Class<? extends GameController> screen = (Class<? extends GameController>) row[1];
			showState(mStandIn, mFragment, state, screen);
			assertTrue(state + " has room", container.getHeight() > 0);
			List<String> shown = shownTexts(mFragment.getView());
			for (String expected : (String[]) row[2]) {
				assertTrue(state + " shows \"" + expected + "\" in " + shown, shown.contains(expected));
			}
		}
		assertEquals("Saturday 8pm", GameUtils.getStringPref("next_show", ""));
		// The song screen's store lookup (a serial AsyncTask waiting on Volley's main-thread
		// delivery) must finish before this test's looper goes away.
		View play = mFragment.getView().findViewById(R.id.image_play);
		waitFor("store lookup", () -> play.isShown() && play.isEnabled());
	}

	/** Holding the rater posts the rating to the poll's vote_url; the reply's score shows. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void raterHoldPostsVoteAndShowsNewScore() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		// The stand-in's state keeps its score (120); a later poll would write that over the reply's.
		mFragment.stopPollTimer();
		AppTestSupport.assertShownWhole(mFragment.getView().findViewById(R.id.image_rater_arc));
		View button = mFragment.getView().findViewById(R.id.rater_button);
		AppTestSupport.assertFingerSized(button);
		holdToRate(button);

		String voteUrl = "/api/2/voice2016/vote/poll/2001/";
		waitFor("rating posted", () -> !mStandIn.getRequests(voteUrl).isEmpty());
		BackendStandIn.Request vote = mStandIn.getRequests(voteUrl).get(0);
		assertEquals("POST", vote.method);
		assertTrue(vote.body, vote.body.matches(".*count=[1-9][0-9]*.*"));
		assertTrue(vote.header("Authorization").startsWith("OAuth"));
		waitFor("score from the vote reply", () -> "135".equals(text(mFragment.getView(), R.id.your_score_points)));
	}

	/** Answering a live poll posts the choice to its vote_url; the reply's score shows. */
	@Test
	public void pollAnswerPostsVoteAndShowsNewScore() {
		showState(mStandIn, mFragment, "live_poll", GameQuizController.class);
		// As above: no later poll may put the served state's score back.
		mFragment.stopPollTimer();
		AppTestSupport.tap(mActivity, mFragment.getView().findViewById(R.id.layout_choice_2));

		String voteUrl = "/api/2/voice2016/vote/choice/30012/";
		waitFor("answer posted", () -> !mStandIn.getRequests(voteUrl).isEmpty());
		assertTrue(mStandIn.getRequests(voteUrl).get(0).body.contains("count=1"));
		assertTrue(mStandIn.getRequests("/api/2/voice2016/vote/choice/30011/").isEmpty());
		waitFor("score from the vote reply", () -> "150".equals(text(mFragment.getView(), R.id.your_score_points)));
	}

	/** A trivia answer by finger shows no mark while it waits; the reveal marks it right. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void triviaAnswerIsMarkedOnlyAtTheReveal() {
		showState(mStandIn, mFragment, "live_trivia", GameQuizController.class);
		// "Coach Cal", the served right answer
		AppTestSupport.tap(mActivity, mFragment.getView().findViewById(R.id.layout_choice_3));
		waitFor("answer posted", () -> !mStandIn.getRequests("/api/2/voice2016/vote/choice/31013/").isEmpty());
		View waiting = mFragment.getView().findViewById(R.id.layout_choice_3);
		assertFalse("no mark while waiting", waiting.findViewById(R.id.image_correct_tick).isShown());
		assertFalse("no mark while waiting", waiting.findViewById(R.id.image_incorrect_tick).isShown());

		showState(mStandIn, mFragment, "live_trivia_reveal", GameQuizController.class);
		View revealed = mFragment.getView().findViewById(R.id.layout_choice_3);
		waitFor("the right mark", () -> revealed.findViewById(R.id.image_correct_tick).isShown());
		assertFalse(revealed.findViewById(R.id.image_incorrect_tick).isShown());
	}

	/** A timed trivia question plays its countdown sound while the clock runs. */
	@Test
	public void timedTriviaPlaysCountdownSound() {
		// the prefs outlive a test: no earlier answer or expiry of this question is kept
		GameUtils.saveLongPref("game_quiz_42_poll_3101_answered", -1L);
		GameUtils.saveIntPref("quiz_timer_expired_42_3101", -1);
		showState(mStandIn, mFragment, "live_trivia", GameQuizController.class);
		MediaPlayer countdown = ReflectionHelpers.getField(DJ.getDJ(), "mTriviaDuringPlayer");
		assertNotNull("countdown sound loaded", countdown);
		assertTrue("countdown sound playing", countdown.isPlaying());
	}

	/** A turn posts the "turned" choice (order 0); the automatic "not turned" (order 1) came before it, once. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void blindTurnPostsTurnedAfterTheAutomaticNotTurned() {
		showState(mStandIn, mFragment, "blind_during", BlindsDuringController.class);
		String turned = "/api/2/voice2016/vote/choice/12011/";
		String notTurned = "/api/2/voice2016/vote/choice/12012/";
		waitFor("automatic not-turned vote", () -> !mStandIn.getRequests(notTurned).isEmpty());
		assertTrue(mStandIn.getRequests(turned).isEmpty());
		AppTestSupport.tapControl(mActivity, mFragment.getView().findViewById(R.id.the_button));
		waitFor("turned vote", () -> !mStandIn.getRequests(turned).isEmpty());
		long end = System.currentTimeMillis() + 5500;
		waitFor("another vote tick", () -> System.currentTimeMillis() > end);
		assertEquals(1, mStandIn.getRequests(notTurned).size());
		assertEquals(1, mStandIn.getRequests(turned).size());
	}

	/** The preview's play, repeat, turn and skip buttons, each tapped as a finger does. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void blindPreviewPlayerAndTurnButtonsAct() {
		// a 10 s audition, so that none ends before the taps
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		showState(mStandIn, mFragment, "blind_preview", BlindsPreviewController.class);
		View root = mFragment.getView();
		View play = root.findViewById(R.id.image_play), repeat = root.findViewById(R.id.image_repeat);
		View skip = root.findViewById(R.id.image_skip), turn = root.findViewById(R.id.the_button);
		View turnWord = root.findViewById(R.id.the_button_label);
		View progress = root.findViewById(R.id.progress_bar);
		waitFor("song loaded", play::isEnabled);
		assertFalse(repeat.isEnabled() || skip.isEnabled() || turn.isShown() || turnWord.isShown());

		AppTestSupport.tapControl(mActivity, play);
		assertTrue(repeat.isEnabled() && skip.isEnabled() && turnWord.isShown());
		AppTestSupport.tapControl(mActivity, turn);
		waitFor("turned vote", () -> !mStandIn.getRequests("/api/2/voice2016/vote/choice/11011/").isEmpty());
		waitFor("progress", () -> progress.getLayoutParams().width > 0);
		AppTestSupport.tapControl(mActivity, repeat);
		// a tick that the player's timer posted before the seek was applied may still show the old place
		waitFor("progress back at the start", () -> progress.getLayoutParams().width == 0);
		AppTestSupport.tapControl(mActivity, skip);
		assertFalse(root.findViewById(R.id.layout_controls).isShown());
		assertTrue(mStandIn.getRequests("/api/2/voice2016/vote/choice/11012/").isEmpty());
	}

	/** Each of the battle's two rater buttons, held as a finger does, posts that singer's rating. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void battleRaterButtonsPostEachSingersRating() {
		showState(mStandIn, mFragment, "battle_rater", BattlesController.class);
		mFragment.stopPollTimer();
		int[] sides = {R.id.battle_rater_left_container, R.id.battle_rater_right_container};
		String[] voteUrls = {"/api/2/voice2016/vote/poll/2101/", "/api/2/voice2016/vote/poll/2102/"};
		for (int i = 0; i < 2; i++) {
			View button = mFragment.getView().findViewById(sides[i]).findViewById(R.id.rater_button);
			AppTestSupport.assertFingerSized(button);
			holdToRate(button);
			String voteUrl = voteUrls[i];
			waitFor("rating posted", () -> !mStandIn.getRequests(voteUrl).isEmpty());
		}
	}

	/** The reveal's bonus and agreement bar go with the reveal; the next live turn shows neither. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void blindRevealBonusGoesWithTheReveal() {
		showState(mStandIn, mFragment, "blind_reveal", BlindsDuringController.class);
		assertTrue(shownTexts(mFragment.getView()).containsAll(Arrays.asList("You turned in the preview", "25", "60%")));
		for (int id : new int[]{R.id.blind_reveal_coaches, R.id.bonus_layout, R.id.homecoach_agreement_ratings}) {
			AppTestSupport.assertShownWhole(mFragment.getView().findViewById(id));
		}
		showState(mStandIn, mFragment, "blind_during", BlindsDuringController.class);
		List<String> shown = shownTexts(mFragment.getView());
		assertFalse(shown.toString(), shown.contains("You turned in the preview") || shown.contains("25") || shown.contains("60%"));
	}

	/** Each results screen lists the served contestants; outside the lives, Through or Out. */
	@Test
	public void resultsScreensListTheServedContestants() {
		String[][] screens = {{"live_results", "Molly Reed", "", "Tom Vance", ""},
				{"knockout_results", "Molly Reed", "Through", "Tom Vance", "Out"},
				{"battle_results", "Molly Reed", "Through", "Tom Vance", "Out"}};
		for (String[] screen : screens) {
			showState(mStandIn, mFragment, screen[0], ResultsController.class);
			ListView list = (ListView) mFragment.getView().findViewById(R.id.list_results);
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				rows.add(text(row, R.id.text_contestant));
				rows.add(text(row, R.id.through_or_out));
			}
			assertEquals(screen[0], Arrays.asList(screen).subList(1, 5), rows);
		}
	}

	/** With no name or avatar on the event the profile step shows; its profile screen submits both. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void enterProfileSubmitsNameAndAvatar() throws Exception {
		showState(mStandIn, mFragment, "enter_profile", HomeCoachFirstRunController.class);
		// the chair's pulsing tap ring is the way in
		AppTestSupport.tapControl(mActivity, mFragment.getView().findViewById(R.id.image_tap_outer));
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PlayerProfileActivity.class.getName(), intent.getComponent().getClassName());

		PlayerProfileActivity profile = Robolectric.buildActivity(PlayerProfileActivity.class, intent).setup().get();
		GridView avatars = (GridView) profile.findViewById(R.id.gridview_avatars);
		waitFor("avatars", () -> avatars.getAdapter().getCount() > 0 && avatars.getAdapter().getItem(0) != null);
		String avatar = ((GameAvatarJson) avatars.getAdapter().getItem(0)).image;
		((EditText) profile.findViewById(R.id.edittext_player_name)).setText("Robin");
		avatars.performItemClick(null, 0, 0);
		profile.findViewById(R.id.layout_save_profile).performClick();

		String profileUrl = "/api/2/voice2016/profile/";
		waitFor("profile posted", () -> mStandIn.getRequests(profileUrl).stream().anyMatch(r -> r.method.equals("POST")));
		BackendStandIn.Request post = mStandIn.getRequests(profileUrl).stream().filter(r -> r.method.equals("POST")).findFirst().get();
		String body = URLDecoder.decode(post.body, "UTF-8");
		org.json.JSONObject sent = new org.json.JSONObject(body.substring(body.indexOf('{')));
		assertEquals("Robin", sent.getString("name"));
		assertEquals(avatar, sent.getString("avatar_url"));
	}

	/** The song screen plays the store's preview, and Buy opens the store checkout, which is unpaid. */
	@Test
	@Config(qualifiers = SMALL_PHONE)
	public void songPreviewPlaysAndBuyOpensUnpaidCheckout() throws Exception {
		showState(mStandIn, mFragment, "song_download", SongDownloadController.class);
		View play = mFragment.getView().findViewById(R.id.image_play);
		waitFor("preview loaded", () -> play.isShown() && play.isEnabled());
		assertFalse(mStandIn.getRequests("/store/1.2/track/details").isEmpty());
		// its oauth_signature verifies for the store's consumer secret
		HttpParameters details = new HttpParameters();
		details.putAll(OAuth.decodeForm(mStandIn.getRequests("/store/1.2/track/details").get(0).query), true);
		HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
		signer.setConsumerSecret("YOUR_CONSUMER_SECRET");
		assertEquals(signer.sign(new UrlStringRequestAdapter("http://127.0.0.1:18080/store/1.2/track/details"), details),
				details.getFirst("oauth_signature", true));
		assertTrue(mStandIn.getRequests("/store/1.2/clip/7001").get(0).query.contains("country=GB"));
		AppTestSupport.tapControl(mActivity, play);
		waitFor("preview playing", () -> mActivity.getString(R.string.contentDescription_blinds_pause).contentEquals(play.getContentDescription()));

		AppTestSupport.tapControl(mActivity, mFragment.getView().findViewById(R.id.song_download_button));
		Intent checkout = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SDIPurchaseFragmentActivity.class.getName(), checkout.getComponent().getClassName());
		SDIPurchaseFragmentActivity store = Robolectric.buildActivity(SDIPurchaseFragmentActivity.class, checkout).setup().get();
		WebView page = (WebView) store.findViewById(uk.co.braratra.android.partner.instantpurchase.R.id.sdi__purchase_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18080/store/1.2/instantpurchase?releaseId=6001&trackId=7001&country=GB", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Not paid"));
		}
	}

	/** The advert state shows the served advert in the overlay; its close button then hides it. */
	@Test
	public void advertStateShowsOverlayAndCloses() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		showState(mStandIn, mFragment, "advert", GameLoadingController.class);
		View root = mFragment.getView();
		FragmentGameAdsync overlay = findAdsync(root);
		waitFor("advert overlay", overlay::isShown);
		WebView web = (WebView) overlay.findViewById(R.id.adsync_webview);
		assertEquals("http://127.0.0.1:18080/playalong/adverts/show-advert.html", shadowOf(web).getLastLoadedUrl());

		TextView close = (TextView) overlay.findViewById(R.id.btn_adsync_action_close);
		assertFalse(close.isShown());
		// A closeable advert offers its close button once the show moves on.
		showState(mStandIn, mFragment, "rater", RaterController.class);
		waitFor("close button", close::isShown);
		assertEquals("Close advert", close.getText().toString());
		close.performClick();
		assertFalse(overlay.isShown());
	}

	/** Tapping a friend's avatar fetches their score and rank from the score call. */
	@Test
	public void friendAvatarShowsServedScoreAndRank() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		View root = mFragment.getView();
		org.lucasr.twowayview.TwoWayView friends = (org.lucasr.twowayview.TwoWayView) root.findViewById(R.id.friends_container);
		waitFor("friends listed", () -> friends.getAdapter().getCount() == 2);
		int alex = -1;
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			if ("f1".equals(((com.drarivex.game.engine.types.EventJson.EventFriends) friends.getAdapter().getItem(i)).id)) alex = i;
		}
		friends.performItemClick(null, alex, alex);

		waitFor("score popup", () -> "1,234".equals(text(root, R.id.text_score)));
		assertEquals("Alex", text(root, R.id.text_name));
		assertEquals("56th", text(root, R.id.text_rank));
		assertEquals(1, mStandIn.getRequests("/api/2/score/f1/").size());
		// the unselected friend's avatar and the player's own show, not only the selected one's
		View other = friends.getChildAt(1 - alex).findViewById(R.id.avatar);
		assertTrue("unselected friend's avatar shown", other.isShown());
		// a single-border row shows no dual half-rings over its border
		View otherRow = friends.getChildAt(1 - alex);
		assertFalse("dual left ring hidden", otherRow.findViewById(R.id.dual_border_left).isShown());
		assertFalse("dual right ring hidden", otherRow.findViewById(R.id.dual_border_right).isShown());
		assertTrue("player's avatar shown", root.findViewById(R.id.layout_player_avatar).findViewById(R.id.avatar).isShown());
	}

	/** A row that showed a friend's avatar, given a friend with none, shows the generic avatar. */
	@Test
	public void friendWithoutAvatarShowsGenericAvatar() {
		showState(mStandIn, mFragment, "rater", RaterController.class);
		org.lucasr.twowayview.TwoWayView friends = (org.lucasr.twowayview.TwoWayView) mFragment.getView().findViewById(R.id.friends_container);
		waitFor("friends listed", () -> friends.getChildCount() == 2);
		int generic = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.xf_generic_avatar).getPixel(0, 0);
		assertNotEquals("Alex's avatar loading", generic, avatarCentre(friends.getChildAt(0)));
		serveState(mStandIn, mFragment, "rater_friend_no_avatar");
		waitFor("Alex without avatar", () -> ((com.drarivex.game.engine.types.EventJson.EventFriends) friends.getAdapter().getItem(0)).avatar_url == null);
		waitFor("generic avatar", () -> avatarCentre(friends.getChildAt(0)) == generic);
	}

	/** The action-bar sponsor button opens Html5Activity on the sponsor link. */
	@Test
	public void sponsorButtonOpensSponsorPage() {
		View sponsor = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_sponsor);
		AppTestSupport.tapControl(mActivity, sponsor);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Html5Activity.class.getName(), intent.getComponent().getClassName());
		String link = intent.getStringExtra(Html5Activity.EXTRA_URL);
		assertTrue(link, link.startsWith("http://127.0.0.1:18080/sponsor/page.html?r="));
		waitFor("click-through pixel", () -> !mStandIn.getRequests("/sponsor/track/clickthru/").isEmpty());

		Html5Activity page = Robolectric.buildActivity(Html5Activity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.adsync_webview);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());

		// the sponsor page's apiget link and bridge post reach the backend, numbers sent as text
		WebViewClient client = shadowOf(web).getWebViewClient();
		FragmentGameAdsync.JavaScriptHandler bridge = (FragmentGameAdsync.JavaScriptHandler) shadowOf(web).getJavascriptInterface("AndroidNative");
		client.onPageStarted(web, link, null);
		client.shouldOverrideUrlLoading(web, "apiget://adsync/get/");
		bridge.postApiData("adsync/post/", "{\"score\":5,\"name\":\"x\"}");
		waitFor("apiget", () -> !mStandIn.getRequests("/api/2/adsync/get/").isEmpty());
		assertEquals("GET", mStandIn.getRequests("/api/2/adsync/get/").get(0).method);
		BackendStandIn.Request post = mStandIn.getRequests("/api/2/adsync/post/").get(0);
		assertEquals("POST", post.method);
		assertTrue(post.body, post.body.contains("score=5"));
		// once it follows a link to an outside page, that page's calls go nowhere: the sponsor page's next call comes after them on the serial queue
		String outside = "http://outside.example/page.html";
		client.shouldOverrideUrlLoading(web, outside);
		client.onPageStarted(web, outside, null);
		client.shouldOverrideUrlLoading(web, "apiget://adsync/outside/");
		bridge.postApiData("adsync/outside/", "{\"score\":5}");
		client.onPageStarted(web, link, null);
		client.shouldOverrideUrlLoading(web, "apiget://adsync/back/");
		waitFor("apiget from the sponsor page", () -> !mStandIn.getRequests("/api/2/adsync/back/").isEmpty());
		assertEquals(Arrays.asList(), mStandIn.getRequests("/api/2/adsync/outside/"));
	}

	/** A finger held on a rater's button for 0.6 s, then lifted. */
	private void holdToRate(View button) {
		AppTestSupport.touch(mActivity, button, MotionEvent.ACTION_DOWN);
		long end = System.currentTimeMillis() + 600;
		waitFor("rater filling", () -> System.currentTimeMillis() > end);
		AppTestSupport.touch(mActivity, button, MotionEvent.ACTION_UP);
	}

	/** The centre pixel of a friend row's avatar, 0 if it shows no bitmap. */
	private static int avatarCentre(View row) {
		Drawable shown = ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
		if (!(shown instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static FragmentGameAdsync findAdsync(View root) {
		ViewGroup container = (ViewGroup) root.findViewById(R.id.adsync_container);
		return (FragmentGameAdsync) container.getChildAt(0);
	}

	private static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
