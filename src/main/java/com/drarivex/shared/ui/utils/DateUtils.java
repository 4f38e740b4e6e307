/*
 * Turns timestamps into short strings that say how long ago something happened, using localized
 * resource text from AppContextProvider's context. formatDate measures a Joda-Time period to the
 * current time and picks "just now", minutes ago, hours ago or a day-and-month date.
 * getTwitterTimeOffset and getRelativeTimeOffset turn a millisecond difference into its largest
 * whole unit, using the MILLIS_PER constants. Past one day, the first shows the published date and
 * the second counts days.
 */
package com.drarivex.shared.ui.utils;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.text.MessageFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateUtils
{
    public static final int MILLIS_PER_SECOND  = 1000;
    public static final int MILLIS_PER_MINUTE  = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR    = 60 * MILLIS_PER_MINUTE;
    public static final int MILLIS_PER_DAY     = 24 * MILLIS_PER_HOUR;
    /**
     * 7 × 86,400,000 = 604,800,000 ms, which still fits in an int.
     */
    public static final int MILLIS_PER_WEEK    = 7 * MILLIS_PER_DAY;

    private static final int DAYS_PER_WEEK = 7;

    public static String formatDate( Date date ) {
        String pub_date_string = "";

        DateTime pub_date = new DateTime( date, DateTimeZone.UTC );
        DateTime now = new DateTime();
        // PeriodType.time() keeps only hours, minutes, seconds and millis, so a three-day gap
        // reads as 72 hours rather than as days; the check below relies on that.
        Period time_since_pub = new Period( pub_date, now, PeriodType.time() );

        // get the app context to save on boilerplate getApplicationContext() code
        Context context = AppContextProvider.getContext();

        // The whole age in minutes, for example 1h 5m gives 65; getMinutes() alone is only the
        // 0-59 remainder after whole hours.
        int age_minutes = time_since_pub.toStandardMinutes().getMinutes();

        try {

            // Worked cases: 30 minutes old gives age_minutes 30, which selects minutes_ago with
            // 30. 90 minutes gives 90 and hours 1, which selects hours_ago with 1. 25 hours fails
            // the hours check and falls through to the date.
            if ( time_since_pub.getHours() < 24 && age_minutes > 0 ) {
                int hours = time_since_pub.getHours();

                if ( age_minutes < 60 ) {
                    pub_date_string = MessageFormat.format( context.getString(R.string.minutes_ago), age_minutes );
                } else {
                    pub_date_string = MessageFormat.format( context.getString(R.string.hours_ago), hours );
                }

            } else if ( age_minutes <= 0 ) {
                // Under a minute old. Dates in the future have a negative age and land here.
                pub_date_string = context.getString( R.string.just_now );
            } else {
                // Formats the original Date as a two-digit day and an abbreviated month name,
                // using the default locale and time zone.
                pub_date_string = MessageFormat.format( "{0,date,dd MMM}", date );
            }

        } catch ( IllegalArgumentException e ) {

            // The MessageFormat calls throw IllegalArgumentException on a malformed pattern from
            // the string resources; the error is reported, and its message becomes the returned
            // text.
            AppAnalytics.getInstance().onHandledException( e );

            // fall back to displaying the exception message
            pub_date_string = e.getMessage();
        }

        return pub_date_string;
    }

    // compact "number + unit abbreviation" format for short relative times
    private static final String DATE_FMT = "%d%s";

    /**
     * Integer division truncates. For example, 119,999 ms gives 1 and the minutes abbreviation,
     * and 7,200,000 ms gives 2 and the hours abbreviation. A publish time in the future is treated
     * as one second old.
     */
    public static String getTwitterTimeOffset( long published_millis, long current_time ) {
        long delta = current_time - published_millis;

        if ( delta < 0 )
            delta = MILLIS_PER_SECOND;

        Context context = AppContextProvider.getContext();

        String short_date_string;
        if ( delta < MILLIS_PER_MINUTE ) {
            long seconds = delta / MILLIS_PER_SECOND;
            short_date_string = String.format( DATE_FMT, seconds, context.getString( R.string.abbreviation_seconds ) );

        } else if ( delta < MILLIS_PER_HOUR ) {
            long minutes = delta / MILLIS_PER_MINUTE;
            short_date_string = String.format( DATE_FMT, minutes, context.getString( R.string.abbreviation_minutes ) );

        } else if ( delta < MILLIS_PER_DAY ) {
            long hours = delta / MILLIS_PER_HOUR;
            short_date_string = String.format( DATE_FMT, hours, context.getString( R.string.abbreviation_hours ) );

        } else {
            // From one day upward, the published instant is shown in UTC using the Joda pattern
            // from the short_date_format resource.
            DateTime date = new DateTime( published_millis, DateTimeZone.UTC);
            short_date_string = date.toString( context.getString( R.string.short_date_format ) );
        }

        return short_date_string;
    }

    /**
     * The argument order does not matter, because the difference is made absolute. A gap under one
     * second is raised to one second, so the result is never "0". Example: 277,200,000 ms (3 days
     * 5 hours) gives 3 and the days abbreviation.
     */
    public static String getRelativeTimeOffset( long millis_a, long millis_b ) {
        long delta = millis_b - millis_a;

        if ( delta < 0 )
            delta = -delta;

        if ( delta < MILLIS_PER_SECOND )
            delta = MILLIS_PER_SECOND;

        Context context = AppContextProvider.getContext();

        String short_date_string = "";
        if ( delta < MILLIS_PER_MINUTE ) {
            long seconds = delta / MILLIS_PER_SECOND;
            short_date_string = String.format( DATE_FMT, seconds, context.getString( R.string.abbreviation_seconds ) );

        } else if ( delta < MILLIS_PER_HOUR ) {
            long minutes = delta / MILLIS_PER_MINUTE;
            short_date_string = String.format( DATE_FMT, minutes, context.getString( R.string.abbreviation_minutes ) );

        } else if ( delta < MILLIS_PER_DAY ) {
            long hours = delta / MILLIS_PER_HOUR;
            short_date_string = String.format( DATE_FMT, hours, context.getString( R.string.abbreviation_hours ) );

        } else {
            long days = delta / MILLIS_PER_DAY;
            short_date_string = String.format( DATE_FMT, days, context.getString( R.string.abbreviation_days ) );
        }

        return short_date_string;
    }
}
