/*
 * Forwards each analytics call to a list of delegates built at construction, after cleaning label
 * keys, values and counter names and checking the order of calls. The constructor merges the
 * default and caller config, decides debug mode, fills in a device id and validates. Only then
 * does it ask the factory for delegates; on any failure the list stays empty, so every later call
 * does nothing. Flags record whether a counter name, a player name and version, a media object and
 * active playback exist, and these gate later calls: viewEvent or setCounterName before
 * userActionEvent and setMedia, setMedia before any av call, and no cache mode change between
 * avPlayEvent and avEndEvent. Every public method catches RuntimeException and rethrows it only
 * when DEBUG_ENABLED is true, so misuse is ignored in normal runs and surfaces in debug runs.
 */
package uk.co.quarator.echo;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.rum.RumDelegate;
import uk.co.quarator.echo.delegate.spring.SpringDelegate;
import uk.co.quarator.echo.device.DefaultDeviceDataProvider;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.factory.DefaultDelegateFactory;
import uk.co.quarator.echo.factory.EchoDelegateFactory;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.Echo;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.cleansing.LabelCleanser;

import static uk.co.quarator.echo.util.EchoDebug.DEBUG_ENABLED;

public class EchoClient implements Echo {

    private static final String ECHO_LIB_NAME = "echo_android";
    private static final String LOGICAL_INTERFACE_VERSION = "10.0.0";
    private static final String BUILD_VERSION = "9.2.1";

    /**
     * Read from the merged config after the provider's id has been filled in for an absent key;
     * stays null if construction fails before that step.
     */
    private String deviceId = null;
    /**
     * Set by setCounterName and viewEvent and never reset; userActionEvent and setMedia refuse to
     * run until it is true.
     */
    private boolean counterNameSet = false;
    /**
     * Set only inside the delegate loops of setPlayerName and setPlayerVersion, so with no
     * delegates these flags stay false; together they gate setPlayerDelegate.
     */
    private boolean playerNameSet = false;
    private boolean playerVersionSet = false;

    /**
     * Holds the object returned by getClone in setMedia. It is non-null from a successful setMedia
     * until avEndEvent, and every av method and the length and bitrate setters require it through
     * avEventsEnabled.
     */
    private Media media = null;
    private boolean appInForeground = false;
    /**
     * True from avPlayEvent until avEndEvent, and pause or buffer events leave it true; while it
     * is true setCacheMode refuses to change the mode.
     */
    private boolean mediaActive = false;
    /**
     * Starts as an empty list, so if the constructor fails or the config is invalid every
     * forwarding loop runs zero times.
     */
    List<Delegate> delegates = new ArrayList<>();

    /**
     * Parsed from the merged cache_mode in the constructor and replaced by setCacheMode; stays
     * null if parsing throws.
     */
    EchoCacheMode cacheMode = null;

    private LabelCleanser labelCleanser = new LabelCleanser();

    /**
     * Uses the default delegate factory and a device data provider built from the context; the
     * package-private overload lets both be supplied.
     */
    public EchoClient(String appName, ApplicationType appType, String startCounterName, Context appContext, HashMap<String, String> config) {
        this(appName, appType, startCounterName, appContext, config, new DefaultDelegateFactory(), new DefaultDeviceDataProvider(appContext));
    }

    EchoClient(String appName, ApplicationType appType, String startCounterName, Context appContext, HashMap<String, String> config, EchoDelegateFactory echoDelegateFactory, EchoDeviceDataProvider deviceDataProvider) {
        try {
            // Merging comes first and debug mode is decided next, so any later exception in this
            // constructor is rethrown or swallowed under the right rule.
            HashMap<String, String> newConfig = collateConfig(config);
            determineDebugMode(newConfig);
            // Only an absent key calls the provider; a key present with a null or empty value is
            // kept and later fails isValidConfig.
            if (newConfig.containsKey("device_id") == false) {
                newConfig.put("device_id",deviceDataProvider.getDeviceId());
            }
            deviceId = newConfig.get("device_id");
            // An exception here leaves delegates empty through the catch below.
            cacheMode = EchoCacheMode.fromString(newConfig.get("cache_mode"));

            // Names are cleaned before validation, so an app name that the cleanser reduces to
            // null or empty fails the name check.
            appName = labelCleanser.cleanLabelValue("app_name", appName);
            startCounterName = labelCleanser.cleanCountername(startCounterName);

            if (this.isValidConfig(appName, appType, appContext, newConfig)) {
                // Reached only when validation passes. The factory gets a copy of the merged
                // config rather than the working map.
                this.delegates = echoDelegateFactory.getDelegates(appName, appType, startCounterName, appContext, deviceDataProvider, shallowCopy(newConfig));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    @Deprecated
    public String getLogicalVersion() {
        return getAPIVersion();
    }

    @Deprecated
    public String getBuildVersion() {
        return getImplementationVersion();
    }

    public String getAPIVersion() {
        return LOGICAL_INTERFACE_VERSION;
    }

    public String getImplementationVersion() {
        return BUILD_VERSION;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * During playback the request is dropped, or throws in debug mode. Delegates are updated
     * before the field, so if one throws midway the earlier delegates hold the new mode while
     * cacheMode keeps the old one.
     */
    public void setCacheMode(EchoCacheMode mode) {
        try {
            if (!this.mediaActive) {
                for (Delegate delegate : this.delegates) {
                    delegate.setCacheMode(mode);
                }
                this.cacheMode = mode;
            } else {
                if (DEBUG_ENABLED)
                    throw new RuntimeException("Cannot change the cache mode after calling avPlayEvent() and before calling avEndEvent()");
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public EchoCacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * An exception from one delegate ends the loop, so later delegates are skipped; the same holds
     * for every forwarding loop in this class.
     */
    public void flushCache() {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.flushCache();
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setContentLanguage(String language) {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setContentLanguage(language);
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Marks the counter name as set even when no delegate exists, which unlocks userActionEvent
     * and setMedia.
     */
    public void setCounterName(String counterName) {
        try {
            counterName = labelCleanser.cleanCountername(counterName);
            this.counterNameSet = true;
            for (Delegate delegate : this.delegates) {
                delegate.setCounterName(counterName);
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * The hashed id is passed on unchanged; unlike labels it is not cleaned.
     */
    public void setLoggedInToBBCId(String bbcHashedId) {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setLoggedInToBBCId(bbcHashedId);
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setLoggedInToBBCId() {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setLoggedInToBBCId();
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setLoggedOutOfBBCId() {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setLoggedOutOfBBCId();
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * The key's toString is used as the label name for cleaning, and a value that cleans to null
     * is sent to no delegate.
     */
    public void addManagedLabel(ManagedLabel key, String value){
        try {
            value = labelCleanser.cleanLabelValue(key.toString(), value);
            if( value != null ) {
                for (Delegate delegate : this.delegates) {
                    delegate.addManagedLabel(key, value);
                }
            }
        }catch(RuntimeException re){
            if(DEBUG_ENABLED){
                throw re;
            }
        }
    }

    /**
     * After sanitizing, an empty map is not forwarded. Each delegate gets its own copy, so one
     * delegate changing its map cannot affect the next.
     */
    public void addLabels(HashMap<String, String> labels) {
        try {
            labels = sanitizeLabels(labels);
            if (labels != null && !labels.isEmpty()) {
                for (Delegate delegate : this.delegates) {
                    delegate.addLabels(shallowCopy(labels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Goes through addLabels so the single pair is cleaned the same way; a pair whose key or value
     * cleans to empty leaves an empty map and nothing is sent.
     */
    public void addLabel(String key, String value) {
        try {
            HashMap<String, String> labels = new HashMap<>();
            labels.put(key, value);
            this.addLabels(labels);
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Unlike addLabels, every delegate receives the same cleaned set instance.
     */
    public void removeLabels(Set<String> labels) {
        try {
            labels = sanitizeLabels(labels);
            if(labels != null && !labels.isEmpty()) {
                for (Delegate delegate : this.delegates) {
                    delegate.removeLabels(labels);
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Wraps the key in a one-element set so that removeLabels does the cleaning.
     */
    public void removeLabel(String key) {
        try {
            Set<String> labels = new HashSet<String>();
            labels.add(key);
            this.removeLabels(labels);
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * The repeat check runs only in debug mode; otherwise a second call is forwarded again. Null
     * labels stay null through sanitizing and shallowCopy.
     */
    public void appForegrounded(HashMap<String, String> eventLabels) {
        try {
            if(DEBUG_ENABLED && this.appInForeground) {
                throw new IllegalStateException("Application has already been foregrounded.");
            }
            eventLabels = sanitizeLabels(eventLabels);
            this.appInForeground = true;
            for (Delegate delegate : this.delegates) {
                delegate.appForegrounded(shallowCopy(eventLabels));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Since the flag starts false, debug mode also rejects a background call when the app was
     * never foregrounded.
     */
    public void appBackgrounded(HashMap<String, String> eventLabels) {
        try {
            if(DEBUG_ENABLED && !this.appInForeground) {
                throw new IllegalStateException("Application has already been backgrounded.");
            }
            eventLabels = sanitizeLabels(eventLabels);
            this.appInForeground = false;
            for (Delegate delegate : this.delegates) {
                delegate.appBackgrounded(shallowCopy(eventLabels));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Delegates receive the cleaned view name. Setting counterNameSet here lets userActionEvent
     * and setMedia run afterwards.
     */
    public void viewEvent(String viewName, HashMap<String, String> eventLabels) {
        try {
            viewName = labelCleanser.cleanCountername(viewName);
            eventLabels = sanitizeLabels(eventLabels);
            this.counterNameSet = true;
            for (Delegate delegate : this.delegates) {
                delegate.viewEvent(viewName, shallowCopy(eventLabels));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels) {
        try {
            // Without a prior viewEvent the counter name must come from the "name" label.
            if (!this.counterNameSet) {
                // The cleaned name is written back into the caller's own map before sanitizing. A
                // null map, or one without a name key, makes the call return without forwarding.
                if (eventLabels != null && eventLabels.containsKey("name")) {
                    String counterName = eventLabels.get("name");
                    eventLabels.put("name", labelCleanser.cleanCountername(counterName));
                } else {
                    if (DEBUG_ENABLED) {
                        throw new IllegalStateException("userActionEvent not available before a call to viewEvent (to set counter name).");
                    }
                    return;
                }
            }
            // Once a counter name has been set, labels skip the name handling above and get only
            // the general cleaning.
            eventLabels = sanitizeLabels(eventLabels);
            for (Delegate delegate : this.delegates) {
                delegate.userActionEvent(actionType, actionName, shallowCopy(eventLabels));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * The exception object is passed through as is; only the labels are cleaned.
     */
    public void errorEvent(Exception error, HashMap<String, String> eventLabels) {
        try {
            eventLabels = sanitizeLabels(eventLabels);
            for (Delegate delegate : this.delegates) {
                delegate.errorEvent(error, shallowCopy(eventLabels));
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerName(String playerName) {
        try {
            // Whitespace-only names count as empty: for example "  " trims to length zero and is
            // rejected.
            if (playerName == null || playerName.trim().length() == 0) {
                if (DEBUG_ENABLED) {
                    throw new IllegalArgumentException("Player name cannot be null / empty: '" + playerName + "'");
                }

            } else {
                for (Delegate delegate : this.delegates) {
                    delegate.setPlayerName(playerName);
                    this.playerNameSet = true;
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerVersion(String playerVersion) {
        try {
            if (playerVersion == null || playerVersion.trim().length() == 0) {
                if (DEBUG_ENABLED) {
                    throw new IllegalArgumentException("Player version cannot be null / empty: '" + playerVersion + "'");
                }
            } else {
                for (Delegate delegate : this.delegates) {
                    delegate.setPlayerVersion(playerVersion);
                    this.playerVersionSet = true;
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        try {
            // Checks run in a fixed order, name then version then a null delegate, so debug mode
            // reports only the first unmet condition.
            if (this.playerNameSet == false) {
                if (DEBUG_ENABLED) {
                    throw new IllegalStateException("setPlayerName() must be called before providing player delegate.");
                }
            } else if (this.playerVersionSet == false) {
                if (DEBUG_ENABLED) {
                    throw new IllegalStateException("setPlayerVersion() must be called before providing player delegate.");
                }
            } else if (playerDelegate == null) {
                if (DEBUG_ENABLED) {
                    throw new IllegalArgumentException("Player delegate cannot be null: '" + playerDelegate + "'");
                }
            } else {
                for (Delegate delegate : this.delegates) {
                    delegate.setPlayerDelegate(playerDelegate);
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerIsPopped(boolean isPopped) {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setPlayerIsPopped(isPopped);
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerWindowState(WindowState windowState){
        try {
            // A null state is never forwarded; outside debug mode it is silently dropped.
            if (windowState == null) {
                if (DEBUG_ENABLED) {
                    throw new IllegalArgumentException("Player window state cannot be null: '" + windowState + "'");
                }
            } else {
                for (Delegate delegate : this.delegates) {
                    delegate.setPlayerWindowState(windowState);
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerVolume(int volume) {
        try {
            // Debug mode rejects out-of-range values. Otherwise they are clamped before
            // forwarding, so 150 becomes 100 and -5 becomes 0.
            if (DEBUG_ENABLED && ((volume < 0) || (100 < volume))) {
                throw new IllegalArgumentException("Player volume must be between 0 and 100. Not valid: '" + volume + "'");
            }
            else{
                if (volume > 100) {
                    volume = 100;
                } else if (volume < 0) {
                    volume = 0;
                }
                for (Delegate delegate : this.delegates) {
                    delegate.setPlayerVolume(volume);
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setPlayerIsSubtitled(boolean isSubtitled) {
        try {
            for (Delegate delegate : this.delegates) {
                delegate.setPlayerIsSubtitled(isSubtitled);
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setMedia(Media media) {
        try {
            // The current media is cleared first, so a rejected call, or a null argument that
            // throws on getClone, still leaves no media set.
            this.clearMedia();
            // The object from getClone is stored and forwarded rather than the argument; a null
            // result leaves media cleared and nothing is sent.
            Media mediaClone =  media.getClone();
            if (!this.counterNameSet) {
                if(DEBUG_ENABLED) throw new IllegalStateException("ViewEvent() must be called before setting Media.");
            }else if (mediaClone != null) {
                this.media = mediaClone;
                for (Delegate delegate : this.delegates) {
                    delegate.setMedia(this.media);
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setMediaLength(long length) {
        try {
            if(avEventsEnabled()){
                // Live media rejects any length here, whatever its value; on-demand media needs a
                // positive length, so 0 or -1 is dropped.
                if (media.getConsumptionMode() == MediaConsumptionMode.LIVE) {
                    if (DEBUG_ENABLED)
                        throw new IllegalStateException("Length should be set to zero prior to passing the media object to Echo for live media");
                } else if (length <= 0) {
                    if (DEBUG_ENABLED) {
                        throw new IllegalArgumentException("Length must be greater than zero for on-demand media. Not valid: '" + length + "'");
                    }
                }
                else {
                    // Delegates are told first and the stored media is updated afterwards, so an
                    // exception in a delegate leaves the stored length unchanged.
                    for (Delegate delegate : this.delegates) {
                        delegate.setMediaLength(length);
                    }
                    media.setLength(length);
                }
            }

        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void setMediaBitrate(int bitrate) {
        try {
            if(avEventsEnabled()){
                // Only positive bitrates are accepted. Zero or a negative value is dropped, and
                // without media nothing happens at all.
                if (bitrate > 0) {
                    for (Delegate delegate : this.delegates) {
                        delegate.setMediaBitrate(bitrate);
                    }
                    media.setBitrate(bitrate);
                } else {
                    if (DEBUG_ENABLED) {
                        throw new IllegalArgumentException("Bitrate value must be greater than zero. Not valid: '" + bitrate + "'");
                    }
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Returns false when there is no media and throws in debug mode; each caller uses it as its
     * guard, so the caller's catch handles that exception.
     */
    private boolean avEventsEnabled() {
        boolean avEventsEnabled = true;
        if ((media == null)) {
            avEventsEnabled = false;
            if (DEBUG_ENABLED) {
                throw new IllegalStateException("setMedia() must be called prior to this method");
            }
        }
        return avEventsEnabled;
    }

    public void avPlayEvent(long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avPlayEvent(position, shallowCopy(eventLabels));
                }
                // Set only after every delegate accepts the event; it then blocks setCacheMode
                // until avEndEvent.
                this.mediaActive = true;
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avPauseEvent(long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avPauseEvent(position, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avBufferEvent(long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avBufferEvent(position, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avEndEvent(long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avEndEvent(position, shallowCopy(eventLabels));
                }
                // Clearing both fields means a new setMedia is needed before further av events,
                // and the cache mode can change again.
                this.media = null;
                this.mediaActive = false;
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    // Position and rate are passed through unchecked; only the labels are cleaned.
                    delegate.avRewindEvent(position, rate, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avFastForwardEvent(position, rate, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avSeekEvent(long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avSeekEvent(position, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    public void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels) {
        try {
            if(avEventsEnabled()){
                eventLabels = sanitizeLabels(eventLabels);
                for (Delegate delegate : this.delegates) {
                    delegate.avUserActionEvent(actionType, actionName, position, shallowCopy(eventLabels));
                }
            }
        } catch (RuntimeException re) {
            if (DEBUG_ENABLED) {
                throw re;
            }
        }
    }

    /**
     * Checks run in order and the first failure decides: debug mode throws, otherwise false is
     * returned. For example, an enabled value of "yes" fails at once, before the app name is
     * looked at.
     */
    private boolean isValidConfig(String appName, ApplicationType appType, Context appContext, HashMap<String, String> config) {
        boolean isValid;
        String dId;

        String enabled = config.get("enabled");
        // The string must match "true" or "false" exactly, so "TRUE" fails. The value "false"
        // passes this check and still lets delegates be built.
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            isValid = false;
            if (DEBUG_ENABLED) {
                throw new IllegalArgumentException("Echo enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'");
            }
        } else if ((appName == null) || (appName.length() == 0)) {
            isValid = false;
            if (DEBUG_ENABLED) {
                throw new IllegalArgumentException("Application name cannot be null or empty. Not valid: '" + appName + "'");
            }
        } else if (appType == null) {
            isValid = false;
            if (DEBUG_ENABLED) {
                throw new IllegalArgumentException("Application type cannot be null: '" + appType + "'");
            }
        } else if (appContext == null) {
            isValid = false;
            if (DEBUG_ENABLED) {
                throw new IllegalArgumentException("Application context cannot be null: '" + appContext + "'");
            }
        } else if (((dId = config.get("device_id")) == null) || (dId.length() == 0)) {
            isValid = false;
            if (DEBUG_ENABLED) {
                throw new IllegalArgumentException("Device ID cannot be null or empty. Not valid: '" + dId + "'");
            }
        } else {
            try {
                // Parsed only to check it; the result is discarded.
                EchoCacheMode.fromString(config.get("cache_mode"));
                isValid = true;
            } catch (Exception e) {
                if (DEBUG_ENABLED) {
                    throw new IllegalArgumentException("ECHO_CACHE_MODE config value invalid. Must be derived from" +
                            "EchoCacheMode ENUM");
                }
                return false;
            }
            // Two delegate classes can still reject the config through their own static checks,
            // which run only after the core checks pass.
            if (!ComScoreDelegate.validateConfig(config)) isValid = false;
            else if (!RumDelegate.validateConfig(config)) isValid = false;
        }
        return isValid;
    }

    private void determineDebugMode(HashMap<String, String> config) {
        int debugLevel = 0;
        try {
            // A missing debug value makes parseInt throw NumberFormatException, as does text such
            // as "abc"; the key is then reset to "0" in the merged map.
            debugLevel = Integer.parseInt(config.get("debug"));
        } catch (NumberFormatException nfe) {
            config.put("debug", "0");
        }
        // Any positive level, for example 2, turns debug on; zero or a negative value leaves it as
        // it is.
        if (debugLevel > 0) {
            EchoDebug.enable();
        }
    }

    /**
     * Later putAll calls win: the built-in defaults, then each delegate class's defaults, then the
     * caller's values, and last the two ml_ keys, which the caller cannot override. For example, a
     * caller debug of "1" replaces the default "0".
     */
    private static HashMap<String, String> collateConfig(HashMap<String, String> userConfig) {

        HashMap<String, String> newConfig = new HashMap<>();
        newConfig.putAll(getDefaultConfig());
        newConfig.putAll(ComScoreDelegate.getDefaultConfig());
        newConfig.putAll(RumDelegate.getDefaultConfig());
        newConfig.putAll(SpringDelegate.getDefaultConfig());
        newConfig.putAll(userConfig);
        newConfig.put("ml_name", ECHO_LIB_NAME);
        newConfig.put("ml_version", BUILD_VERSION);
        return newConfig;
    }

    /**
     * A new map is built on each call, so a caller's changes to the returned map do not carry
     * over.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> defaultConfig = new HashMap<String, String>();
        defaultConfig.put("enabled", "true");
        defaultConfig.put("debug", "0");
        defaultConfig.put("cache_mode", EchoCacheMode.OFFLINE.toString());
        return defaultConfig;
    }

    /**
     * Returns a new map and leaves the input unchanged. An entry survives only if both its cleaned
     * key and its cleaned value are non-empty, and the value is cleaned using the cleaned key. If
     * two keys clean to the same string, the entry iterated last wins. Null input stays null, so
     * delegates see null rather than an empty map.
     */
    HashMap<String, String> sanitizeLabels(HashMap<String, String> input) {
        if (input == null) {
            return null;
        }
        HashMap<String, String> newLabels = new HashMap<>();
        for (Map.Entry<String, String> label : input.entrySet()) {

            String key = labelCleanser.cleanLabelKey(label.getKey());
            if(key != null && key.length() != 0) {
                String value = labelCleanser.cleanLabelValue(key, label.getValue());
                if (value != null && value.length() != 0) {
                    newLabels.put(key, value);
                }
            }

        }
        return newLabels;
    }

    /**
     * Uses the same key rule as the map version; keys that clean to the same string collapse into
     * one entry.
     */
    Set<String> sanitizeLabels(Set<String> input) {
        if (input == null) {
            return null;
        }
        Set<String> newLabels = new HashSet<>();
        for (String label : input) {
            String key = labelCleanser.cleanLabelKey(label);
            if(key != null && key.length() != 0)
                newLabels.add(key);
        }
        return newLabels;
    }

    /**
     * Only resets the field; delegates are not told.
     */
    private void clearMedia() {
        if (media != null) {
            media = null;
        }
    }

    /**
     * Null in gives null out, matching sanitizeLabels, so delegates can receive null label maps.
     */
    private HashMap<String, String> shallowCopy(HashMap<String, String> originalMap){
        if(originalMap == null) {
            return null;
        } else{
            return new HashMap<>(originalMap);
        }
    }
}
