/*
 * Bridges the analytics delegate interface to a stream-measurement library. avPlayEvent asks the
 * SpringStreamsWrapper to track a Stream using attributes built from the current Media, and the
 * library then calls back into this object as a StreamAdapter for position, duration and metadata.
 * Position comes from the PlayerDelegate for non-live media and from a SpringLivePlayhead timer
 * for live media. The current media, stream and playhead are shared state: setMedia and the play,
 * pause, end, buffer and seek events start, stop or pause them. Tracking begins only once a player
 * delegate, media, player name and player version have all been supplied.
 */
package uk.co.quarator.echo.delegate.spring;

import de.spring.mobile.Stream;
import de.spring.mobile.StreamAdapter;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.MediaId;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;

/**
 * This class acts as a wrapper between the echo client and Spring's Streams static instance.
 * Ensure the SpringStreamsWrapper object passed in is populated with respect to Spring's requirements.
 */
public class SpringDelegate implements Delegate, StreamAdapter {
    /**
     * Starts tracking through track(); the constructor sets its offline mode from config.
     */
    private SpringStreamsWrapper sensor = null;
    /**
     * Non-null only while tracking runs; a null value tells avPlayEvent it may call track() again.
     */
    private Stream stream = null;
    private PlayerDelegate playerDelegate = null;
    private EchoDeviceDataProvider device = null;
    /**
     * Created by setMedia for live media only; it counts elapsed live time, which getPosition
     * reports in place of a player position.
     */
    private SpringLivePlayhead playhead = null;
    private Media media = null;
    private String playerName = null;
    private String playerVersion = null;
    private EchoCacheMode cacheMode = null;
    /**
     * Values for the "stream" attribute: one for downloads, a prefix followed by an id for live
     * media, and one for on-demand media.
     */
    private static final String STREAM_VALUE_DOWNLOAD = "dwn";
    private static final String STREAM_VALUE_LIVE_PREFIX = "live/";
    private static final String STREAM_VALUE_ONDEMAND = "od";

    public SpringDelegate(String appName, SpringStreamsWrapper sensor, EchoDeviceDataProvider device, HashMap<String, String> config) {
        super();
        this.sensor = sensor;
        this.device = device;

        // parseBoolean returns true only for "true" in any letter case, so a missing entry or
        // "yes" turns offline measurement off.
        this.sensor.setOfflineMode(Boolean.parseBoolean(config.get("barb.offline_measurement")));

        setCacheMode(EchoCacheMode.fromString(config.get("cache_mode")));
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
    public void addManagedLabel(ManagedLabel userLabel, String userLabelValue) {
    }

    @Override
    public void addLabels(HashMap<String, String> eventLabels) {
    }

    @Override
    public void addLabel(String userLabelKey, String userLabelValue) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeLabels(Set<String> labelKeys) {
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
        // Stops tracking but keeps the media, so the next avPlayEvent calls track() again for a
        // new stream. Stopping the live playhead resets its position to zero.
        if (isValidMedia()) {
            if (this.stream != null) {
                this.debugLog("Calling stream.stop()");
                this.stream.stop();
                this.stream = null;
            }

            if (this.isValidLive()) {
                this.playhead.stop();
            }
        }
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
    public void setCounterName(String counterName) {

    }

    public void setLoggedInToBBCId(Boolean isLoggedIn) {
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
        if (isValidMedia()) {
            if (isBarbMandatedDataAvailable()) {
                // With cache mode ALL nothing is tracked for this play; any other mode, null
                // included, goes ahead.
                if (this.getCacheMode() != EchoCacheMode.ALL) {

                    // calling Streams.track() multiple times (ie on resume) should be avoided
                    if (this.stream == null) {
                        // track() receives this object, so the library reads position, duration
                        // and metadata through the StreamAdapter methods below.
                        this.stream = this.sensor.track(this, this.getAttributes());
                    }

                    // Live timing resumes from the playhead's kept count, because pause() keeps
                    // the count and only stop() clears it.
                    if (this.isValidLive()) {
                        this.playhead.start();
                    }
                }
                else {
                    this.debugLog("BARB reporting for this stream (in full) disabled due to cache mode");
                }
            }
            else {
                // Appends the four required values so a null one is visible, for example
                // "PlayerVersion: null".
                EchoDebug.reportError("BARB / Spring Pre-Reqs not met. Provide mandatory information or disable BARB analytics." + this.getBarbMandatedStateString());
            }
        }
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> eventLabels) {
        // Only live playback reacts here; for other media the stream is left running.
        if (this.isValidLive()) {

            // need to clone the media so we can recall setMedia() later (old
            // point of validity is removed with clearMedia())
            Media clone = this.media.getClone();

            // The order matters. clearMedia stops and drops the stream only while media is set,
            // and restoring the clone afterwards lets the next play start a fresh stream for the
            // same media. The playhead object survives, but stop() resets its count to zero.
            this.clearMedia();
            this.playhead.stop();
            this.media = clone;
        }
    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> eventLabels) {
        if (this.isValidLive()) {
            // Pausing halts the live count but keeps its value, so a later play continues from the
            // same position; rewind, fast-forward and seek below do the same.
            this.playhead.pause();
        }
    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> eventLabels) {

        // clearMedia() drops the media, so check for live playback beforehand
        boolean wasLive = this.isValidLive();

        // Stops the stream and drops the media, so a later avPlayEvent does nothing until setMedia
        // supplies new media.
        this.clearMedia();

        if (wasLive) {
            this.playhead.stop();
        }
    }

    @Override
    public void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels) {
        if (this.isValidLive()) {
            this.playhead.pause();
        }
    }

    @Override
    public void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels) {
        if (this.isValidLive()) {
            this.playhead.pause();
        }
    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> eventLabels) {
        if (this.isValidLive()) {
            this.playhead.pause();
        }
    }

    @Override
    public void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels) {
    }

    @Override
    public void setPlayerName(String name) {
        this.playerName = name;
    }

    @Override
    public void setPlayerVersion(String version) {
        this.playerVersion = version;
    }

    @Override
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        this.playerDelegate = playerDelegate;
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
        // Clearing first stops any stream still open for the previous media before it is replaced.
        this.clearMedia();
        this.media = media;

        if (this.isValidLive()) {
            // A new playhead starts with a count of zero.
            this.playhead = new SpringLivePlayhead();
        }
    }

    @Override
    public void setMediaLength(long length) {
        // Media must already be set; the stored length is what getDuration later reports.
        this.media.setLength(length);
    }

    @Override
    public void setMediaBitrate(int bitrate) {
    }

    @Override
    public int getPosition() {
        // Milliseconds are truncated to whole seconds: 2999 ms reports 2 and 3000 reports 3. For
        // live media the playhead returns its tick count times 1000, so the seconds equal the
        // ticks.
        long millis = 0;

        // This checks isLive() directly rather than isValidLive(), so media must still be set
        // whenever the library asks for the position.
        if (this.media.isLive()) {
            millis = this.playhead.getPosition();
        }
        else {
            millis = this.playerDelegate.getPosition();
        }

        int secs = (int) (millis / 1000);
        this.debugLog("Playhead queried (at " + millis + "). Response: " + secs);

        return secs;
    }

    protected boolean isBarbMandatedDataAvailable() {
        // Every condition is checked without an early return; the result is true only when all
        // four values are non-null.
        boolean enabled = true;

        if (this.playerDelegate == null) {
            enabled = false;
        }

        if (this.media == null) {
            enabled = false;
        }

        if (this.playerName == null) {
            enabled = false;
        }

        if (this.playerVersion == null) {
            enabled = false;
        }

        return enabled;
    }

    private String getBarbMandatedStateString() {
        return "[PlayerDelegate: " + this.playerDelegate
                + ", Media: " + this.media
                + ", PlayerName: " + this.playerName
                + ", PlayerVersion: " + this.playerVersion + "]";
    }

    @Override
    public int getDuration() {

        // The length is in milliseconds and the division truncates, so 90500 gives 90.
        int secs = (int) (this.media.getLength() / 1000);
        this.debugLog("Media duration queried: " + secs);

        return secs;
    }

    @Override
    public int getWidth() {
        // Width and height are reported as 0; screen size reaches the library through getMeta
        // instead.
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public Meta getMeta() {
        // Each getter reads the device or player fields at the moment it is called, so later
        // setPlayerName or setPlayerVersion calls show in what the library receives.
        return new StreamAdapter.Meta() {

            @Override
            public int getScreenWidth() {

                int width = SpringDelegate.this.device.getScreenWidth();
                SpringDelegate.this.debugLog("Meta screen width queried: " + width);

                return width;
            }

            @Override
            public int getScreenHeight() {

                int height = SpringDelegate.this.device.getScreenHeight();
                SpringDelegate.this.debugLog("Meta screen height queried: " + height);

                return height;
            }

            @Override
            public String getPlayerName() {

                String name = SpringDelegate.this.playerName;
                SpringDelegate.this.debugLog("Meta player name queried: " + name);

                return name;
            }

            @Override
            public String getPlayerVersion() {

                String version = SpringDelegate.this.playerVersion;
                SpringDelegate.this.debugLog("Meta player version queried: " + version);

                return version;
            }
        };
    }

    /**
     * Builds the stream attributes passed to Spring Streams when tracking starts.
     */
    private HashMap<String, Object> getAttributes() {
        HashMap<String, Object> attribs = new HashMap<String, Object>();

        // Download is checked first, so media that is both a download and on-demand gets "dwn".
        // Live media prefers the service id over the vp id: a valid service id "abc" gives
        // "live/abc". With neither id valid, the "stream" key is left out.
        if (media.isDownload()) {
            attribs.put("stream", STREAM_VALUE_DOWNLOAD);
        }
        else if (media.isOnDemand()) {
            attribs.put("stream", STREAM_VALUE_ONDEMAND);
        }
        else {
            MediaId serviceId = this.media.getServiceIdObject();
            MediaId vpId = this.media.getVpIdObject();

            if (serviceId.isValueValid()) {
                attribs.put("stream", STREAM_VALUE_LIVE_PREFIX + media.getServiceId());
            }
            else if (vpId.isValueValid()) {
                attribs.put("stream", STREAM_VALUE_LIVE_PREFIX + media.getVpId());
            }
        }

        // Non-live media also gets "cq" from the precedence order in getMostPrecedentNonLiveId;
        // live media gets no "cq".
        if (!media.isLive()) {
            MediaId precedentId = getMostPrecedentNonLiveId();
            if (precedentId != null) {
                attribs.put("cq", precedentId.getValue());
            }
        }

        this.debugLog("Attributes provided: " + attribs.toString());

        return attribs;
    }

    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> defaults = new HashMap<String, String>();

        // The defaults leave this measurement and offline measurement off, and supply a non-empty
        // site code so validateConfig passes.
        defaults.put("barb.enabled", "false");
        defaults.put("barb.site_code", "bbcandroid");
        defaults.put("barb.offline_measurement", "false");

        return defaults;
    }

    @SuppressWarnings("deprecation")
    public static boolean validateConfig(HashMap<String, String> config, boolean debug) {
        String enabled = config.get("barb.enabled");
        String siteCode;

        boolean isValid = false;

        // As with the other delegate, the flag must be exactly "true" or "false", case-sensitive.
        // The site code is checked only after the flag passes, and it must not be null or
        // whitespace only.
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            EchoDebug.reportError("Barb enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'");
        }
        else {
            siteCode = config.get("barb.site_code");
            if (siteCode == null || siteCode.trim().length() == 0) {
                EchoDebug.reportError("Invalid configuration for EchoConfigKeys.BARB_SITE_CODE: '" + siteCode + "'");
            }
            else {
                isValid = true;
            }
        }

        return isValid;
    }

    private void debugLog(String s) {
        // The current thread name is prefixed so that log lines from different threads can be told
        // apart.
        if (EchoDebug.DEBUG_ENABLED == true) {
            this.device.debugLog("Spring_Interaction", "[" + Thread.currentThread().getName() + "] " + s);
        }
    }

    @Override
    public void clearMedia() {
        // Media that fails isValidAvType or isValidConsumptionMode is neither cleared nor has its
        // stream stopped; only valid media is dropped.
        if (this.isValidMedia()) {
            if (this.stream != null) {
                this.debugLog("Calling stream.stop()");
                this.stream.stop();
                this.stream = null;
            }
            this.media = null;
        }
    }

    /**
     * @return the precedent ID of the Media object, or null if no suitable ID was found
     */
    private MediaId getMostPrecedentNonLiveId() {
        MediaId versionId = media.getVersionIdObject();
        MediaId clipId = this.media.getClipIdObject();
        MediaId serviceId = this.media.getServiceIdObject();
        MediaId episodeId = this.media.getEpisodeIdObject();
        MediaId vpId = this.media.getVpIdObject();

        // Precedence is version, episode, clip, vp, then service id, unlike the clip-first order
        // used by RumDelegate. An invalid version id and episode id with valid clip and vp ids
        // yields the clip id, and no valid id yields null.
        if (!versionId.isValueValid()) {
            if (episodeId.isValueValid()) {
                versionId = episodeId;
            }
            else if (clipId.isValueValid()) {
                versionId = clipId;
            }
            else if (vpId.isValueValid()) {
                versionId = vpId;
            }
            else if (serviceId.isValueValid()) {
                versionId = serviceId;
            }
            else {
                versionId = null;
            }
        }

        return versionId;
    }

    private boolean isValidMedia() {
        // Media is valid only if it is set and its A/V type and consumption mode both pass their
        // checks; every live check builds on this.
        return this.media != null && this.media.isValidAvType() && this.media.isValidConsumptionMode();
    }

    private boolean isValidLive() {
        return this.isValidMedia() && this.media.isLive();
    }

    private boolean isValidOnDemand() {
        return this.isValidMedia() && this.media.isOnDemand();
    }
}
