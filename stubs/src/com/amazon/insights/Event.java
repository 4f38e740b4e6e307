/*
 * Stand-in for Amazon Insights (com.amazon.insights.Event): a named event made by
 * EventClient.createEvent.
 */
package com.amazon.insights;

public class Event {
    private final String mEventType;

    Event(String eventType) {
        mEventType = eventType;
    }

    String getEventType() {
        return mEventType;
    }
}
