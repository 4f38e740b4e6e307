package uk.co.quarator.echo.enumerations;

/**
 * The kind of application reporting through Echo.
 */
public enum ApplicationType {
    MOBILE_APP
}
