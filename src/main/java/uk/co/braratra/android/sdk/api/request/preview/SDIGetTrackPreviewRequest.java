/*
 * Downloads a track's preview clip with one blocking GET that carries the country and consumer key
 * as plain, unsigned query parameters, and returns the bytes together with a shared result code.
 */
package uk.co.braratra.android.sdk.api.request.preview;

import android.util.Pair;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.util.SDIServerUtil;

/**
 * Blocking download of a track's preview clip (the audio file's bytes).
 */
public final class SDIGetTrackPreviewRequest {

    /**
     * Only a holder for execute; nothing creates an instance.
     */
    private SDIGetTrackPreviewRequest() {
    }

    /**
     * Any non-2xx answer gives a failed result without bytes.
     */
    public static Result execute(SDIServerUtil.OauthConsumer consumer, String trackId, String country) throws IOException {
        final List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("country", country));
        urlParameters.add(new Pair<>("oauth_consumer_key", consumer.getKey()));
        // For example track 123 and country GB give ENDPOINT_TRACK_PREVIEW +
        // "123?country=GB&oauth_consumer_key=" followed by the encoded key; the track id itself is
        // appended unencoded.
        final String url = SDIConstants.ENDPOINT_TRACK_PREVIEW + trackId + "?" + SDIServerUtil.buildUrlParameterString(urlParameters);

        final HttpResponse response = SDIServerUtil.getHttpClient().execute(new HttpGet(url));
        // The body is read before the status is checked, so the response is consumed on failure as
        // well.
        final byte[] body = EntityUtils.toByteArray(response.getEntity());
        // Integer division keeps 200 to 299 as success; for example 404 / 100 gives 4, which
        // fails.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            return new Result(SDIServerUtil.GenericNetworkResultCode.FAILURE, null);
        }
        return new Result(SDIServerUtil.GenericNetworkResultCode.SUCCESS, body);
    }

    public static final class Result {

        private final int mResultCode;
        private final byte[] mTrackPreview;

        protected Result(int resultCode, byte[] trackPreview) {
            mResultCode = resultCode;
            mTrackPreview = trackPreview;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public byte[] getTrackPreview() {
            return mTrackPreview;
        }
    }
}
