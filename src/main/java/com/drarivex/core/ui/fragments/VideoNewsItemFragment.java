/*
 * Plays a news item's video in one of three ways: a YouTube player fragment, a YouTube embed
 * loaded as HTML into a WebView, or a VideoView that plays a run of slots made of preroll ads, the
 * main rendition and postroll ads. On the VideoView path, mVideoItems holds one entry per slot. Ad
 * slots start null and are filled by a background VAST request, while mNextVideo and mCurrentVideo
 * walk the list in playStandardVideoIfNeeded. MediaPlayer callbacks move the walk on and send
 * tracking, and a Handler polls for an ad's midpoint. When no slot remains, the host activity's
 * listener is told; the YouTube paths finish the activity instead.
 */
package com.drarivex.core.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.utils.VASTFeedParser;
import com.drarivex.core.ui.utils.VideoItem;
import com.drarivex.core.ui.views.VideoControllerView;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements the MediaPlayer listeners for the VideoView, the controller's control interface so
 * VideoControllerView can drive the VideoView, and the YouTube player callbacks.
 */
public class VideoNewsItemFragment extends NewsItemFragment implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		VideoControllerView.VideoPlayerControl,
		YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener
{
	/**
	 * Callback the host activity must implement; onAttach enforces this by casting the activity.
	 */
	public interface VideoNewsItemFragmentListener
	{
		/**
		 * Called when every slot of the standard run has played or been skipped, from
		 * playStandardVideoIfNeeded or handleVideoCompleted.
		 */
		void onVideoFinished();
	}

	/**
	 * Message code for the midpoint poll: first sent, delayed, from onPrepared, then resent each
	 * second by MessageHandler until checkForMidpoint returns true.
	 */
	private static final int MIDPOINT = 1;

	/**
	 * Set only on the standard path and stays null on the YouTube paths, which is why the
	 * player-control methods test it.
	 */
	private VideoView mStandardVideoView;
	private View mLoadingSpinner;
	/**
	 * Shared by every ad request's HTTP client, so cookies set by the ad server carry over from
	 * one request to the next.
	 */
	private PersistentCookieStore mCookieStore;
	/**
	 * Slot list with preroll ads first, the main video at index preRolls(), then postroll ads; a
	 * null entry means that slot has not been fetched yet.
	 */
	private List<VideoItem> mVideoItems;
	/**
	 * Slot now playing; -1 until the first slot starts, so getCurrentVideo returns null before
	 * then.
	 */
	private int mCurrentVideo = -1;
	/**
	 * Slot that playStandardVideoIfNeeded tries next; after a slot starts it is one past
	 * mCurrentVideo.
	 */
	private int mNextVideo = 0;
	private VideoControllerView mVideoController;
	/**
	 * Passed to cueVideo as the YouTube video ID; stays empty if the item has no renditions.
	 */
	private String mURL;
    private YouTubePlayer mPlayer;
    private WebView mYouTubeVideoView;
    /**
     * Saved by pause() and restored by onResume.
     */
    private int mPausePosition = 0;
	private VideoNewsItemFragmentListener mListener;

	/** A handler to deal with messages */
	private Handler mHandler = new MessageHandler(this);

	/** the news item - saves loads of cast */
	private NewsItemDetails mCMSItem;

	/** Track whether we should send the ordinary tracking onto the next resume */
	private boolean mDontSendTrackingOnNextResume = false;

	/**
	 * Restores standard playback at the position saved by pause(); on the YouTube paths
	 * mStandardVideoView is null and only the analytics call runs.
	 */
	@Override
	public void onResume()
	{
		AppAnalytics.getInstance().startVideoViewOnScreen();

		if (mStandardVideoView != null) {
			mStandardVideoView.seekTo(mPausePosition);
			mStandardVideoView.resume();
			mStandardVideoView.start();
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		AppAnalytics.getInstance().endVideoViewOnScreen();

		// pause() saves the position and sets the flag that stops onPrepared from sending start
		// tracking a second time.
		pause();

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails here with a message naming it.
			mListener = (VideoNewsItemFragmentListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement VideoNewsItemFragmentListener");
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.frag_video_news_item;
	}

	@Override
	protected void populateViewDetails(View view, NewsItemDetails item) {
		// A YouTube-quality rendition selects a YouTube path, and the boolean resource then
		// chooses the WebView embed over the player fragment. mCMSItem is set before branching
		// because preRolls() reads it.
		NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);
		mCMSItem = item;

		if (rend != null) {
			boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);
			if (use_iframe) {
				populateViewDetailsForYouTubeIFrame(view, item);
			}
			else {
				populateViewDetailsForYouTube(view, item);
			}
		}
		else {
			populateViewDetailsForStandard(view, item);
		}
	}


	protected void populateViewDetailsForYouTube(View view, NewsItemDetails item)
	{
		// The player fragment is added into the videoNewsItemFragment container, and the first
		// rendition's url is used as the video ID.
		YouTubePlayerSupportFragment player_frag = YouTubePlayerSupportFragment.newInstance();

		if (getActivity() != null) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.videoNewsItemFragment, player_frag);
			fragmentTransaction.commitAllowingStateLoss();

			ConfigJson config = Config.getInstance().getConfigJson();
			// Passing this sends the result to onInitializationSuccess or onInitializationFailure.
			player_frag.initialize(config.youtubeApiKey, this);
		}

		mURL = "";

		if (item.renditions.length > 0) {
			mURL = item.renditions[0].url;
			EchoAnalytics.getInstance().logVideoPlayback(mURL);
		}
	}

	protected void populateViewDetailsForYouTubeIFrame(View view, NewsItemDetails item)
	{
		// The first rendition's url is taken as the YouTube video ID and put into the embed HTML.
		mYouTubeVideoView = (WebView) view.findViewById(R.id.videoNewsItemIFrame);
		mYouTubeVideoView.setVisibility(View.VISIBLE);

		if (item.renditions.length > 0) {
			String videoId = item.renditions[0].url;
			playYouTubeVideoIfNeeded(videoId);
		}
	}

	/**
	 * Builds the slot list with the main rendition at index preRolls(). For example, with 2
	 * prerolls and 1 postroll, slots 0 and 1 are ads, slot 2 is the main video and slot 3 is the
	 * postroll.
	 */
	protected void populateViewDetailsForStandard(View view, NewsItemDetails item)
	{
		setDismissable(false);

		mStandardVideoView = (VideoView) view
				.findViewById(R.id.videoNewsItemStandard);
		mStandardVideoView.setOnPreparedListener(this);
		mStandardVideoView.setOnCompletionListener(this);
		mStandardVideoView.setOnErrorListener(this);
		mStandardVideoView.setVisibility(View.VISIBLE);

		// Persistent cookie store will allow us to store cookies offline,
		// saves the need to save the raw data ourself
		mCookieStore = new PersistentCookieStore(getActivity());

		mLoadingSpinner = view.findViewById(R.id.videoLoadingSpinner);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		/* set up the videos */
		mVideoItems = new ArrayList<VideoItem>(totalVideos());

		// The list is filled with nulls so set() can place items by index; capacity alone would
		// make set() throw.
		for (int idx = 0; idx < totalVideos(); idx++) {
			mVideoItems.add(null);
		}

		VideoItem mainItem = new VideoItem();
		// Uses the high rendition on wifi and the low one otherwise. An empty URL makes
		// playStandardVideoIfNeeded skip the main slot.
		mainItem.url = getMainVideoURL(item, false);

		mVideoItems.set(preRolls(), mainItem);

		// A failure while setting up the controller is reported through onError but does not stop
		// the playback request below.
		try {
			mVideoController = new VideoControllerView(this.getActivity());
			mVideoController.setMediaPlayer(this);
			mVideoController.setAnchorView((FrameLayout) mStandardVideoView.getParent());

			AppAnalytics.getInstance().goodItemForMainVideo();

			/* make sure the controller is shown whenever the view is touched */
			mStandardVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						result = true;
						if (!mVideoController.isShowing()) {
							mVideoController.show();
						}
					}

					return result;
				}

			});

			/* hide controller view on touch (if needed) */
			mVideoController.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						result = true;
						if (mVideoController.isShowing()) {
							mVideoController.hide();
						}
					}

					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
		}

		// With no prerolls, slot 0 is the main item already in place, so nothing is fetched and
		// playback starts at once.
		requestNextVideo(0);
		playStandardVideoIfNeeded();
	}

	/**
	 * Fetches only ad slots: indices below preRolls() and those after the main slot up to
	 * totalVideos()-1. The main slot and out-of-range indices are ignored. Ads are requested as
	 * playback reaches them, not all at the start.
	 */
	private void requestNextVideo(int slot)
	{
		Log.debug(VideoNewsItemFragment.class, "requestNextVideo(): slot - " + slot);

		boolean postroll = (slot > preRolls() && slot < totalVideos());

		if (isPreroll(slot) || postroll) {
			requestAdSlot(slot);
		}
	}

	/**
	 * A malformed URL marks the slot failed right away; the caller's following
	 * playStandardVideoIfNeeded then skips it. Otherwise the VAST feed is fetched in the
	 * background.
	 */
	private void requestAdSlot(final int slot)
	{
		Log.debug(VideoNewsItemFragment.class, "requestAdSlot(): slot - " + slot);

		URL url = null;

		try {
			if (isPreroll(slot)) {
				url = new URL(preAdURL(slot));
			}
			else {
				// Postroll index: with 2 prerolls, slot 3 becomes 3-2-1 = postroll 0.
				url = new URL(postAdURL(slot - preRolls() - 1)); //skip the main video slot
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url == null) {
			VideoItem item = new VideoItem();
			item.hasFailed = true;
			mVideoItems.set(slot, item);
		}
		else {
			// Fetches and parses in the background, then stores the result on the main thread. A
			// non-2xx status or an I/O error gives a failed item, so the walk steps over it.
			class RetrieveAdTask extends AsyncTask<URL, Void, VideoItem> {

				@Override
				protected VideoItem doInBackground(URL... urls)
				{
					SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.setCookieStore(mCookieStore);

					try {
						HttpGet httpGet = new HttpGet(urls[0].toURI());
						/* Specific User Agent for tracking purposes */
						httpGet.setHeader("User-Agent", config.trackingUserAgentAndroid);
						HttpResponse response = httpClient.execute(httpGet);
						StatusLine sLine = response.getStatusLine();
						int sCode = sLine.getStatusCode();

						// Integer division accepts 200 to 299; for example 204/100 is 2.
						if ((sCode / 100) == 2) {
							VASTFeedParser vastFeedParser = new VASTFeedParser();
							return vastFeedParser.parse(response.getEntity().getContent());
						}
					} catch (IOException | URISyntaxException e) {
					} finally {
						// The return expression is evaluated before finally runs, so the feed is
						// fully parsed before the connection manager shuts down.
						httpClient.getConnectionManager().shutdown();
					}

					/* If we've got here something has gone wrong! */
					VideoItem item = new VideoItem();
					item.hasFailed = true;
					return item;
				}

				@Override
				protected void onPostExecute(VideoItem result)
				{
					// Filling the slot and retrying lets the walk continue if it was waiting on
					// this null slot.
					mVideoItems.set(slot, result);
					playStandardVideoIfNeeded();
				}
			}

			RetrieveAdTask task = new RetrieveAdTask();
			task.execute(new URL[]{url});
		}
	}

	private int totalVideos()
	{
		// For example, 2 prerolls + main + 1 postroll gives 4 slots.
		return preRolls() + 1 + postRolls();
	}

	private int preRolls()
	{
		// Zero when the item blocks adverts, otherwise the configured count. Needs mCMSItem to be
		// set.
		int result = 0; //default rolls

		if (mCMSItem.block_adverts) {
			result = 0; // passed back from cms
		}
		else {
            ConfigJson config = Config.getInstance().getConfigJson();
            result = config.videoPrerollAds;
		}

		return result;
	}

	/**
	 * Taken from the config alone, whether or not the item blocks adverts.
	 */
	private int postRolls()
	{
        ConfigJson config = Config.getInstance().getConfigJson();
		return config.videoPostrollAds;
	}

	/**
	 * Iterate through the advertising slots for this video (and the main rendition)
	 * working out what to do.
	 */
	private void playStandardVideoIfNeeded()
	{
		Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded()");

		// Stops any slot still playing so the next one replaces it.
		if (mStandardVideoView.isPlaying()) {
			Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded(): mStandardVideoView.stopPlayback()");
			mStandardVideoView.stopPlayback();
		}

		// This walks forward from mNextVideo. A null slot stops the loop until its fetch
		// completes, and a failed slot or one with no URL is stepped over, requesting the slot
		// after it.
		while (mNextVideo < totalVideos()) {
			VideoItem video = mVideoItems.get(mNextVideo);

			if (video == null) {
				Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded(): Hasn't been retrieved yet");
				return;
			}
			else if (video.hasFailed || video.url == null || video.url.isEmpty()) {
				Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded(): item.hasFailed");
				mNextVideo++;
				requestNextVideo(mNextVideo);
				continue;
			}

			Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded(): " + video.url);

			// Set before setVideoURI so that onPrepared, onCompletion and onError act on this
			// slot.
			mCurrentVideo = mNextVideo; //remember what we're current playing
			mNextVideo++; //skip to the next video

			if (video.url != null && !video.url.isEmpty()) {
				mStandardVideoView.setVideoURI(Uri.parse(video.url));
				mStandardVideoView.start();

				if (mCMSItem != null) {
					AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
				}
			}

			return;
		}

		// No slot is left to play, as after the last one played.
		Log.debug(VideoNewsItemFragment.class, "playVideoIfNeeded(): no slot left");
		// Reached when every remaining slot failed or had no URL, so the listener is called here
		// and not from handleVideoCompleted.
		mListener.onVideoFinished();
	}

	private long retrieveVideoDuration(VideoItem video)
	{
		long total = 0;

		if (video.duration != null && video.duration.length() > 0)
		{
			// Parsed in UTC, so the epoch milliseconds equal the elapsed time; "00:01:30" gives
			// 90000 ms, then 90 seconds. An empty or unparseable value gives 0.
			DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = null;

			try {
				date = formatter.parse(video.duration);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (date != null) {
				total = date.getTime() / 1000; // Convert to seconds
			}
		}

		return total;
	}

	private boolean isPreroll(int slot)
	{
		// For example, with 2 prerolls, slots 0 and 1 are prerolls.
		return slot < preRolls();
	}

	/**
	 *
	 * @param pre_slot the index of this preroll
     */
	private String preAdURL(int pre_slot)
	{
            // The current time in milliseconds serves as the random value, so each request URL
            // differs.
            ConfigJson config = Config.getInstance().getConfigJson();

			long rand = System.currentTimeMillis();
			String result;

			if (Utils.isTablet()) {
				result = config.videoAdserverPathAndroidTablet + config.videoAdPrerollPostfix;
			}
			else {
				result = config.videoAdserverPathAndroid + config.videoAdPrerollPostfix;
			}

			// Non-last prerolls get a 1-based position and the last gets "last"; with 3 prerolls,
			// slot 0 gives adpos=1, slot 1 gives adpos=2 and slot 2 gives adpos=last. A single
			// preroll is always "last".
			if (pre_slot < (preRolls() - 1)) {
				result += "/adpos=%d/random=%d";
				result = String.format(result, pre_slot + 1, rand);
			}
			else {
				result += "/adpos=last/random=%d";
				result = String.format(result, rand);
			}

			return result;
	}

	/**
	 *
	 * @param post_slot the index of this postroll
     */
	private String postAdURL(int post_slot)
	{
            ConfigJson config = Config.getInstance().getConfigJson();
			long rand = System.currentTimeMillis();
			String result;

			if (Utils.isTablet()) {
				result = config.videoAdserverPathAndroidTablet + config.videoAdPostrollPostfix;
			}
			else {
				result = config.videoAdserverPathAndroid + config.videoAdPostrollPostfix;
			}

			// Same rule over postroll indices; with 2 postrolls, index 0 gives adpos=1 and index 1
			// gives adpos=last.
			if (post_slot < (postRolls() - 1)) {
				result += "/adpos=%d/random=%d";
				result = String.format(result, post_slot + 1, rand);
			}
			else {
				result += "/adpos=last/random=%d";
				result = String.format(result, rand);
			}

			return result;
	}

	protected boolean allowSeeking()
	{
		// False until a slot has started; after that it is the current slot's allowSeek.
		boolean result = false;

		if (mCurrentVideo >= 0) {
			VideoItem item = getCurrentVideo();

			if (item != null) {
				result = item.allowSeek;
			}
		}

		return result;
	}

	protected String getMainVideoURL(NewsItemDetails details, boolean forceiPhone)
	{
		// Stays empty when the chosen quality has no rendition.
		String result = "";

		if (Utils.hasWifi()) {
			/* This will be "wifi" high quality */
			NewsItemDetails.NewsVideo rend = details.renditionForQuality(NewsItemDetails.VideoQuality.HIGH);

			if (rend != null) {
				result = rend.url;
			}
		}
		else {
			NewsItemDetails.NewsVideo rend = details.renditionForQuality(NewsItemDetails.VideoQuality.LOW);

			if (rend != null) {
				result = rend.url;
			}
		}

		return result;
	}


	/**
	 * Get the current video item
	 *
	 * @return the VideoItem o null, if none / invalid
	 */
	private VideoItem getCurrentVideo()
	{
		// Null while mCurrentVideo is still -1.
		VideoItem result = null;

		if (mCurrentVideo >= 0) {
			result = mVideoItems.get(mCurrentVideo);
		}

		return result;
	}

	/* Methods of the VideoControllerView.VideoPlayerControl interface *************/

	@Override
	public boolean canPause()
	{
		// These control methods return false or 0 when mStandardVideoView is null, as on the
		// YouTube paths.
		return (mStandardVideoView != null && mStandardVideoView.canPause());
	}

	@Override
	public int getBufferPercentage()
	{
		int result = 0;

		if (mStandardVideoView != null) {
			result = mStandardVideoView.getBufferPercentage();
		}

		return result;
	}

	@Override
	public int getCurrentPosition()
	{
		int result = 0;

		if (mStandardVideoView != null) {
			result = mStandardVideoView.getCurrentPosition();
		}

		return result;
	}

	@Override
	public int getDuration()
	{
		int result = 0;

		if (mStandardVideoView != null) {
			result = mStandardVideoView.getDuration();
		}

		return result;
	}

	@Override
	public boolean isPlaying()
	{
		return (mStandardVideoView != null && mStandardVideoView.isPlaying());
	}

	@Override
	public void pause()
	{
		if (mStandardVideoView != null) {
			mStandardVideoView.pause();

            /* remember the position and skip the start tracking when playback
            is prepared again after resuming */
            mPausePosition = mStandardVideoView.getCurrentPosition();
            mDontSendTrackingOnNextResume = true;
        }
	}

	@Override
	public void seekTo(int pos)
	{
		if (mStandardVideoView != null) {
			mStandardVideoView.seekTo(pos);
		}
	}

	@Override
	public void start()
	{
        if (mStandardVideoView != null) {
            mDontSendTrackingOnNextResume = false;
            mStandardVideoView.start();
        }
	}

	/* Methods of MediaPlayer.OnPreparedListener interface *****************/

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.debug(VideoNewsItemFragment.class, "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());

		// Runs once per slot after setVideoURI; handleVideoCompleted disables the controller
		// between slots, so it is enabled again here.
		mVideoController.setEnabled(true);

		/* hide spinner, default to showing the controller view for more time */
		mLoadingSpinner.setVisibility(View.GONE);
		mVideoController.show(10);

		/* inform the tracking of the start */
		VideoItem currentItem = getCurrentVideo();

		// pause() sets this flag so that the re-prepare after resuming does not report a second
		// start. The flag is cleared after it has skipped one start, or when play is pressed on the
		// controller.
		if (!mDontSendTrackingOnNextResume)
		{
			// currentItem is not null here because mCurrentVideo is set before the URI that led to
			// this callback.
			currentItem.sendStartTracking();
		}
		else
		{
			mDontSendTrackingOnNextResume = false;
		}

		// A 30000 ms clip gets its first midpoint check after 15000 ms. An unknown duration (zero
		// or less) waits 5000 ms, and MessageHandler then retries every second.
		int duration = mp.getDuration();

		Message msg = mHandler.obtainMessage(MIDPOINT);

		if (duration > 0) {
			Log.debug(VideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after " + (duration / 2) + "ms");
			mHandler.sendMessageDelayed(msg, duration / 2);
		}
		else {
			Log.debug(VideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after 5000ms");
			mHandler.sendMessageDelayed(msg, 5000);
		}
	}

	/* Methods of MediaPlayer.OnCompletionListener interface *****************/

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.debug(VideoNewsItemFragment.class, "onCompletion()");
		handleVideoCompleted();
	}

	private void handleVideoCompleted()
	{
		// Sends complete tracking and cancels the pending midpoint check so it cannot fire against
		// the next slot.
		getCurrentVideo().sendCompleteTracking();

		mHandler.removeMessages(MIDPOINT);

		// While slots remain, the controller is disabled and the spinner shown until the next slot
		// is prepared.
		if (mNextVideo < totalVideos()) {
			mVideoController.setEnabled(false);
			mLoadingSpinner.setVisibility(View.VISIBLE);

			/* Go with whatever is there */
			requestNextVideo(mNextVideo);
			playStandardVideoIfNeeded();
		}
		else
		{
			mListener.onVideoFinished();
		}
	}

	/* Methods of MediaPlayer.OnErrrorListener interface *****************/

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.debug(VideoNewsItemFragment.class, "onError()");

		// Marks the current slot failed and moves on to the next one.
		AppAnalytics.getInstance().videoPlaybackError(what, extra);

		/* inform the tracking */
		getCurrentVideo().sendFailedTracking();

		VideoItem currentItem = getCurrentVideo();
		currentItem.hasFailed = true;

		mHandler.removeMessages(MIDPOINT);

		/* Go with what we've got */
		requestNextVideo(mNextVideo);
		playStandardVideoIfNeeded();

		// Returning true tells MediaPlayer the error was handled, so OnCompletionListener is not
		// called as well and the slot is not counted as completed.
		return true;
	}

	public boolean canSeek()
	{
		// Ads cannot be seeked; before any slot starts this is false.
		boolean result = false;
		VideoItem currentItem = getCurrentVideo();

		if (currentItem != null) {
			result = !currentItem.isAd;
		}

		return result;
	}

	/**
	 * Check to see if this rendition has a clickthrough URL
	 * @return true, if it does... else false
	 */
	public boolean hasClickthrough()
	{
		VideoItem currentItem = getCurrentVideo();

		// Uses the same check as clickThrough, so the controller can show the option only when
		// clicking would act.
		return (currentItem != null && currentItem.clickThruURL != null && !currentItem.clickThruURL.isEmpty());
	}

	/**
	 * Open up a browser and send the user over
	 */
	public void clickThrough()
	{
		VideoItem currentItem = getCurrentVideo();

        if (currentItem != null && currentItem.clickThruURL != null && !currentItem.clickThruURL.isEmpty())
		{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentItem.clickThruURL));
            // Opens the ad's URL through ACTION_VIEW, then sends click tracking.
            startActivity(intent);
            currentItem.sendClickTracking();
        }
	}

	public boolean checkForMidpoint()
	{
		// Returns true once playback passes half the duration, which stops the handler's polling
		// even for the main video. Midpoint tracking goes only to ads, and only once through
		// midpointSent; for example, 15001 ms into a 30000 ms clip.
		boolean result = false;

		if (mStandardVideoView != null) {
			int position = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();

			if (duration > 0 && position > (duration / 2)) {
				result = true;
				VideoItem item = getCurrentVideo();

				if (item != null && item.isAd && !item.midpointSent) {
					item.sendMidpointTracking();
				}
			}
		}

		return result;
	}

	/**
	 * Holds the fragment weakly, so delayed messages do not keep it reachable. If it has been
	 * collected, the message is dropped and polling stops.
	 */
	private static class MessageHandler extends Handler
	{
		private final WeakReference<VideoNewsItemFragment> mFragment;

		MessageHandler(VideoNewsItemFragment frag) {
			mFragment = new WeakReference<VideoNewsItemFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg)
		{
			VideoNewsItemFragment frag = mFragment.get();

			if (frag != null) {
				switch (msg.what) {
				case MIDPOINT:
					if (!frag.checkForMidpoint())
					{
						// Polls again each second until the midpoint is reached; completion and
						// error remove pending messages.
						sendMessageDelayed(obtainMessage(MIDPOINT), 1000);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Only the embed path creates this WebView. It is paused, detached from its parent and
		// destroyed before the view hierarchy goes.
		if (mYouTubeVideoView != null) {
			mYouTubeVideoView.onPause();
			ViewGroup parent = (ViewGroup) mYouTubeVideoView.getParent();

			if (parent != null) {
				parent.removeView(mYouTubeVideoView);
			}

			mYouTubeVideoView.destroy();
			mYouTubeVideoView = null;
		}

		super.onDestroyView();
	}

	private void playYouTubeVideoIfNeeded(String videoId)
	{
		Log.debug(VideoNewsItemFragment.class, "playYouTubeVideoIfNeeded()");

        // Fills the configured embed template: the first "%d" becomes "100%", every other "%d"
        // becomes the screen width in dp, and "%@" becomes the video ID.
        ConfigJson config = Config.getInstance().getConfigJson();
		/* convert the screen size to Dp for the embed html */
		int height = GameUtils.PxToDp(GameUtils.getScreenDimensions().x); //note uses x for width
		String html = config.youTubeEmbedHtml;
		html = html.replaceFirst("%d", "100%");
		html = html.replace("%d", "" + height).replace("%@", videoId);
		String mime = "text/html";
		String encoding = "UTF-8";

		mYouTubeVideoView.setWebChromeClient(new WebChromeClient() {});
		mYouTubeVideoView.setWebViewClient(new MyWebViewClient());
		mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);

		// The plugin setting is applied only below API level 18.
		if (Build.VERSION.SDK_INT < 18) {
			mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}

		mYouTubeVideoView.getSettings().setUseWideViewPort(true);
		mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);
		mYouTubeVideoView.setBackgroundColor(0); //0x00000000 transparent
		// The HTML is loaded with a null base URL.
		mYouTubeVideoView.loadDataWithBaseURL(null, html, mime, encoding, null);
	}

	/**
	 * Loads each navigation inside the same WebView; returning true marks the URL as handled.
	 */
	public class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
	{
		// Acts only on a fresh initialization with a video ID. cueVideo loads without playing, and
		// onLoaded then starts playback.
		if (!wasRestored && mURL != null && !mURL.isEmpty())
		{
			mPlayer = player;

			//set the player style default
			player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

			//fullscreen control flags
            player.setFullscreenControlFlags(0x9);

			//start in fullscreen
			player.setFullscreen(true);

			//listen for state changes and cue the video by its ID
			player.setPlayerStateChangeListener(this);
			player.cueVideo(mURL);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,	YouTubeInitializationResult result)
	{
		Log.debug(VideoNewsItemFragment.class, "YouTube initialisation failed");
		mPlayer = null;

		// A recoverable error shows the library's dialog with request code 1; any other error is
		// logged and the host activity finishes.
		if (result.isUserRecoverableError() && getActivity() != null)
		{
			result.getErrorDialog(getActivity(), 1).show();
		}
		else
		{
			AppAnalytics.getInstance().youTubeInitializationFailure(result.ordinal());

			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onAdStarted()
	{
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason reason)
	{
		// A playback error is logged by ordinal and closes the host activity.
		AppAnalytics.getInstance().youTubePlaybackError(reason.ordinal());

        if (getActivity() != null) {
            getActivity().finish();
        }
	}

	@Override
	public void onLoaded(String arg0)
	{
		// mPlayer is set before the listener is registered, so it is not null when this callback
		// runs.
		mPlayer.play();
        if (mCMSItem != null) {
            AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
        }
	}

	@Override
	public void onLoading()
	{
	}

	@Override
	public void onVideoEnded()
	{
        // The end of a YouTube video closes the host activity, whereas the standard path tells the
        // listener.
        if (getActivity() != null) {
            getActivity().finish();
        }
	}

	@Override
	public void onVideoStarted()
	{
	}
}
