package uk.co.braratra.android.sdk.util;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Blocking Volley requests that also hand back the response's cache entry. They wait for Volley
 * to deliver, so they must not run on the thread Volley delivers on (the main thread).
 */
public final class VolleyUtil {

    private VolleyUtil() {
    }

    /**
     * Runs the request and waits for its body; an HTTP or network error is thrown as an
     * ExecutionException wrapping the VolleyError.
     */
    public static CacheEntryResponse<String> executeStringRequest(final CacheEntryRequestParams params)
            throws InterruptedException, ExecutionException {
        final RequestFuture<CacheEntryResponse<String>> future = RequestFuture.newFuture();
        final Request<CacheEntryResponse<String>> request = new Request<CacheEntryResponse<String>>(params.mMethod, params.mUrl, future) {

            @Override
            public Map<String, String> getHeaders() {
                return params.mHeaders;
            }

            @Override
            protected Response<CacheEntryResponse<String>> parseNetworkResponse(NetworkResponse response) {
                String body;
                try {
                    body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    body = new String(response.data);
                }
                final Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(new CacheEntryResponse<>(body, entry), entry);
            }

            @Override
            protected void deliverResponse(CacheEntryResponse<String> response) {
                future.onResponse(response);
            }
        };
        future.setRequest(request);
        params.mQueue.add(request);
        return future.get();
    }

    /**
     * Where and how to send a request, and its headers.
     */
    public static final class CacheEntryRequestParams {

        private final RequestQueue mQueue;
        private final int mMethod;
        private final String mUrl;
        private final Map<String, String> mHeaders = new HashMap<>();

        public CacheEntryRequestParams(RequestQueue queue, int method, String url) {
            mQueue = queue;
            mMethod = method;
            mUrl = url;
        }

        public void addHeader(String name, String value) {
            mHeaders.put(name, value);
        }
    }

    /**
     * A parsed response with the cache entry Volley made for it.
     */
    public static final class CacheEntryResponse<T> {

        private final T mResponse;
        private final Cache.Entry mCacheEntry;

        public CacheEntryResponse(T response, Cache.Entry cacheEntry) {
            mResponse = response;
            mCacheEntry = cacheEntry;
        }

        public T getResponse() {
            return mResponse;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }
    }
}
