/*
 * How media is fetched, derived by Media from its consumption mode.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaRetrievalType {
    STREAM,
    DOWNLOAD
}
