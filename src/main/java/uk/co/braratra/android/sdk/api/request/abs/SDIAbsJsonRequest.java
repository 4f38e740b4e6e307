/*
 * Holds what the JSON requests share: a User-Agent header built from the SDK's version name, and
 * plain classes that the JSON mapper fills from the store's responses by the keys named in
 * JsonProperty. Subclasses call addUserAgent on their request parameters and nest these classes in
 * their own response shapes; object classes such as SDITrack then copy them into immutable fields.
 */
package uk.co.braratra.android.sdk.api.request.abs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import uk.co.braratra.android.sdk.BuildConfig;
import uk.co.braratra.android.sdk.util.VolleyUtil;

/**
 * Base of the SDK's JSON requests, returning a result of type R, with the JSON shapes of the
 * store's objects that the requests share.
 */
public abstract class SDIAbsJsonRequest<R> {

    /**
     * For example a version name of 1.0 gives "SDI-Android-SDK/1.0".
     */
    private static final String USER_AGENT = "SDI-Android-SDK/" + BuildConfig.VERSION_NAME;

    protected static void addUserAgent(VolleyUtil.CacheEntryRequestParams params) {
        params.addHeader("User-Agent", USER_AGENT);
    }

    /**
     * A chart: its entries (of type T) and the period it covers.
     */
    public static class JsonChart<T> {

        @JsonProperty("type")
        public String mType;

        @JsonProperty("period")
        public String mPeriod;

        @JsonProperty("fromDate")
        public String mFromDate;

        @JsonProperty("toDate")
        public String mToDate;

        @JsonProperty("chartItem")
        public List<T> mChartItems;
    }

    public static class JsonArtist {

        @JsonProperty("id")
        public long mId;

        @JsonProperty("name")
        public String mName;
    }

    public static class JsonRelease {

        @JsonProperty("id")
        public long mId;

        @JsonProperty("title")
        public String mTitle;

        @JsonProperty("version")
        public String mVersion;

        @JsonProperty("artist")
        public JsonArtist mArtist;

        @JsonProperty("image")
        public String mImage;

        @JsonProperty("url")
        public String mUrl;
    }

    public static class JsonTrack {

        /**
         * The primitive id and duration read as 0 when the JSON leaves them out, while the string
         * and object fields stay null.
         */
        @JsonProperty("id")
        public long mId;

        @JsonProperty("title")
        public String mTitle;

        @JsonProperty("version")
        public String mVersion;

        @JsonProperty("artist")
        public JsonArtist mArtist;

        @JsonProperty("release")
        public JsonRelease mRelease;

        @JsonProperty("duration")
        public int mDuration;
    }
}
