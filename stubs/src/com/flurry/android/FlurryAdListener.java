/*
 * Stand-in for the Flurry Ads SDK's listener (com.flurry.android.FlurryAdListener). With the
 * stand-in FlurryAds only spaceDidFailToReceiveAd is ever heard.
 */
package com.flurry.android;

public interface FlurryAdListener {
    void spaceDidReceiveAd(String adSpace);

    void spaceDidFailToReceiveAd(String adSpace);

    boolean shouldDisplayAd(String adSpace, FlurryAdType type);

    void onAdClicked(String adSpace);

    void onAdClosed(String adSpace);

    void onAdOpened(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    void onRendered(String adSpace);

    void onVideoCompleted(String adSpace);
}
