/*
 * Holds an event name, an optional extra string and the time of construction, and renders them as
 * one line of text.
 */
package com.drarivex.shared.engine.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
Event record object
 */

public class EchoEventRecord {
    private String event;
    private String extra;
    private Date ts;
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final String VIEW_EVENT = "viewEvent";
    public static final String USER_ACTION_EVENT = "userActionEvent";
    public static final String BACKGROUNDED = "appBackground";
    public static final String FOREGROUNDED = "appForeground";
    public static final String USER_ACTION_TYPE = "userActionType";
    public static final String USER_ACTION_NAME = "userActionName";

    public EchoEventRecord(String event) {
        this(event, null);
    }

    public EchoEventRecord(String event, String extra) {
        // The timestamp is taken here, so it records when the record was created, not when it is
        // printed.
        ts = new Date();
        this.event = event;
        this.extra = extra;
    }

    /**
     * Writes the timestamp to the millisecond, then the event, then the extra in parentheses, then
     * a newline; a null extra prints as "(null)".
     */
    public String toString() {
        return dateFormatter.format(ts) + " " + event + " (" + extra + ")\n";
    }
}
