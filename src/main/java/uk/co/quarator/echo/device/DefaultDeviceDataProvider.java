/*
 * Answers device queries from the application context: screen size comes from the display metrics,
 * connectivity from ConnectivityManager, and debug lines go through Log.d.
 */
package uk.co.quarator.echo.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.UUID;

/**
 * Reads device data from the Android context. The device id is a random UUID made on first use
 * and kept in the "echo" shared preferences, so it stays the same across launches.
 */
public class DefaultDeviceDataProvider implements EchoDeviceDataProvider {

    private static final String PREFS_NAME = "echo";
    private static final String PREF_DEVICE_ID = "device_id";

    private final Context context;

    public DefaultDeviceDataProvider(Context context) {
        // Holding the application context rather than the one passed in means an Activity is not
        // kept alive for the provider's lifetime.
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    @Override
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean isNetworkOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null. A null manager and having no active network both count
        // as offline.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void debugLog(String tag, String message) {
        Log.d(tag, message);
    }
}
