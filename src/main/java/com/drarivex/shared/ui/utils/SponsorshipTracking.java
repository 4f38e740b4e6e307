/*
 * Reports sponsor impressions and clicks. For a given event type it reads the shared config on
 * each call, checks that sponsor tracking is enabled, and picks the phone or tablet tracking URL.
 * It then logs a named analytics event and requests the URL in the background through
 * SendTrackingTask. The caller gets no result; failures are reported to AppAnalytics.
 */
package com.drarivex.shared.ui.utils;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.net.MalformedURLException;
import java.net.URL;

public class SponsorshipTracking
{
    public static void sendTrackingEvent( Tracking event_type ) {

        SharedConfigJson configJSON = SharedConfig.getInstance().getSharedConfigJson();

        // With no config loaded or the flag off, nothing is logged and nothing is sent.
        if ( configJSON == null || !configJSON.sponsorTrackingEnabled )
            return;

        String url_string = "";
        String log_event_string = "";

        // Switching on a null event_type throws NullPointerException.
        switch ( event_type ) {

            case SPONSOR_LOGO:
                log_event_string = "Sponsor Logo Impression";

                if ( Utils.isTablet() )
                    url_string = configJSON.sponsorLogoTrackingTablet;
                else
                    url_string = configJSON.sponsorLogoTracking;
                break;

            case SPLASH:
                log_event_string = "Sponsor Splash Impression";

                if ( Utils.isTablet() )
                    url_string = configJSON.sponsorSplashTrackingTablet;
                else
                    url_string = configJSON.sponsorSplashTracking;
                break;

            // TOOLTIP_CLICK and CLICK_THRU use the same click-through URLs and differ only in the
            // logged event name.
            case TOOLTIP_CLICK:
                log_event_string = "Sponsor Tooltip Click";

                if ( Utils.isTablet() )
                    url_string = configJSON.sponsorClickthruTrackingTablet;
                else
                    url_string = configJSON.sponsorClickthruTracking;
                break;

            case CLICK_THRU:
                log_event_string = "Sponsor Logo Click";

                if ( Utils.isTablet() )
                    url_string = configJSON.sponsorClickthruTrackingTablet;
                else
                    url_string = configJSON.sponsorClickthruTracking;
                break;

            // Returns without logging for any value not handled above.
            default:
                return;
        }

        // The event is logged before the URL check, so analytics counts it even when no tracking
        // URL is configured.
        AppAnalytics.getInstance().onLogEvent( log_event_string );

        // if no tracking URL is provided then do not attempt to send the request to the server
        if ( url_string == null || url_string.length() == 0 ) {
            return;
        }

        // the tracking URL may contain a format specifier for a cache-busting value
        long nanoTime = System.nanoTime();
        // A URL with no format specifier passes through unchanged; one with %d gets the nanoTime
        // value, so repeated requests use different URLs.
        url_string = String.format( url_string, nanoTime );
        URL url = null;

        try {
            url = new URL( url_string );
        } catch ( MalformedURLException e ) {
            AppAnalytics.getInstance().onHandledException( e );
            return;
        }

        SendTrackingTask tracking = new SendTrackingTask();
        // The request runs on AsyncTask's background thread; this method returns at once.
        tracking.execute( url );
    }


    public enum Tracking {
        SPONSOR_LOGO,
        SPLASH,
        CLICK_THRU,
        TOOLTIP_CLICK
    }
}
