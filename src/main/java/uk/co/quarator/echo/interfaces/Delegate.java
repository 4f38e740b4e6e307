/*
 * Every call an EchoClient makes reaches a back end through these methods. Settings such as cache
 * mode, content language, sign-in state and labels are given apart from events. The event methods
 * report app state changes, views, user actions, errors and player activity. Player details arrive
 * one at a time (name, version, window state, volume, subtitles, popped state). Media can be set
 * whole with setMedia, adjusted by length and bitrate, and cleared.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.WindowState;

/**
 * One analytics back end driven by {@link uk.co.quarator.echo.EchoClient}. The client cleans
 * names and labels before they reach a delegate; event label maps may be null.
 */
public interface Delegate {

    void setCacheMode(EchoCacheMode mode);

    EchoCacheMode getCacheMode();

    void flushCache();

    void setContentLanguage(String language);

    void setLoggedInToBBCId();

    void setLoggedInToBBCId(String hashedId);

    void setLoggedOutOfBBCId();

    /**
     * The key comes from the ManagedLabel enum rather than a free string, unlike addLabel.
     */
    void addManagedLabel(ManagedLabel userLabel, String userLabelValue);

    void addLabels(HashMap<String, String> eventLabels);

    void addLabel(String userLabelKey, String userLabelValue);

    void removeLabels(Set<String> labelKeys);

    void removeLabel(String labelKey);

    void appForegrounded(HashMap<String, String> eventLabels);

    void appBackgrounded(HashMap<String, String> eventLabels);

    void setCounterName(String counterName);

    void viewEvent(String counterName, HashMap<String, String> eventLabels);

    void userActionEvent(String actionType, String actionName, HashMap<String, String> eventLabels);

    void errorEvent(Exception e, HashMap<String, String> eventLabels);

    void avPlayEvent(long position, HashMap<String, String> eventLabels);

    void avPauseEvent(long position, HashMap<String, String> eventLabels);

    void avBufferEvent(long position, HashMap<String, String> eventLabels);

    void avEndEvent(long position, HashMap<String, String> eventLabels);

    /**
     * Rewind and fast-forward also carry a rate, unlike the other AV events.
     */
    void avRewindEvent(long position, int rate, HashMap<String, String> eventLabels);

    void avFastForwardEvent(long position, int rate, HashMap<String, String> eventLabels);

    void avSeekEvent(long position, HashMap<String, String> eventLabels);

    void avUserActionEvent(String actionType, String actionName, long position, HashMap<String, String> eventLabels);

    void setPlayerName(String name);

    void setPlayerVersion(String version);

    void setPlayerDelegate(PlayerDelegate playerDelegate);

    void setPlayerIsPopped(boolean isPopped);

    void setPlayerWindowState(WindowState windowState);

    void setPlayerVolume(int volume);

    void setPlayerIsSubtitled(boolean isSubtitled);

    /**
     * The Media passed here exposes its ids as MediaId objects, and any of them may hold no valid
     * value.
     */
    void setMedia(Media media);

    void setMediaLength(long length);

    void setMediaBitrate(int bitrate);

    void clearMedia();
}
