/*
 * Fetches one track's details as an OAuth 1.0 signed GET and blocks the calling thread until the
 * JSON answer is parsed. The server's clock is fetched first for the timestamp; the query
 * parameters are then sorted by key and signed, the signature is appended last, and the finished
 * URL is sent through a Volley queue. An answer whose status is "ok" and which carries a track
 * becomes a successful Result holding an SDITrack; any other parseable answer becomes a failed
 * Result without one.
 */
package uk.co.braratra.android.sdk.api.request.track;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import uk.co.braratra.android.sdk.api.object.SDITrack;
import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;
import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.SDIOauthHelper;
import uk.co.braratra.android.sdk.util.SDIServerUtil;
import uk.co.braratra.android.sdk.util.VolleyUtil;

/**
 * Blocking request for one track's details.
 */
public final class SDIGetTrackDetailsRequest extends SDIAbsJsonRequest<SDIGetTrackDetailsRequest.Result> {

    /**
     * Fetches the track and blocks until the response is parsed. A null queue uses SDICore's; a
     * null country is left out of the query.
     */
    public static Result execute(
            Context context,
            SDIServerUtil.OauthConsumer consumer,
            RequestQueue queue,
            String trackId,
            String country)
            throws InterruptedException, ExecutionException, IOException {

        // SDICore creates its queue on first use and returns that same queue afterwards.
        if (queue == null) {
            queue = SDICore.getQueue(context);
        }

        // An extra blocking request made before the real one; its IOException reaches the caller,
        // and then no details request is sent.
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumer.toTuple());
        final List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("trackId", trackId));
        urlParameters.add(new Pair<>("oauth_consumer_key", consumer.getKey()));
        urlParameters.add(new Pair<>("oauth_nonce", SDIOauthHelper.getNonce()));
        urlParameters.add(new Pair<>("oauth_signature_method", "HMAC-SHA1"));
        urlParameters.add(new Pair<>("oauth_timestamp", timestamp));
        if (country != null) {
            urlParameters.add(new Pair<>("country", country));
        }
        // The signature base string is built from the list in its current order, so sorting first
        // gives the key order OAuth 1.0 expects.
        Collections.sort(urlParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // Added after sorting and after the signature was computed, so it is not part of what it
        // signs and ends up last in the query.
        urlParameters.add(new Pair<>("oauth_signature", SDIOauthHelper.getSignature("GET", SDIConstants.ENDPOINT_TRACK_DETAILS, urlParameters, consumer.toTuple())));
        final String url = SDIConstants.ENDPOINT_TRACK_DETAILS + "?" + SDIServerUtil.buildUrlParameterString(urlParameters);

        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, url);
        requestParams.addHeader("Accept", "application/json");
        addUserAgent(requestParams);
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeStringRequest(requestParams);
        // A missing response or body is thrown as an unchecked exception instead of being reported
        // as a failed Result.
        if (response == null || response.getResponse() == null) {
            throw new IllegalStateException("response invalid: " + response);
        }

        // A body that is not valid JSON makes the mapper throw an IOException, which reaches the
        // caller.
        final JsonResponse jsonResponse = SDICore.getMapper().readValue(response.getResponse(), JsonResponse.class);
        if (jsonResponse == null || !"ok".equals(jsonResponse.mStatus) || jsonResponse.mTrack == null) {
            return new Result(SDIServerUtil.GenericNetworkResultCode.FAILURE, null);
        }
        return new Result(SDIServerUtil.GenericNetworkResultCode.SUCCESS, new SDITrack(jsonResponse.mTrack));
    }

    /**
     * Only the two fields this request reads; the shared mapper skips any others in the answer.
     */
    private static final class JsonResponse {

        @JsonProperty("status")
        private String mStatus;

        @JsonProperty("track")
        private JsonTrack mTrack;
    }

    /**
     * Outcome of one details request; the track is null unless it succeeded.
     */
    public static final class Result {

        private final int mResultCode;
        private final SDITrack mTrack;

        protected Result(int resultCode, SDITrack track) {
            mResultCode = resultCode;
            mTrack = track;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public SDITrack getTrack() {
            return mTrack;
        }
    }
}
