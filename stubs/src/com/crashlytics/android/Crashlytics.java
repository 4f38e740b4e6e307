/*
 * Stand-in for the Crashlytics SDK (com.crashlytics.android.Crashlytics): a Fabric kit whose
 * handled exceptions are written to the device log with the user identifier set last. Nothing is
 * sent to a crash reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static String sUserIdentifier;

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Handled exception (user " + sUserIdentifier + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }
}
