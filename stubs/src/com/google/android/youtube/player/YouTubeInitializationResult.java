/*
 * Stand-in for the YouTube Android Player API's initialisation result
 * (com.google.android.youtube.player.YouTubeInitializationResult). The stand-in player has no
 * service to reach; it fails only when given no developer key, which the user cannot fix.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    INVALID_DEVELOPER_KEY;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player initialisation failed: " + name())
                .create();
    }
}
