/*
 * Stand-in for Amazon Insights (com.amazon.insights.EventClient): recorded events are kept on the
 * device and written to the device log. Nothing is submitted to the Insights service.
 */
package com.amazon.insights;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<Event> mRecorded = new ArrayList<Event>();

    EventClient() {
    }

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public synchronized void recordEvent(Event event) {
        mRecorded.add(event);
        Log.d("AmazonInsights", "Recorded event " + event.getEventType());
    }
}
