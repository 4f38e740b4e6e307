/*
 * A single method turns the app's name, type and counter name, the context, device access and
 * config into the list of delegates to drive. DefaultDelegateFactory returns an empty list when
 * nothing is enabled.
 */
package uk.co.quarator.echo.factory;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.interfaces.Delegate;

/**
 * Builds the delegates an EchoClient drives, from its already validated config.
 */
public interface EchoDelegateFactory {

    List<Delegate> getDelegates(String appName, ApplicationType appType, String counterName, Context context,
                                EchoDeviceDataProvider device, HashMap<String, String> config);
}
