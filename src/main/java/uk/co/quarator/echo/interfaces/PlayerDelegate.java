package uk.co.quarator.echo.interfaces;

/**
 * Supplies the media player's playhead to Echo.
 */
public interface PlayerDelegate {

    /**
     * @return the playhead position in milliseconds
     */
    long getPosition();
}
