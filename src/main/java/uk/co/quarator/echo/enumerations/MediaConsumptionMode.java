/*
 * How media is consumed; only DOWNLOAD gives a download retrieval.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaConsumptionMode {
    LIVE,
    ON_DEMAND,
    DOWNLOAD
}
