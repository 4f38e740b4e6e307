package uk.co.quarator.echo.delegate.rum;

/**
 * Kinds of RUM event; the name is sent as the event id.
 */
public enum RumEventType {
    VIEW,
    USER_ACTION,
    ERROR,
    AV_PLAY,
    AV_PAUSE,
    AV_END,
    AV_REWIND,
    AV_FAST_FORWARD,
    AV_SEEK,
    AV_USER_ACTION
}
