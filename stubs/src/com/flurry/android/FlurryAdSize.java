/*
 * Stand-in for the Flurry Ads SDK's ad sizes (com.flurry.android.FlurryAdSize).
 */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP,
    FULLSCREEN
}
