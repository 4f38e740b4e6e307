/*
 * Stand-in for the YouTube Android Player API's player
 * (com.google.android.youtube.player.YouTubePlayer) and its nested types. A renderer is not
 * rebuilt: YouTubePlayerSupportFragment's player tells its listener what it was asked to do.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void cueVideo(String videoId);

    void play();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int controlFlags);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /** Nothing is played, so the stand-in never reports an error. */
    enum ErrorReason {
    }

    enum PlayerStyle {
        DEFAULT
    }
}
