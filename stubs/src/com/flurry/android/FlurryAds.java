/*
 * Stand-in for the Flurry Ads SDK (com.flurry.android.FlurryAds): an ad service is not rebuilt.
 * No ad is ever served: every fetch tells the listener spaceDidFailToReceiveAd, so there is never
 * an ad to display or remove.
 */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

public final class FlurryAds {
    private static FlurryAdListener sListener;

    private FlurryAds() {
    }

    public static void setAdListener(FlurryAdListener listener) {
        sListener = listener;
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        if (sListener != null) {
            sListener.spaceDidFailToReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        // No ad was received, so nothing is added to viewGroup.
    }

    public static void removeAd(Context context, String adSpace, ViewGroup viewGroup) {
        // No ad was ever added to viewGroup.
    }
}
