package uk.co.quarator.echo.enumerations;

/**
 * Labels whose keys Echo manages on the application's behalf.
 */
public enum ManagedLabel {
    BBC_SITE,
    EVENT_MASTER_BRAND
}
