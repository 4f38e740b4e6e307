package uk.co.quarator.echo.delegate.rum;

/**
 * Groups events into sessions. A session ends after SESSION_TIMEOUT_MS without events; the next
 * event starts a new one whose id is the browser id plus the start time in milliseconds.
 */
public class SessionTracker {

    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

    private final String browserId;
    private String sessionId = null;
    private long lastEventTs = 0;

    public SessionTracker(String browserId) {
        this.browserId = browserId;
    }

    /**
     * Stamps an event with the current time and the session it belongs to.
     */
    public synchronized EventSessionData sessionizeEvent() {
        long now = System.currentTimeMillis();
        if (this.sessionId == null || (now - this.lastEventTs) > SESSION_TIMEOUT_MS) {
            this.sessionId = this.browserId + "-" + now;
        }
        this.lastEventTs = now;
        return new EventSessionData(now, this.sessionId);
    }

    public static class EventSessionData {
        public final long eventTs;
        public final String sessionId;

        EventSessionData(long eventTs, String sessionId) {
            this.eventTs = eventTs;
            this.sessionId = sessionId;
        }
    }
}
