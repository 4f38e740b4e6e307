/*
 * Stand-in for the Flurry Ads SDK's ad types (com.flurry.android.FlurryAdType). The stand-in
 * FlurryAds never serves an ad, so no type is ever named.
 */
package com.flurry.android;

public enum FlurryAdType {
}
