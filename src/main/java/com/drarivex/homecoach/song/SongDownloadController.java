/*
 * Shows a winning song for the "song_download" game state: the artist image, title and artist
 * name, an HTML blurb, a buy button, a see-more link and a playable preview. attachView builds the
 * views, the media player and the static API client. safeServerUpdate then copies the song fields
 * from the first usable event and calls setupViews, which binds them and calls
 * resetPlayerControls. That either prepares a cached preview or starts TrackDetailAsync, whose
 * result stores the preview and calls resetPlayerControls again. setupViews reads views and
 * mConfig that attachView assigns, so attachView has to run before the first server update that
 * carries data.
 */
package com.drarivex.homecoach.song;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AdvancedMediaPlayer;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import uk.co.braratra.android.partner.instantpurchase.SDIPurchaseFragmentActivity;
import uk.co.braratra.android.sdk.api.SDIApi;
import uk.co.braratra.android.sdk.api.object.SDITrack;
import uk.co.braratra.android.sdk.api.request.preview.SDIGetTrackPreviewRequest;
import uk.co.braratra.android.sdk.api.request.track.SDIGetTrackDetailsRequest;
import uk.co.braratra.android.sdk.util.SDIServerUtil;

public class SongDownloadController extends GameController implements
		AdvancedMediaPlayer.AdvancedMediaPlayerListener {
	/**
	 * Holds one constant; setPlaybackControlEnabled acts only when passed it.
	 */
	public enum PlaybackControl {
		PLAY_PAUSE;
	}

	private TextView mSeeMoreButton;
	private TextView mArtistNameView;
	private ImageView mArtistImageView;
	private TextView mSongTitleView;
	private WebView mBottomView;

	private EventJson mServerData;

	private GameConfigJson mConfig;

	private ImageButton m7DigitalDownloadButton;
	/**
	 * Makes safeServerUpdate copy the song fields and bind views once. resetPlayerControls or
	 * TrackDetailAsync clears it when no preview can be had, so a later server update runs setup
	 * again.
	 */
	private boolean startedViewSetup = false;

	private AdvancedMediaPlayer mMediaPlayer = null;

	private String mTrackId;
	private String mReleaseId;

	private RelativeLayout mPlaybackControls = null;
	private ImageButton mPlaybackPlayPauseImage = null;
	private View mProgressBar = null;
	private View mProgressBackground = null;
	private ProgressBar mProgressLoading = null;

	private String mArtistImageLink;
	private String mSongTitle;
	private String mArtistName;
	/**
	 * Preview audio from the background lookup; once non-null, resetPlayerControls prepares from
	 * it without another lookup.
	 */
	private byte[] mPreview;

	private SDITrack mTrack;

	private static RequestQueue sRequestQueue;

	private static SDIApi sSDIApi;

	private static SDIServerUtil.OauthConsumer sOauthConsumer;

	/**
	 * Nothing here reassigns it, so statusPanelType always reports NONE.
	 */
	private StatusPanelType mStatusStyle = StatusPanelType.NONE;

	public SongDownloadController(CommonGameListener mListener) {
		super(mListener);
	}

	@Override
	public boolean canHandleState(String state) {
		// Only an exact, case-sensitive match counts; "Song_Download" is rejected, and null or
		// empty strings fail before the comparison.
		return state != null
				&& !state.isEmpty()
				&& state.contentEquals("song_download");
	}

	@Override
	public StatusPanelType statusPanelType() {
		return mStatusStyle;
	}

	@Override
	public void restoreState(Bundle bundle) {
	}

	@Override
	public void restoreFromSavedPrefs() {
	}

	@Override
	public String getBundleKey() {
		return "";
	}

	@Override
	public void safeServerUpdate(EventJson eventJson) {
		super.safeServerUpdate(eventJson);
		// Events are ignored while setup has started; the super call still runs for every event.
		if (eventJson != null && !startedViewSetup) {
			mServerData = eventJson;
			// Reads the nested data and song objects directly, so both must be non-null in any
			// event reaching this point.
			mTrackId = mServerData.data.song._7digitalTrack;
			mReleaseId = mServerData.data.song._7digitalRelease;
			mArtistImageLink = mServerData.data.song.image;
			mSongTitle = mServerData.data.song.song_title;
			mArtistName = mServerData.data.song.act_name;
			setupViews();
		}
	}

	@Override
	public Bundle getBundle(Bundle bundle) {
		return bundle;
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.homecoach_song_download;
	}

	@Override
	public void attachView(View view) {
		mConfig = GameConfig.getInstance().getGameConfigJson();
		// The request queue is created once and reused; the other static fields are replaced on
		// every attach, so the latest attached view sets the API client used by the background lookup.
		if (sRequestQueue == null)
			sRequestQueue = Volley.newRequestQueue(getActivity().getApplication());
		sOauthConsumer = new SDIServerUtil.OauthConsumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		sSDIApi = new SDIApi(getActivity().getApplicationContext(),
				sRequestQueue, sOauthConsumer);
		// A new player is made on each attach, and registering this controller routes the media
		// callbacks below to it.
		mMediaPlayer = new AdvancedMediaPlayer();
		mMediaPlayer.addListener(this);

		mPlaybackControls = (RelativeLayout) view
				.findViewById(R.id.layout_controls);
		// Kept hidden until resetPlayerControls shows the controls.
		mPlaybackControls.setVisibility(View.INVISIBLE);
		mProgressBar = view.findViewById(R.id.progress_bar);
		mProgressBackground = view.findViewById(R.id.progress_bar_background);
		mProgressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);

		mPlaybackPlayPauseImage = (ImageButton) view
				.findViewById(R.id.image_play);
		// The button starts with the play icon and disabled; mediaLoaded is what enables it.
		setPlayPauseToPaused(false);
		setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, false);

		mPlaybackPlayPauseImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doPlayPauseClick();
			}
		});

		mArtistImageView = (ImageView) view
				.findViewById(R.id.winner_artist_img);
		mArtistNameView = (TextView) view.findViewById(R.id.artist_name);
		mSongTitleView = (TextView) view.findViewById(R.id.song_name);

		mBottomView = (WebView) view
				.findViewById(R.id.song_download_bottom_text);

		mBottomView.setVerticalScrollBarEnabled(true);
		mBottomView.setBackgroundColor(Color.TRANSPARENT);

		String data;
		// Format arguments are side padding twice, text size, text size plus 3, then the text. For
		// example, size 14 gives 14 and 17. Tablets get a separate template.
		if (Utils.isTablet()) {
			data = String
					.format(mConfig.voiceWinningSongHtmlTab,
							getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_side_padding),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_side_padding),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_text_size),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_text_size) + 3, mConfig.voiceWinningSongText);
		} else {
			data = String
					.format(mConfig.voiceWinningSongHtml,
							getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_side_padding),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_side_padding),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_text_size),
									getActivity()
									.getResources()
									.getInteger(
											R.integer.song_download_bottom_text_size) + 3, mConfig.voiceWinningSongText);
		}
		WebSettings scroll = mBottomView.getSettings();
		scroll.setJavaScriptEnabled(true);
		scroll.setDefaultTextEncodingName("utf-8");

		// The asset base URL lets relative references in the HTML resolve to files bundled in the
		// app's assets.
		mBottomView.loadDataWithBaseURL("file:///android_asset/",
				data, "text/html", "utf-8", null);

		m7DigitalDownloadButton = (ImageButton) view
				.findViewById(R.id.song_download_button);
		mSeeMoreButton = (TextView) view
				.findViewById(R.id.song_download_see_more);
		mSeeMoreButton.setLineSpacing(0, 0.7f);
		mSeeMoreButton.setIncludeFontPadding(false);
	}

	private void setupViews() {
		// Set first so any later server update skips setup, though resetPlayerControls may clear
		// it again.
		startedViewSetup = true;
		int size = getActivity().getResources().getDimensionPixelSize(
				R.dimen.song_download_artist_img_size);
		// The image URL asks for a square image sized to the dimension resource in pixels.
		Picasso.with(AppContextProvider.getContext())
				.load(ParamStringUtils.createParamUrl(mArtistImageLink,
						size, ParamStringUtils.ImageRatio.RATIO_1TO1))
				.into(mArtistImageView);
		mArtistNameView.setText(mArtistName);
		mSongTitleView.setText(mSongTitle);

		m7DigitalDownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startBuyTrackFlow();
			}
		});

		mSeeMoreButton.setText(mConfig.voiceWinningSongSeeMoreText);
		mSeeMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goToExternalLink(mConfig.voiceWinningSongSeeMoreLink);
			}
		});

		resetPlayerControls();
	}

	private void goToExternalLink(String url) {
		// A null or empty link does nothing. Otherwise the analytics event is logged even when no
		// activity can open the URL, because the log call follows the try/catch.
		if (url != null && !url.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.debug(getClass(),
						"Could not find suitable activity to open url : " + url);
			}
			EchoAnalytics.getInstance().log7DigitalSeeMore();
		}
	}

	private void startBuyTrackFlow() {
		try {
			// A non-numeric id throws NumberFormatException, which shows the configured error
			// toast instead; the analytics call is then skipped because it follows the activity
			// start.
			long releaseId = Long.valueOf(mReleaseId);
			long trackId = Long.valueOf(mTrackId);

			SDIPurchaseFragmentActivity.startActivity(getActivity(),
					releaseId, trackId, null, "GB");

			EchoAnalytics.getInstance().log7Digital();
		} catch (NumberFormatException num) {
			num.printStackTrace();
			Toast.makeText(getActivity(), GameConfig.getInstance()
					.getGameConfigJson().voiceWinningSongError,
					Toast.LENGTH_LONG).show();
		} catch (NullPointerException np) {
			np.printStackTrace();
		}

	}

	private void doPlayPauseClick() {
		// Three states: an unprepared player is prepared with autoplay and the spinner replaces
		// the button; a playing one is stopped; a prepared, idle one starts and shows the pause
		// icon.
		if (!mMediaPlayer.isPrepared()) {
			if (mPreview != null) {
				mMediaPlayer.prepareSong(mPreview, true);
			}
			mProgressLoading.setVisibility(View.VISIBLE);
			mPlaybackPlayPauseImage.setVisibility(View.INVISIBLE);
			mPlaybackPlayPauseImage.setEnabled(false);
			mPlaybackPlayPauseImage.setClickable(false);
		} else if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stopPlayback();
			setPlayPauseToPaused(false);
		} else {
			mMediaPlayer.startPlayback();
			setPlayPauseToPaused(true);
		}
	}

	/**
	 * Three paths: a cached preview is prepared without autoplay; otherwise a track id starts a
	 * background lookup whose result calls back into this method once a preview arrives; with neither, the setup flag is
	 * cleared so the next server update retries. In every path the spinner shows and play stays
	 * disabled until mediaLoaded re-enables it.
	 */
	private void resetPlayerControls() {
		if (mMediaPlayer != null) {
			// Playback is stopped before any new preparation, so a replay after the end starts
			// from a freshly prepared song.
			mMediaPlayer.stopPlayback();
			if(mPreview != null){			
				mMediaPlayer.prepareSong(mPreview, false);
			} else if (mTrackId != null) {
				new TrackDetailAsync().execute(mTrackId);
			}else {
				startedViewSetup = false;
			}
			mProgressLoading.setVisibility(View.VISIBLE);
			mPlaybackPlayPauseImage.setVisibility(View.INVISIBLE);
			mPlaybackControls.setVisibility(View.VISIBLE);
			setPlayPauseToPaused(false);
			setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, false);
			// Clears the progress bar to zero width for the new session.
			setProgressWidth(0f);
		}
	}

	private void setPlayPauseToPaused(boolean paused) {
		if (paused) {
			mPlaybackPlayPauseImage
					.setImageResource(R.drawable.winner_pause_btn_on);
			mPlaybackPlayPauseImage
					.setContentDescription(AppContextProvider.getContext()
							.getString(R.string.contentDescription_blinds_pause));
		} else {
			mPlaybackPlayPauseImage
					.setImageResource(R.drawable.winner_play_btn_on);
			mPlaybackPlayPauseImage
					.setContentDescription(AppContextProvider.getContext()
							.getString(R.string.contentDescription_blinds_play));
		}
	}

	private void setPlaybackControlEnabled(PlaybackControl which, boolean state) {
		if (which == PlaybackControl.PLAY_PAUSE) {
			mPlaybackPlayPauseImage.setEnabled(state);
			mPlaybackPlayPauseImage.setClickable(state);
		}
	}

	private void setProgressWidth(float percentage) {
		// Width scales the background's current width. For example, a 600 px background at 0.25
		// gives 150 px. requestLayout makes the new width take effect.
		mProgressBar.getLayoutParams().width = (int) (mProgressBackground
				.getWidth() * percentage);
		mProgressBar.requestLayout();
	}

	@Override
	public void onDestroyView() {
		mServerData = null;
		if (mMediaPlayer != null) {
			// Nulling the player makes resetPlayerControls and the error handler skip their player
			// work after the view is gone.
			mMediaPlayer.destroyPlayer();
			mMediaPlayer = null;
		}
		super.onDestroyView();
	}

	@Override
	public int getFriendCircleColorForChoice(String choiceString) {
		// "turned" maps to green and "not_turned" to red; anything else, including null or empty,
		// falls through to the superclass.
		if (choiceString != null && !choiceString.isEmpty()) {
			if (choiceString.contentEquals("turned")) {
				return R.color.social_item_border_green;
			} else if (choiceString
					.contentEquals("not_turned")) {
				return R.color.social_item_border_red;
			}
		}
		return super.getFriendCircleColorForChoice(choiceString);
	}

	@Override
	public void mediaPlayingFromStart(int player_id) {
	}

	@Override
	public void mediaPlayedToMiddle(int player_id) {
	}

	@Override
	public void mediaPlayedToEnd(int player_id) {
		// Reaching the end resets the controls, which prepares the cached preview again without
		// autoplay, so play returns once mediaLoaded fires.
		setPlayPauseToPaused(false);
		resetPlayerControls();
	}

	@Override
	public void mediaLoaded(int player_id, float song_length) {
		// Preparation is done, so the spinner gives way to an enabled play button.
		setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, true);
		mProgressLoading.setVisibility(View.INVISIBLE);
		mPlaybackPlayPauseImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void mediaPlaybackTick(int player_id, float seconds_played,
			float seconds_total) {
		// For example, 15 of 30 seconds gives 0.5, so the bar fills half the background.
		float percentage = seconds_played / seconds_total;
		setProgressWidth(percentage);

	}

	@Override
	public void mediaStartedPlaying(int player_id) {
	}

	@Override
	public void mediaStoppedPlaying(int player_id) {
	}

	@Override
	public void mediaError(String error) {
		// The UI work is posted to the main thread, since Android views may only be changed there.
		// A detached controller has no activity, so it skips it.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AppContextProvider.getContext(),
							R.string.homecoach_media_playback_error,
							Toast.LENGTH_LONG).show();
					setPlayPauseToPaused(false);
					// Unlike the other paths, the button stays usable after an error so the user
					// can retry.
					mPlaybackPlayPauseImage.setEnabled(true);
					mPlaybackPlayPauseImage.setClickable(true);
					mPlaybackPlayPauseImage.setVisibility(View.VISIBLE);
					mProgressLoading.setVisibility(View.INVISIBLE);
					setProgressWidth(0);
					if (mMediaPlayer != null)
						mMediaPlayer.reset();

				}
			});
		}
	}

	private class TrackDetailAsync extends
			AsyncTask<String, Void, TrackDetails> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected TrackDetails doInBackground(String... params) {
			// Only the first parameter is used, and it is the track id.
			String id = params[0];
			SDIGetTrackDetailsRequest.Result result = null;
			// Copies the static client once, so both requests use the same instance even if an
			// attach replaces it during the run.
			SDIApi api = sSDIApi;
			try {
				// Each request catches its own failure. A failed details request yields null,
				// which discards any preview fetched below.
				result = api.track().getDetails(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] preview = null;
			try {
				SDIGetTrackPreviewRequest.Result previewResult = api
						.streaming().getTrackPreview(id, "GB");
				preview = previewResult.getTrackPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (result != null) {
				return new TrackDetails(result.getTrack(), preview);
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(TrackDetails track) {
			super.onPostExecute(track);
			// When the task returns null, any earlier mPreview is kept, and that value decides the
			// branch below.
			if (track != null) {
				mTrack = track.getTrack();
				mPreview = track.getPreview();
			}
			if (mPreview != null) {
				// With a preview present, resetPlayerControls prepares it, and mediaLoaded later
				// enables play.
				resetPlayerControls();
			} else {
				// Clearing the flag lets the next server update rerun setup; the spinner hides,
				// but the play button remains hidden and disabled.
				startedViewSetup = false;
				mProgressLoading.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Carries the track and its preview bytes from the background work to onPostExecute; the array
	 * reference is stored as given.
	 */
	public static class TrackDetails {
		private SDITrack mTrack;
		private byte[] mPreview;

		public TrackDetails(SDITrack track, byte[] preview) {
			mTrack = track;
			mPreview = preview;
		}

		public SDITrack getTrack() {
			return mTrack;
		}

		public byte[] getPreview() {
			return mPreview;
		}

	}
}
