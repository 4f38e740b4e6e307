/*
 * Robolectric tests that start the app through VotingRun, open a contestant from the main screen's
 * strip, and check what the contestant screen shows and which requests the app made. idle() and
 * AppTestSupport.waitFor hold each check until background loading has produced its result. The
 * helpers at the end read texts, news titles and tweet texts from views, and skip adapter rows of
 * other types.
 */
package com.drarivex.contestants;

import static com.drarivex.contestants.VotingRun.idle;
import static com.drarivex.contestants.VotingRun.sBackend;
import static com.drarivex.contestants.VotingRun.sTec;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.activities.ContestantsActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.adapters.ContestantPagerAdapter;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.standin.BackendStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.Status;

/** The contestant carousel and a contestant's content tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContestantsTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Runs once for the whole class, so all three tests share what it starts.
		VotingRun.startStandIns();
	}

	@AfterClass
	public static void stopStandIns() {
		VotingRun.stopStandIns();
	}

	@Test
	public void theStripOnAFirstStartOpensTheCarouselOfTheServedContestantsMergedWithTheTecContestants() throws Exception {
		MainActivity main = VotingRun.startWithVoting().get();
		// Index 3 in the strip is the fourth contestant, and the name check below confirms the
		// carousel opens on Cara Moss.
		ContestantsActivity activity = VotingRun.openContestant(main, 3);
		// The strip holds four contestants, the same number the carousel shows.
		assertEquals(4, ((TwoWayView) main.findViewById(R.id.contestant_scrollview)).getAdapter().getCount());

		ViewPager carousel = (ViewPager) activity.findViewById(R.id.contestant_carousel);
		ContestantPagerAdapter adapter = (ContestantPagerAdapter) carousel.getAdapter();
		List<String> names = new ArrayList<>();
		// Names are collected in adapter order, so the assertion checks their order as well as
		// which names appear.
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).name);
		}
		// TEC's contestants in their app order, named as TEC names them (the feed says "Benjamin
		// Stone"), the one the feed lacks included; then the feed's contestant that TEC lacks.
		assertEquals(asList("Ben Stone", "Amy Rivers", "Dan Hale", "Cara Moss"), names);
		assertEquals("Cara Moss", text(activity, R.id.contestant_name));
		assertEquals("Team Jennifer", text(activity, R.id.team_name));

		// Moves to page 0 without animation, and idle() is called before the header is read again.
		carousel.setCurrentItem(0, false);
		idle();
		assertEquals("Ben Stone", text(activity, R.id.contestant_name));
		assertEquals("Team Paloma", text(activity, R.id.team_name));

		// Both sources must have been asked: the contestants list from the backend, and the
		// "voice2016" config from TEC.
		assertTrue(!sBackend.getRequests("/contestants/").isEmpty());
		assertTrue(sTec.getConfigRequests().contains("voice2016"));
	}

	@Test
	public void aContestantsTabsShowTheServedVideosInstagramPhotosAndTweets() throws Exception {
		// Index 1 opens Amy Rivers, whose tag and Instagram handle the requests below must carry.
		ContestantsActivity activity = VotingRun.openContestant(VotingRun.startWithVoting().get(), 1);
		assertEquals("Amy Rivers", text(activity, R.id.contestant_name));

		AppTestSupport.tapControl(activity, activity.findViewById(R.id.ic_tab_videos));
		idle();
		final GridView videos = (GridView) activity.findViewById(R.id.latest_grid_view);
		// The grid must hold exactly this one title. titles() leaves out rows that are not
		// NewsItem.
		AppTestSupport.waitFor("the contestant's videos", () -> titles(videos).equals(asList("Blind audition highlights")));
		// Any single videos request whose query contains tags=amy-rivers is enough. Requests with
		// a null query are skipped.
		boolean tagged = false;
		for (BackendStandIn.Request r : sBackend.getRequests("/cms/list/videos/")) {
			tagged |= r.query != null && r.query.contains("tags=amy-rivers");
		}
		assertTrue("videos asked for with the contestant's tag", tagged);

		AppTestSupport.tapControl(activity, activity.findViewById(R.id.ic_tab_twitter));
		idle();
		final ListView tweets = (ListView) activity.findViewById(R.id.listview);
		AppTestSupport.waitFor("the contestant's tweets", () -> tweetTexts(tweets).equals(asList(
				"Thank you all for the votes last night!", "Rehearsals all day, see you Saturday")));

		// The Instagram tab asks for the photos before its fragment is attached and drops an answer
		// that comes back before then; turning the carousel to a contestant loads into the shown
		// tab. Its requests run in parallel, so the first is let finish before the turn.
		AppTestSupport.tapControl(activity, activity.findViewById(R.id.ic_tab_instagram));
		idle();
		// AsyncTask's shared pool is cast to ThreadPoolExecutor so its active count and queue can
		// be read.
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The first answer counts as finished only once the request has been recorded and the pool
		// has no running or queued task.
		AppTestSupport.waitFor("the first Instagram answer", () -> !sBackend.getRequests("/instagram/amyrivers/").isEmpty()
				&& tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		((ViewPager) activity.findViewById(R.id.contestant_carousel)).setCurrentItem(0, false);
		final GridView photos = (GridView) activity.findViewById(R.id.instagram_grid);
		// After the turn, the shown tab must reload for Ben Stone and hold exactly one photo, with
		// this URL.
		AppTestSupport.waitFor("Ben Stone's Instagram photos", () -> photos.getAdapter().getCount() == 1
				&& "http://127.0.0.1:18080/img/instagram/photo2.png".equals(photos.getAdapter().getItem(0)));
		assertEquals("Ben Stone", text(activity, R.id.contestant_name));
	}

	@Test
	public void aSignedInViewerSeesTheFollowRowThenEveryServedTweetOnAContestantsTwitterTab() throws Exception {
		// Twitter tokens an earlier run stored: the app signs in at start, so the tab has no login row.
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the stored tokens are in place before startWithVoting
		// runs.
		app.getSharedPreferences(app.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
				.putString("twitter_access_token", "1004-twitter-access-token")
				.putString("twitter_access_token_secret", "twitter-access-secret")
				.putString("screenname", "viewer").commit();
		MainActivity main = VotingRun.startWithVoting().get();
		// Waits until TweetStore's account reports user id 1004, matching the stored token.
		AppTestSupport.waitFor("the Twitter sign-in", () -> TweetStore.getInstance().getAccount().getUserId() == 1004);
		ContestantsActivity activity = VotingRun.openContestant(main, 1);

		AppTestSupport.tapControl(activity, activity.findViewById(R.id.ic_tab_twitter));
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		AppTestSupport.waitFor("the contestant's tweets", () -> tweetTexts(list).contains("Thank you all for the votes last night!"));
		// Passing the visible texts as the message means a failure shows what was on screen.
		assertTrue(AppTestSupport.visibleTexts(list).toString(), AppTestSupport.visibleTexts(list).contains(activity.getString(R.string.not_following_contestant)));

		// The served config shows the advert row first; scrolled to the end, the last served tweet is there.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		assertTrue(AppTestSupport.visibleTexts(list).toString(), AppTestSupport.visibleTexts(list).contains("Rehearsals all day, see you Saturday"));
	}

	/**
	 * Returns a TextView's current text as a plain String for assertEquals.
	 */
	private static String text(ContestantsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<>();
		Adapter adapter = grid.getAdapter();
		// A null adapter gives an empty list, so a waitFor condition can be checked before the
		// grid is filled.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof NewsItem) out.add(((NewsItem) adapter.getItem(i)).title);
		}
		return out;
	}

	private static List<String> tweetTexts(ListView list) {
		List<String> out = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Only twitter4j Status rows are collected; rows of any other type are skipped.
			if (adapter.getItem(i) instanceof Status) out.add(((Status) adapter.getItem(i)).getText());
		}
		return out;
	}
}
