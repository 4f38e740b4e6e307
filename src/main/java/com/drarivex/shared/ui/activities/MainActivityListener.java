/*
 * Declares one no-argument callback that an implementing class must provide.
 */
package com.drarivex.shared.ui.activities;

public interface MainActivityListener {
    void updateTabletNextShowBanner();
}
