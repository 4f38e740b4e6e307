/*
 * Turns analytics calls into RumEvent objects and hands them to an Outbox. Each event method
 * builds an event through createRumEvent, which asks the SessionTracker for a timestamp and
 * session id and attaches the persistent labels. It then adds short-keyed labels from the shared
 * RumDataHelper, and submitEvent filters the event by cache mode. RumDataHelper carries state
 * between calls: the counter name, the trace, and the media details written by setMedia,
 * setMediaLength and setMediaBitrate, so those setters must run before A/V events for their labels
 * to hold current values. Many interface methods are empty, and the two single-label methods
 * throw.
 */
package uk.co.quarator.echo.delegate.rum;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.MediaId;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.MediaRetrievalType;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.rum.Outbox;
import uk.co.quarator.rum.RumEvent;

/**
 * RumDelegate is responsible for gathering statistics and putting them into a {@link RumEvent} to
 * be sent to the provided event Outbox.
 */
public class RumDelegate implements Delegate {

    /**
     * Taken from the "device_id" config entry and also used to build the SessionTracker, so every
     * event from this instance carries the same id.
     */
    private String browserId;
    private SessionTracker st;
    private String appName;
    private Outbox outbox;
    /**
     * Labels put on every event; only addLabels and removeLabels change them, and they are applied
     * before each call's own labels.
     */
    private HashMap<String, String> userPersistentLabels = new HashMap<String, String>();
    /**
     * Holds the values that later events read, so a value set once stays on events until something
     * replaces it.
     */
    private RumDataHelper rumData = new RumDataHelper();
    private EchoCacheMode cacheMode = null;

    /**
     * Reads three config entries: "device_id" becomes the browser id, "trace" is copied only when
     * the key exists, and "cache_mode" is parsed into the cache mode.
     */
    public RumDelegate(String appName, EchoDeviceDataProvider device, Outbox outbox, HashMap<String, String> config) {

        // we use the Echo device id for the rum browser id - associated with
        // the device we're on
        this.browserId = config.get("device_id");

        this.st = new SessionTracker(this.browserId);
        this.appName = appName;
        this.outbox = outbox;

        // Without the key, trace keeps whatever RumDataHelper starts it with, instead of being set
        // to the null a missing entry would return.
        if (config.containsKey("trace")) {
            this.rumData.trace = config.get("trace");
        }

        this.setCacheMode(EchoCacheMode.fromString(config.get("cache_mode")));
    }

    /**
     * Submits the RUM event to be sent out if it matches the cache specification.
     * @param e RUM event
     * @param isAV true if the event is A/V related, false otherwise
     */
    protected void submitEvent(RumEvent e, boolean isAV) {
        // ALL and OFFLINE queue every event and NON_AV queues only events with isAV false. Any
        // other mode has no case here, so its events are dropped with no error.
        switch (this.cacheMode) {
            case ALL:
                this.outbox.add(e);
                break;
            case OFFLINE:
                this.outbox.add(e);
                break;
            case NON_AV:
                if (!isAV) {
                    this.outbox.add(e);
                }
        }
    }

    @Override
    public void setCacheMode(EchoCacheMode mode) {
        this.cacheMode = mode;
    }

    @Override
    public EchoCacheMode getCacheMode() {
        return this.cacheMode;
    }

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
        // putAll replaces the value of a key already present, so for a repeated label the later
        // call wins.
        this.userPersistentLabels.putAll(eventLabels);
    }

    @Override
    public void addLabel(String userLabelKey, String userLabelValue) {
        // Single-label changes are refused; label changes must come through addLabels or
        // removeLabels.
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeLabels(Set<String> labelKeys) {
        // HashMap.remove ignores keys that are not present, so removing an unknown label has no
        // effect.
        for (String s : labelKeys) {
            this.userPersistentLabels.remove(s);
        }
    }

    @Override
    public void removeLabel(String labelKey) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void appForegrounded(HashMap<String, String> eventLabels) {
    }

    @Override
    public void appBackgrounded(HashMap<String, String> eventLabels) {
    }

    @Override
    public void setCounterName(String counterName) {
        // Stored for later events; viewEvent also overwrites it with its own counter name.
        this.rumData.counterName = counterName;
    }

    public void setLoggedInToBBCId(Boolean isLoggedIn) {
    }

    @Override
    public void viewEvent(String counterName, HashMap<String, String> eventLabels) {

        // Kept in rumData, so later user-action, error and A/V events carry this view's counter
        // name as "cn" until another view or setCounterName changes it.
        this.rumData.counterName = counterName;

        RumEvent e = createRumEvent(RumEventType.VIEW, eventLabels);
        addStandardEventLabels(e);
        this.submitEvent(e, false);
    }

    @Override
    public void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.USER_ACTION, eventLabels);

        addStandardEventLabels(e);

        // The action type and name go under the keys "uat" and "uan", added after the standard
        // labels.
        e.addRumLabel("uat", actionType)
                .addRumLabel("uan", actionName);

        this.submitEvent(e, false);
    }

    @Override
    public void errorEvent(Exception err, HashMap<String, String> eventLabels) {

        // Only the top stack frame is used: its file and line become the "file" and "line" labels,
        // beside the message as "m".
        StackTraceElement ste = err.getStackTrace()[0];

        RumEvent e = createRumEvent(RumEventType.ERROR, eventLabels);

        addStandardEventLabels(e);

        e.addRumLabel("m", err.getMessage())
                .addRumLabel("file", ste.getFileName())
                .addRumLabel("line", ste.getLineNumber());

        this.submitEvent(e, false);
    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_PLAY, eventLabels);

        // Adds the standard labels, the stored media details, and the given position as "pos";
        // passing isAV as true lets NON_AV mode drop the event.
        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_PAUSE, eventLabels);

        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_END, eventLabels);

        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_REWIND, eventLabels);

        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_FAST_FORWARD, eventLabels);

        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> eventLabels) {

        RumEvent e = createRumEvent(RumEventType.AV_SEEK, eventLabels);

        addAVEventLabels(e, position);

        this.submitEvent(e, true);
    }

    @Override
    public void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels) {

        // Combines the A/V labels with the same "uat" and "uan" keys as userActionEvent, but it is
        // submitted as A/V, so NON_AV mode drops it.
        RumEvent e = createRumEvent(RumEventType.AV_USER_ACTION, eventLabels);

        addAVEventLabels(e, position);

        e.addRumLabel("uat", actionType)
                .addRumLabel("uan", actionName);

        this.submitEvent(e, true);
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

    @Override
    public void setMedia(Media media) {

        // set media content id
        MediaId precedentId = getMostPrecedentId(media);

        if (precedentId != null) {
            this.rumData.mediaContentId = precedentId.getValue();
        }

        MediaAvType avType = media.getAvType();

        // Enum values are stored as strings, and a null enum stays null rather than becoming the
        // text "null".
        this.rumData.mediaAVType = (avType == null ? null : avType.toString());
        // True only for ON_DEMAND, so a null or any other consumption mode gives false.
        this.rumData.mediaIsOnDemand = (media.getConsumptionMode() == MediaConsumptionMode.ON_DEMAND);

        MediaRetrievalType retType = media.getRetrievalType();

        this.rumData.mediaRetrievalType = (retType == null ? null : retType.toString());
        this.rumData.mediaLength = media.getLength();
        // A bitrate of zero or less is stored as null: getBitrate() of 0 leaves the "br" label
        // null, while 128 is stored as 128.
        this.rumData.mediaBitrate = (media.getBitrate() > 0 ? media.getBitrate() : null);
        this.rumData.mediaCDN = media.getCDN();
    }

    @Override
    public void setMediaLength(long length) {
        // Overrides the length captured by setMedia for the A/V events that follow.
        this.rumData.mediaLength = length;
    }

    @Override
    public void setMediaBitrate(int bitrate) {
        // Unlike setMedia, this stores the value as given, so 0 is kept as 0 rather than null.
        this.rumData.mediaBitrate = bitrate;
    }

    /**
     * The defaults keep RUM reporting off and supply an ingest URL, so validateConfig passes on
     * them unchanged.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> defaults = new HashMap<String, String>();

        defaults.put("rum.enabled", "false");
        defaults.put("rum.url", "http://ingest.rum.quarator.co.uk");

        return defaults;
    }

    @SuppressWarnings("deprecation")
    public static boolean validateConfig(HashMap<String, String> config) {

        String enabled = config.get("rum.enabled");
        String url;
        boolean isValid = false;

        // The flag must be exactly "true" or "false" and case matters. "TRUE" or a missing entry
        // (null) fails, and the URL is then never checked.
        if (!("true".equals(enabled)) && !("false".equals(enabled))) {

            EchoDebug.reportError("Rum enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'");
        }
        else {

            url = config.get("rum.url");
            // The URL is checked even when the flag is "false". Null, empty or whitespace-only
            // values such as "  " fail, and nothing about the URL's form is checked.
            if (url == null || (url.trim().length() == 0)) {

                EchoDebug.reportError("Invalid configuration for EchoConfigKeys.RUM_URL: '" + url + "'");
            }
            else {

                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Each call advances the session tracker once, so the event's timestamp and session id come
     * from the moment it is built. Persistent labels are added before the per-event ones.
     */
    private RumEvent createRumEvent(RumEventType type, HashMap<String, String> userEventLabels) {

        SessionTracker.EventSessionData esd = this.st.sessionizeEvent();
        RumEvent e = new RumEvent(esd.eventTs, this.appName, type.toString(), this.browserId, esd.sessionId);

        e.addUserLabels(this.userPersistentLabels);
        e.addUserLabels(userEventLabels);

        return e;
    }

    /**
     * The counter name and trace come from rumData, so both hold the latest value from
     * setCounterName, viewEvent or the constructor.
     */
    private void addStandardEventLabels(RumEvent e) {

        e.addRumLabel("cn", this.rumData.counterName)
                .addRumLabel("trace", this.rumData.trace);
    }

    /**
     * The media fields are those last stored by setMedia or the length and bitrate setters.
     * clearMedia leaves them in place, so they carry over across media changes until overwritten.
     */
    private void addAVEventLabels(RumEvent e, long playheadPosition) {

        addStandardEventLabels(e);

        e.addRumLabel("pos", playheadPosition)
                .addRumLabel("pid", this.rumData.mediaContentId)
                .addRumLabel("mt", this.rumData.mediaAVType)
                .addRumLabel("od", this.rumData.mediaIsOnDemand)
                .addRumLabel("ret", this.rumData.mediaRetrievalType)
                .addRumLabel("len", this.rumData.mediaLength)
                .addRumLabel("br", this.rumData.mediaBitrate)
                .addRumLabel("cdn", this.rumData.mediaCDN);
    }

    @Override
	public void clearMedia() {
	}

    /**
     * @param media the media object from which to extract the precedent ID
     * @return the precedent ID of the Media object, or null if no suitable ID was found
     */
    private MediaId getMostPrecedentId(Media media) {

        MediaId clipId = media.getClipIdObject();
        MediaId episodeId = media.getEpisodeIdObject();

        // Precedence is clip id, then episode id, then null. An invalid clip id with a valid
        // episode id returns the episode id; with both invalid, the method returns null and
        // setMedia skips the update.
        if (!clipId.isValueValid()) {
            if (episodeId.isValueValid()) {
                clipId = episodeId;
            }
            else {
                clipId = null;
            }
        }

        return clipId;
    }
}
