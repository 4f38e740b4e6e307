/*
 * Groups the store's calls behind one context, request queue and OAuth consumer given at
 * construction. track() and streaming() return a fresh inner object on each call; both read the
 * outer instance's fields, so they hold no state of their own.
 */
package uk.co.braratra.android.sdk.api;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import uk.co.braratra.android.sdk.api.request.preview.SDIGetTrackPreviewRequest;
import uk.co.braratra.android.sdk.api.request.track.SDIGetTrackDetailsRequest;
import uk.co.braratra.android.sdk.util.SDIServerUtil;

/**
 * Entry point to the store's API for one partner (OAuth consumer). All calls block, so they run
 * off the main thread.
 */
public class SDIApi {

    private final Context mContext;
    private final RequestQueue mQueue;
    private final SDIServerUtil.OauthConsumer mConsumer;

    public SDIApi(Context context, RequestQueue queue, SDIServerUtil.OauthConsumer consumer) {
        mContext = context;
        mQueue = queue;
        mConsumer = consumer;
    }

    public Track track() {
        return new Track();
    }

    public Streaming streaming() {
        return new Streaming();
    }

    public final class Track {

        public SDIGetTrackDetailsRequest.Result getDetails(String trackId)
                throws InterruptedException, ExecutionException, IOException {
            // Passes a null country, so the details query carries no country parameter.
            return SDIGetTrackDetailsRequest.execute(mContext, mConsumer, mQueue, trackId, null);
        }
    }

    public final class Streaming {

        public SDIGetTrackPreviewRequest.Result getTrackPreview(String trackId, String country) throws IOException {
            // Uses only the consumer; the context and queue play no part in preview downloads.
            return SDIGetTrackPreviewRequest.execute(mConsumer, trackId, country);
        }
    }
}
