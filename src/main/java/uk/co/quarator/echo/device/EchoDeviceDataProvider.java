package uk.co.quarator.echo.device;

/**
 * What Echo and its delegates need to know about the device.
 */
public interface EchoDeviceDataProvider {

    String getDeviceId();

    int getScreenWidth();

    int getScreenHeight();

    boolean isNetworkOnline();

    void debugLog(String tag, String message);
}
