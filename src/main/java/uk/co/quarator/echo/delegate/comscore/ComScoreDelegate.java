/*
 * Implements every Delegate method, but only the cache-mode pair holds any state. The constructor
 * reads "cache_mode" from the config into it, and every other call returns without effect. The
 * static getDefaultConfig and validateConfig deal only with the "comscore.enabled" key, which
 * DefaultDelegateFactory checks for "true" before building this delegate.
 */
package uk.co.quarator.echo.delegate.comscore;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;

/**
 * ComScore delegate. ComScore is an outside analytics service whose SDK is not available here, so
 * this delegate only validates and defaults its part of the config and keeps the cache mode; it
 * sends nothing anywhere and every event is accepted and dropped.
 */
public class ComScoreDelegate implements Delegate {

    /**
     * Null only until the constructor runs. setCacheMode accepts null, and getCacheMode returns
     * whatever was last set.
     */
    private EchoCacheMode cacheMode = null;

    public ComScoreDelegate(HashMap<String, String> config) {
        // fromString trims and upper-cases the value, so "offline" gives OFFLINE. A missing
        // "cache_mode" key passes null and fails in trim with a NullPointerException, and an
        // unknown name throws IllegalArgumentException from valueOf. The config must therefore
        // carry a valid mode before construction.
        setCacheMode(EchoCacheMode.fromString(config.get("cache_mode")));
    }

    /**
     * ComScore is off unless the config turns it on.
     */
    public static HashMap<String, String> getDefaultConfig() {
        // A new map is built on each call, so a caller can merge into or change it without
        // affecting later defaults.
        HashMap<String, String> defaults = new HashMap<String, String>();
        defaults.put("comscore.enabled", "false");
        return defaults;
    }

    /**
     * The enabled flag must be exactly "true" or "false".
     */
    @SuppressWarnings("deprecation")
    public static boolean validateConfig(HashMap<String, String> config) {
        // A missing key gives null, which fails both comparisons. The check is case-sensitive, so
        // "TRUE" or " true" is rejected as well.
        String enabled = config.get("comscore.enabled");
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            // reportError logs the message and, when debug is on, throws IllegalArgumentException.
            // The return false below is therefore reached only outside debug mode.
            EchoDebug.reportError("ComScore enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'");
            return false;
        }
        return true;
    }

    @Override
    public void setCacheMode(EchoCacheMode mode) {
        this.cacheMode = mode;
    }

    @Override
    public EchoCacheMode getCacheMode() {
        return this.cacheMode;
    }

    /**
     * No events are kept, so there is nothing to flush.
     */
    @Override
    public void flushCache() {
    }

    @Override
    public void setContentLanguage(String language) {
    }

    @Override
    public void setLoggedInToBBCId() {
    }

    @Override
    public void setLoggedInToBBCId(String hashedId) {
    }

    @Override
    public void setLoggedOutOfBBCId() {
    }

    @Override
    public void addManagedLabel(ManagedLabel userLabel, String userLabelValue) {
    }

    @Override
    public void addLabels(HashMap<String, String> eventLabels) {
    }

    @Override
    public void addLabel(String userLabelKey, String userLabelValue) {
    }

    @Override
    public void removeLabels(Set<String> labelKeys) {
    }

    @Override
    public void removeLabel(String labelKey) {
    }

    @Override
    public void appForegrounded(HashMap<String, String> eventLabels) {
    }

    @Override
    public void appBackgrounded(HashMap<String, String> eventLabels) {
    }

    @Override
    public void setCounterName(String counterName) {
    }

    @Override
    public void viewEvent(String counterName, HashMap<String, String> eventLabels) {
    }

    @Override
    public void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels) {
    }

    @Override
    public void errorEvent(Exception e, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void setPlayerName(String name) {
    }

    @Override
    public void setPlayerVersion(String version) {
    }

    @Override
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
    }

    @Override
    public void setPlayerIsPopped(boolean isPopped) {
    }

    @Override
    public void setPlayerWindowState(WindowState windowState) {
    }

    @Override
    public void setPlayerVolume(int volume) {
    }

    @Override
    public void setPlayerIsSubtitled(boolean isSubtitled) {
    }

    /**
     * The media is not stored. setMediaLength, setMediaBitrate and clearMedia below likewise have
     * no state to change.
     */
    @Override
    public void setMedia(Media media) {
    }

    @Override
    public void setMediaLength(long length) {
    }

    @Override
    public void setMediaBitrate(int bitrate) {
    }

    @Override
    public void clearMedia() {
    }
}
