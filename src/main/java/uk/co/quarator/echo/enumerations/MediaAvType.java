/*
 * Whether media is audio or video; Media keeps it final.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaAvType {
    AUDIO,
    VIDEO
}
