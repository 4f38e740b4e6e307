/*
 * Declares what an ad-sync screen needs from its host: the parent activity, a way to start
 * activities, and a close-button callback.
 */
package com.drarivex.game.playalong.listeners;

import android.app.Activity;
import android.content.Intent;

public interface GameAdsyncListener {

    Activity parentActivity();

    void requestStartActivity(Intent intent);

    void closeAdsyncPressed();

}
