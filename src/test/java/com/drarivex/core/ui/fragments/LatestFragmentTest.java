/*
 * Tests the LATEST tab of MainActivity against a backend whose data root is returned by
 * StandInRun.startOnCopy. Tests rewrite served files under that root (config, feed, VAST answers)
 * and write the originals back in finally. Before each test the main screen opens on the tab and
 * waits until the grid shows exactly the four ALL titles. Tests that change served files call
 * openLatestTab again, so a new main screen loads the changed data. The tests cover category
 * filtering, the article, gallery and video screens, advert slots around a video, date labels,
 * feed polling and a detail that fails to load. They check screens, player shadows and the
 * backend's received requests.
 */
package com.drarivex.core.ui.fragments;

import static com.drarivex.core.AppTestSupport.clickRow;
import static com.drarivex.core.ui.fragments.StandInRun.received;
import static com.drarivex.core.ui.fragments.StandInRun.rowTexts;
import static com.drarivex.core.AppTestSupport.advance;
import static com.drarivex.core.AppTestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.core.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.VideoNewsItemActivity;
import com.drarivex.shared.ui.utils.DateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The LATEST tab against the CMS stand-in (stubs/data/cms, vast, media).
 */
@RunWith(RobolectricTestRunner.class)
public class LatestFragmentTest {

	/**
	 * These are the titles of the ALL feed in grid order; openLatestTab waits for this exact list.
	 */
	private static final List<String> ALL = Arrays.asList("Live shows start Saturday", "Blind audition highlights",
			"Backstage at the blind auditions", "Coaches reveal their teams");

	/**
	 * This is the root of the served data. Editing files here changes the backend's answers for
	 * the rest of a test, so each test restores what it changes.
	 */
	private static Path sData;
	private MainActivity mMain;
	private GridView mGrid;

	@BeforeClass
	public static void startStandIn() throws Exception {
		sData = StandInRun.startOnCopy();
	}

	@AfterClass
	public static void stopStandIn() {
		StandInRun.stop();
	}

	@Before
	public void openLatestTab() throws Exception {
		// Each test, and each reopen after a file change, gets a new main screen on the LATEST
		// tab.
		mMain = StandInRun.startMain(StandInRun.LATEST_TAB);
		mGrid = (GridView) mMain.findViewById(R.id.latest_grid_view);
		// The feed loads asynchronously, so the grid is compared until it matches.
		waitFor("the ALL feed", () -> titles().equals(ALL));
	}

	private List<String> titles() {
		return rowTexts(mGrid, R.id.newsItemTitleText);
	}

	/**
	 * Searches the adapter's items rather than visible rows, skips items that are not NewsItem,
	 * and fails the test if no title matches.
	 */
	private int positionOf(String title) {
		for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
			Object item = mGrid.getAdapter().getItem(i);
			if (item instanceof NewsItem && ((NewsItem) item).title.equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no grid item " + title);
	}

	/** The shown views of the type under the root, in layout order. */
	private static <T extends View> List<T> shown(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		// isShown also checks ancestors, so a view inside a hidden parent is left out even though
		// the recursion still visits it.
		if (root.isShown() && type.isInstance(root)) out.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(shown(((ViewGroup) root).getChildAt(i), type));
		}
		return out;
	}

	/** The platform's player having prepared a clip of the given length. */
	private static MediaPlayer prepared(int durationMs) throws Exception {
		// The provider reports durationMs for any data source, so the MediaPlayer handed to a
		// prepared listener looks like a real prepared clip of that length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("http://127.0.0.1:18080/media/clip.mp4");
		mp.prepare();
		return mp;
	}

	@Test
	public void gridFillsFromTheFeedAndACategoryNarrowsIt() throws Exception {
		// Opening the tab fetched the ALL feed exactly once.
		assertEquals(1, received("/cms/list/all/").size());
		ViewGroup categories = (ViewGroup) mMain.findViewById(R.id.categoriesContainer);
		// ALL, VIDEOS, PHOTOS, ARTICLES from cms-manual-additions, then the served "Coaches"
		waitFor("the served category", () -> categories.getChildCount() == 5);
		// Index 4 is the fifth child, the served category after the four fixed ones.
		assertEquals("COACHES", ((TextView) categories.getChildAt(4).findViewById(R.id.categoryText)).getText().toString());

		// Child 1 is VIDEOS, which leaves only the one video item.
		categories.getChildAt(1).performClick();
		waitFor("the VIDEOS feed", () -> titles().equals(Arrays.asList("Blind audition highlights")));

		categories.getChildAt(4).performClick();
		waitFor("the Coaches feed", () -> titles().equals(Arrays.asList("Coaches reveal their teams")));
		// The most recent list request carries the category as tags=coaches.
		assertTrue(received("/cms/list/").get(received("/cms/list/").size() - 1).query.contains("tags=coaches"));
	}

	@Test
	public void articleAndGalleryShowTheServedDetail() throws Exception {
		clickRow(mGrid, positionOf("Live shows start Saturday"));
		ArticleNewsItemActivity article = AppTestSupport.follow(mMain, ArticleNewsItemActivity.class).get();
		WebView body = (WebView) article.findViewById(R.id.articleNewsMainText);
		// The article body is loaded with loadDataWithBaseURL, so the shadow's record of that call
		// is awaited and then searched for the served text.
		waitFor("the article body", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The live shows begin on Saturday at 7:30pm."));
		assertEquals("Live shows start Saturday", ((TextView) article.findViewById(R.id.newsItemTitleText)).getText().toString());
		assertEquals(1, received("/cms/detail/104/").size());
		// The same gesture check as on the terms page, here on the article screen.
		AppTestSupport.swipeThenXOpensServerSettings(article, article.findViewById(R.id.articleNewsItemFragment));

		clickRow(mGrid, positionOf("Backstage at the blind auditions"));
		GalleryNewsItemGridActivity gallery = AppTestSupport.follow(mMain, GalleryNewsItemGridActivity.class).get();
		GridView photos = (GridView) gallery.findViewById(R.id.galleryNewsItemPhotoGrid);
		// The adapter is set only after the detail arrives, so both it and its three photos are
		// awaited.
		waitFor("the gallery photos", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 3);
		assertEquals("Backstage at the blind auditions", ((TextView) gallery.findViewById(R.id.newsItemTitleText)).getText().toString());

		// Tapping the second photo (index 1) opens the full view on page 1 with that photo's
		// caption.
		photos.getAdapter().getView(1, null, photos).performClick();
		GalleryNewsItemFullActivity full = AppTestSupport.follow(gallery, GalleryNewsItemFullActivity.class).get();
		ViewPager pager = (ViewPager) full.findViewById(R.id.galleryFullViewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Warming up in the wings", ((TextView) full.findViewById(R.id.textDescription)).getText().toString());
		// Paging to index 2 updates the caption, so the description follows the current page.
		pager.setCurrentItem(2);
		assertEquals("The band rehearses", ((TextView) full.findViewById(R.id.textDescription)).getText().toString());
	}

	@Test
	public void videoItemPlaysTheServedVideoAfterThePreroll() throws Exception {
		// the bundled interstitial-ad-preroll holds the video for an interstitial, which Flurry leaves unfilled
		clickRow(mGrid, positionOf("Blind audition highlights"));
		VideoNewsItemActivity video = AppTestSupport.follow(mMain, VideoNewsItemActivity.class).get();
		VideoView view = (VideoView) video.findViewById(R.id.videoNewsItemStandard);
		ShadowVideoView player = shadowOf(view);
		// The preroll URL is awaited because it is set after the VAST answer, and either the mp4
		// or its 3gp variant is accepted.
		waitFor("the preroll advert", () -> player.getVideoURIString() != null);
		assertTrue(player.getVideoURIString(), player.getVideoURIString().matches("http://127.0.0.1:18080/media/preroll(-3gp)?\\.mp4"));
		assertTrue(received("/vast/android/preroll/adpos=last/").size() == 1);

		// the advert's controls: no seeking, and a finger on its link button opens the ClickThrough of the VAST feed
		// and sends its ClickTracking, once
		player.getOnPreparedListener().onPrepared(prepared(10000));
		ViewGroup controls = (ViewGroup) view.getParent();
		SeekBar seekBar = shown(controls, SeekBar.class).get(0);
		assertFalse(seekBar.isEnabled());
		// The advert shows two image buttons, and index 1 is its link button.
		List<ImageButton> buttons = shown(controls, ImageButton.class);
		assertEquals(2, buttons.size());
		// tap needs a laid-out width to aim at, so layout is awaited first.
		waitFor("the advert's controls laid out", () -> buttons.get(1).getWidth() > 0);
		AppTestSupport.tap(video, buttons.get(1));
		assertEquals("http://127.0.0.1:18080/pages/advert.html", shadowOf(video).getNextStartedActivity().getDataString());
		waitFor("the advert's click tracking", () -> received("/vast/track/click").size() == 1);

		// the advert ends: the player is asked for the main rendition of the served detail
		player.getOnCompletionListener().onCompletion(null);
		// Completion of the advert sets the main rendition, high or low, on the same VideoView.
		assertTrue(player.getVideoURIString(), player.getVideoURIString().matches("http://127.0.0.1:18080/media/main-(high|low)\\.mp4"));
		waitFor("the advert's complete tracking", () -> received("/vast/track/complete").size() == 1);
		// Finishing the advert does not send the click tracking again; it stays at one.
		assertEquals(1, received("/vast/track/click").size());

		// the main video seeks to where its seek bar is tapped, and has no link button
		player.setDuration(60000);
		// With a duration of 60000 ms, a tap at the seek bar's midpoint maps to about 30000 ms;
		// the check allows 25000 to 35000.
		player.getOnPreparedListener().onPrepared(prepared(60000));
		// Only one image button is shown now, since the main video has no link button.
		assertEquals(1, shown(controls, ImageButton.class).size());
		long now = SystemClock.uptimeMillis();
		float x = seekBar.getWidth() / 2f, y = seekBar.getHeight() / 2f;
		// A down and up at the same point in the bar's centre count as a tap, not a drag.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(String.valueOf(view.getCurrentPosition()), view.getCurrentPosition() > 25000 && view.getCurrentPosition() < 35000);
	}

	@Test
	public void videoPlaysTheFilledSlotsAroundThoseWithNoFillThenCloses() throws Exception {
		Path config = sData.resolve("config.json");
		Path firstPreroll = sData.resolve("vast/android/preroll/adpos=1/_.xml");
		Path postroll = sData.resolve("vast/android/postroll/_/_.xml");
		String servedConfig = new String(Files.readAllBytes(config), UTF_8);
		// The original bytes are kept so the finally block can put the served postroll back
		// unchanged.
		byte[] servedPostroll = Files.readAllBytes(postroll);
		try {
			// two prerolls, the first and the postroll answered with VAST's "no ad"
			Files.write(config, servedConfig.replaceFirst("\"config\": \\{", "\"config\": {\"prerollads-android\": 2,").getBytes(UTF_8));
			Files.createDirectories(firstPreroll.getParent());
			// The first preroll slot answers VAST's "no ad", so the clip that plays comes from the
			// last slot.
			Files.copy(sData.resolve("vast/no-ad.xml"), firstPreroll);
			Files.copy(sData.resolve("vast/no-ad.xml"), postroll, StandardCopyOption.REPLACE_EXISTING);
			// Reopening the tab makes a new main screen load the edited config.
			openLatestTab();

			clickRow(mGrid, positionOf("Blind audition highlights"));
			VideoNewsItemActivity video = AppTestSupport.follow(mMain, VideoNewsItemActivity.class).get();
			ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoNewsItemStandard));
			waitFor("the second preroll", () -> player.getVideoURIString() != null);
			assertTrue(player.getVideoURIString(), player.getVideoURIString().matches("http://127.0.0.1:18080/media/preroll(-3gp)?\\.mp4"));
			// Each slot was requested once, showing the unfilled first slot was skipped rather
			// than retried.
			assertEquals(1, received("/vast/android/preroll/adpos=1/").size());
			assertEquals(1, received("/vast/android/preroll/adpos=last/").size());

			// The first completion ends the preroll and starts the main video; the second ends the
			// main video, and with the postroll unfilled the screen closes.
			player.getOnCompletionListener().onCompletion(null);
			assertTrue(player.getVideoURIString(), player.getVideoURIString().matches("http://127.0.0.1:18080/media/main-(high|low)\\.mp4"));
			player.getOnCompletionListener().onCompletion(null);
			waitFor("the screen to close after the main video", video::isFinishing);
			assertEquals(1, received("/vast/android/postroll/adpos=last/").size());
		} finally {
			Files.write(config, servedConfig.getBytes(UTF_8));
			// deleteIfExists removes the slot file the test created, which had no original to
			// restore.
			Files.deleteIfExists(firstPreroll);
			Files.write(postroll, servedPostroll);
		}
	}

	@Test
	public void theUnfilledPostrollAfterAVideoStartsNoSecondVideo() throws Exception {
		Path config = sData.resolve("config.json");
		String servedConfig = new String(Files.readAllBytes(config), UTF_8);
		try {
			// interstitial adverts with no preroll, only a postroll; the ad network fills none, which counts as it closing
			Files.write(config, servedConfig.replaceFirst("\"config\": \\{",
					"\"config\": {\"interstitial-ad-preroll\": false, \"interstitial-ad-postroll\": true,").getBytes(UTF_8));
			openLatestTab();

			int row = positionOf("Blind audition highlights");
			mGrid.setSelection(row);
			advance(100);
			// After setSelection brings the row into view, row minus getFirstVisiblePosition is
			// its index among the grid's child views.
			AppTestSupport.tap(mMain, mGrid.getChildAt(row - mGrid.getFirstVisiblePosition()));
			advance(1000);
			VideoNewsItemActivity video = AppTestSupport.follow(mMain, VideoNewsItemActivity.class).get();
			ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoNewsItemStandard));
			// the video's own adverts and the video play to their ends, and its screen closes
			for (String clip : Arrays.asList("preroll", "main-(high|low)", "postroll")) {
				// Each clip is awaited by URL and then completed, in the order preroll, main,
				// postroll.
				waitFor("the " + clip + " clip", () -> player.getVideoURIString() != null
						&& player.getVideoURIString().matches("http://127.0.0.1:18080/media/" + clip + "(-3gp)?\\.mp4"));
				player.getOnCompletionListener().onCompletion(null);
			}
			waitFor("the video screen to close", video::isFinishing);

			// Android hands the closed screen's result back to the main screen, which asks for the postroll
			shadowOf(mMain).receiveResult(video.getIntent(), Activity.RESULT_CANCELED, null);
			advance(1000);
			assertNull(shadowOf(mMain).getNextStartedActivity());
		} finally {
			Files.write(config, servedConfig.getBytes(UTF_8));
		}
	}

	@Test
	public void datesShowTheAgeUnderADayAndTheDateFromADay() throws Exception {
		Path feed = sData.resolve("cms/list/all.json");
		String served = new String(Files.readAllBytes(feed), UTF_8);
		long now = System.currentTimeMillis();
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// Dates are computed from the current time, so the labels are checked relative to now.
		Date twoDaysAgo = new Date(now - 48 * DateUtils.MILLIS_PER_HOUR);
		try {
			// whole hours, whole days and seconds old
			Files.write(feed, served.replaceFirst("2016-03-03T09:00:00", iso.format(new Date(now - 3 * DateUtils.MILLIS_PER_HOUR)))
					.replaceFirst("2016-03-02T21:00:00", iso.format(twoDaysAgo))
					.replaceFirst("2016-03-02T10:00:00", iso.format(new Date(now - 20000))).getBytes(UTF_8));
			openLatestTab();
			List<String> dates = rowTexts(mGrid, R.id.newsItemDateText);
			assertEquals(Arrays.asList("3h ago", new SimpleDateFormat("dd MMM").format(twoDaysAgo), "Just now"),
					dates.subList(0, 3));
		} finally {
			Files.write(feed, served.getBytes(UTF_8));
		}
	}

	@Test
	public void theOpenTabPollsItsFeedEachInterval() throws Exception {
		Path feed = sData.resolve("cms/list/all.json");
		String served = new String(Files.readAllBytes(feed), UTF_8);
		// cmsPollInterval is in seconds; multiplying by 1000 gives the milliseconds to advance the
		// clock.
		long interval = Config.getInstance().getConfigJson().cmsPollInterval * 1000L;
		try {
			// a story published after the tab was opened
			Files.write(feed, served.replaceFirst("\\[", "[{\"id\": 105, \"headline\": \"Live show line-up announced\", \"description\": \"\","
					+ " \"url\": \"http://127.0.0.1:18080/cms/detail/104/\", \"share_url\": \"\", \"thumbnail\": \"\", \"tags\": \"live\","
					+ " \"data\": {\"youtube_360\": false}, \"category\": \"\", \"publication_date\": \"2016-03-04T09:00:00\", \"content_type\": 1},")
					.getBytes(UTF_8));
			advance(interval);
			waitFor("the new story", () -> titles().contains("Live show line-up announced"));
			// One advance of the interval gives the second feed request, and the next advance the
			// third.
			assertEquals(2, received("/cms/list/all/").size());
			advance(interval);
			waitFor("the next poll", () -> received("/cms/list/all/").size() == 3);
		} finally {
			Files.write(feed, served.getBytes(UTF_8));
		}
	}

	@Test
	public void anItemWhoseDetailCannotBeFetchedClosesItsScreen() throws Exception {
		// The item is built in the test, and its detail path has no served data, so the screen's
		// fetch gets a 404.
		NewsItem gone = new NewsItem();
		gone.id = 999;
		gone.title = "Withdrawn story";
		gone.detail_url = "http://127.0.0.1:18080/cms/detail/999/";
		gone.pubdateUtc = new java.util.Date();
		gone.type = NewsItem.TYPE_ARTICLE;
		ArticleNewsItemActivity.launch(mMain, gone);
		ArticleNewsItemActivity article = AppTestSupport.follow(mMain, ArticleNewsItemActivity.class).get();
		// The title from the passed item shows before the detail fails, and the screen then closes
		// by itself.
		assertEquals("Withdrawn story", ((TextView) article.findViewById(R.id.newsItemTitleText)).getText().toString());
		waitFor("the screen to close on the 404", article::isFinishing);
		assertEquals(1, received("/cms/detail/999/").size());
	}
}
