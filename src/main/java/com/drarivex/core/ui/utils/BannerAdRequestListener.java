/*
 * Callback that receives the FrameLayout for which a banner ad was requested.
 */
package com.drarivex.core.ui.utils;

import android.widget.FrameLayout;

public interface BannerAdRequestListener {
    public void bannerAdRequested(FrameLayout view);
}
