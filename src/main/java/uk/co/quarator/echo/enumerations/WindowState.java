/*
 * Player window states passed to Delegate.setPlayerWindowState.
 */
package uk.co.quarator.echo.enumerations;

public enum WindowState {
    NORMAL,
    MINIMISED,
    MAXIMISED,
    FULLSCREEN
}
