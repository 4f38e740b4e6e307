/*
 * Copies a parsed JSON track into immutable fields, turning its nested release into an SDIRelease
 * and its artist into a name.
 */
package uk.co.braratra.android.sdk.api.object;

import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;

/**
 * A track in the store. Duration is in seconds.
 */
public class SDITrack {

    public final long id;
    public final String title;
    public final String version;
    public final String artistName;
    public final SDIRelease release;
    public final int duration;

    public SDITrack(SDIAbsJsonRequest.JsonTrack track) {
        id = track.mId;
        title = track.mTitle;
        version = track.mVersion;
        artistName = track.mArtist == null ? null : track.mArtist.mName;
        // Both nested objects may be absent from the JSON; they become null here.
        release = track.mRelease == null ? null : new SDIRelease(track.mRelease);
        duration = track.mDuration;
    }
}
