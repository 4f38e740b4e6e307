package com.drarivex.shared.ui.utils;

import android.os.AsyncTask;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fire-and-forget request. The response body is never read.
 */
public class SendTrackingTask extends AsyncTask<URL, Void, Void>
{
    /**
     * Requests the first given URL with the configured tracking user agent.
     *
     * @param params The tracking URLs; only the first one is used.
     * @return Always null.
     */
    @Override
    protected Void doInBackground( URL... params ) {
        // Callers must pass at least one URL, because params[0] is read unconditionally.
        HttpURLConnection urlConnection = null;
        SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();

        try {
            urlConnection = ( HttpURLConnection ) params[0].openConnection();
            urlConnection.addRequestProperty( "User-Agent", config.trackingUserAgentAndroid );
            // The request is sent only when the input stream is requested. HTTP error statuses
            // surface as an IOException here.
            urlConnection.getInputStream();

        } catch ( IOException e ) {
            AppAnalytics.getInstance().onHandledException( e );

        } finally {
            if ( urlConnection != null )
                urlConnection.disconnect();
        }

        return null;
    }
}
