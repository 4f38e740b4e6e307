/*
 * Checks each back end in a fixed order (comscore, rum, barb), so the returned list keeps that
 * order. Each enabled back end is built from the same config map that is passed in, together with
 * the app name and device provider where the delegate needs them.
 */
package uk.co.quarator.echo.factory;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.rum.RumDelegate;
import uk.co.quarator.echo.delegate.spring.SpringDelegate;
import uk.co.quarator.echo.delegate.spring.SpringStreamsWrapper;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.rum.Outbox;

/**
 * Builds one delegate per back end whose "*.enabled" flag is "true" (comscore, rum, barb), and
 * none when Echo's own "enabled" flag is "false". The RUM delegate gets its own Outbox thread
 * posting to "rum.url".
 */
public class DefaultDelegateFactory implements EchoDelegateFactory {

    @Override
    public List<Delegate> getDelegates(String appName, ApplicationType appType, String counterName, Context context,
                                       EchoDeviceDataProvider device, HashMap<String, String> config) {
        List<Delegate> delegates = new ArrayList<Delegate>();

        // Anything other than exactly "true", including a missing key, turns every delegate off
        // and returns an empty list rather than null.
        if (!"true".equals(config.get("enabled"))) {
            return delegates;
        }

        if ("true".equals(config.get("comscore.enabled"))) {
            delegates.add(new ComScoreDelegate(config));
        }

        if ("true".equals(config.get("rum.enabled"))) {
            Outbox outbox = new Outbox(device, config.get("rum.url"));
            // setDaemon must be called before start, or Thread throws IllegalThreadStateException.
            // As a daemon, the outbox thread does not keep the process alive.
            outbox.setDaemon(true);
            outbox.start();
            RumDelegate rum = new RumDelegate(appName, device, outbox, config);
            rum.setCounterName(counterName);
            delegates.add(rum);
        }

        // Unlike comscore and rum, barb must also pass SpringDelegate.validateConfig. When that
        // check fails, barb is simply left out of the list.
        if ("true".equals(config.get("barb.enabled")) && SpringDelegate.validateConfig(config, EchoDebug.DEBUG_ENABLED)) {
            SpringStreamsWrapper sensor = new SpringStreamsWrapper(config.get("barb.site_code"), appName, device);
            delegates.add(new SpringDelegate(appName, sensor, device, config));
        }

        return delegates;
    }
}
