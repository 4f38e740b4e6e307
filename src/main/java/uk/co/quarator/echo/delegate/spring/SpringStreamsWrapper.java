package uk.co.quarator.echo.delegate.spring;

import de.spring.mobile.Stream;
import de.spring.mobile.StreamAdapter;

import java.util.HashMap;

import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.util.EchoDebug;

/**
 * Holds the spring Streams (BARB) measurement settings for SpringDelegate and starts tracking of
 * a stream. spring's measurement SDK and servers are outside services not available here, so a
 * tracked stream is only recorded locally (debug log) and nothing is sent anywhere.
 */
public class SpringStreamsWrapper {

    private final String siteCode;
    private final String appName;
    private final EchoDeviceDataProvider device;
    private boolean offlineMode = false;

    public SpringStreamsWrapper(String siteCode, String appName, EchoDeviceDataProvider device) {
        this.siteCode = siteCode;
        this.appName = appName;
        this.device = device;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * Starts tracking the adapter's stream with the given attributes; stop() on the returned
     * stream ends it.
     */
    public Stream track(final StreamAdapter adapter, final HashMap<String, Object> attributes) {
        debugLog("track " + siteCode + "/" + appName + " offline=" + offlineMode + " " + attributes);
        return new Stream() {
            @Override
            public void stop() {
                debugLog("stop " + siteCode + "/" + appName + " " + attributes);
            }
        };
    }

    private void debugLog(String s) {
        if (EchoDebug.DEBUG_ENABLED) {
            this.device.debugLog("Spring_Streams", s);
        }
    }
}
