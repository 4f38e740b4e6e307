/*
 * Copies a parsed JSON release into immutable fields, reducing its nested artist to the artist's
 * name.
 */
package uk.co.braratra.android.sdk.api.object;

import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;

/**
 * A release (album or single) in the store.
 */
public class SDIRelease {

    public final long id;
    public final String title;
    public final String version;
    public final String artistName;
    public final String imageUrl;
    public final String url;

    public SDIRelease(SDIAbsJsonRequest.JsonRelease release) {
        id = release.mId;
        title = release.mTitle;
        version = release.mVersion;
        // A release without an artist gives a null artistName instead of failing.
        artistName = release.mArtist == null ? null : release.mArtist.mName;
        imageUrl = release.mImage;
        url = release.mUrl;
    }
}
