package uk.co.braratra.android.sdk.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Objects the SDK's requests share: one JSON mapper, and one Volley queue for callers that do not
 * pass their own.
 */
public final class SDICore {

    private static ObjectMapper sMapper;
    private static RequestQueue sQueue;

    private SDICore() {
    }

    /**
     * The store's responses carry more fields than the SDK reads, so unknown fields are skipped.
     */
    public static synchronized ObjectMapper getMapper() {
        if (sMapper == null) {
            sMapper = new ObjectMapper();
            sMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return sMapper;
    }

    public static synchronized RequestQueue getQueue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }
}
