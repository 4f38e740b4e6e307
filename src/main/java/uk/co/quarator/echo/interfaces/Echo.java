/*
 * The four calls an application makes directly: going to the foreground, going to the background,
 * views and user actions, each with a label map.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;

/**
 * The application-facing Echo API, implemented by {@link uk.co.quarator.echo.EchoClient}.
 */
public interface Echo {

    void appForegrounded(HashMap<String, String> eventLabels);

    void appBackgrounded(HashMap<String, String> eventLabels);

    void viewEvent(String viewName, HashMap<String, String> eventLabels);

    void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels);
}
