/*
 * Stand-in for the YouTube Android Player API's fragment
 * (com.google.android.youtube.player.YouTubePlayerSupportFragment). A renderer is not rebuilt: a
 * plain support Fragment that, once started, hands its listener a player; the player reports what
 * it was asked to do to its state change listener (cueVideo: onLoading then onLoaded; play:
 * onVideoStarted). No video is shown.
 */
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String mDeveloperKey;
    private YouTubePlayer.OnInitializedListener mInitializedListener;
    private final Player mPlayer = new Player();

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mDeveloperKey = developerKey;
        mInitializedListener = listener;
        if (isResumed()) {
            reportInitialization();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reportInitialization();
    }

    /** Reports once to the listener given to initialize. */
    private void reportInitialization() {
        YouTubePlayer.OnInitializedListener listener = mInitializedListener;
        if (listener == null) {
            return;
        }
        mInitializedListener = null;
        if (mDeveloperKey == null || mDeveloperKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
        } else {
            listener.onInitializationSuccess(this, mPlayer, false);
        }
    }

    private static final class Player implements YouTubePlayer {
        private PlayerStateChangeListener mListener;
        private String mVideoId;
        private boolean mFullscreen;
        private int mFullscreenControlFlags;
        private PlayerStyle mStyle = PlayerStyle.DEFAULT;

        @Override
        public void cueVideo(String videoId) {
            mVideoId = videoId;
            if (mListener != null) {
                mListener.onLoading();
                mListener.onLoaded(videoId);
            }
        }

        @Override
        public void play() {
            if (mVideoId != null && mListener != null) {
                mListener.onVideoStarted();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            mFullscreen = fullscreen;
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
            mFullscreenControlFlags = controlFlags;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            mStyle = style;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mListener = listener;
        }
    }
}
