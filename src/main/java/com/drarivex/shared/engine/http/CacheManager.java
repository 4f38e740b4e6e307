package com.drarivex.shared.engine.http;

import android.util.LruCache;

import com.drarivex.shared.engine.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * In-memory cache of GET responses, keyed by URL. Each entry keeps the whole body and the time it
 * expires at; an expired entry is dropped when it is next looked up. The least recently used
 * entries go first once the bodies together pass MAX_CACHE_BYTES.
 */
public class CacheManager {
    private static final int MAX_CACHE_BYTES = 4 * 1024 * 1024;

    private static CacheManager sInstance = null;

    private final LruCache<String, CachedResponse> mCache = new LruCache<String, CachedResponse>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String url, CachedResponse response) {
            return response.mData.length;
        }
    };

    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    /**
     * Returns a connection that serves the stored response, or null if there is none or it has
     * expired.
     */
    public Http.Connection getCacheIfNotExpired(String url) {
        final CachedResponse response = mCache.get(url);
        if (response == null) {
            return null;
        }

        if (response.mExpiresAt <= System.currentTimeMillis()) {
            Log.debug(getClass(), "Cache expired: " + url);
            mCache.remove(url);
            return null;
        }

        Log.debug(getClass(), "Cache hit: " + url);
        return new CachedConnection(response);
    }

    public boolean isRequestCacheable(HttpRequestBase request) {
        return "GET".equalsIgnoreCase(request.getMethod());
    }

    /**
     * True for a 200 response whose headers give it a lifetime (Cache-Control max-age, or
     * Expires) that has not already run out.
     */
    public boolean isResponseCacheable(HttpResponse response) {
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                && getExpiresAt(response) > System.currentTimeMillis();
    }

    /**
     * Stores the response until the time its headers give.
     */
    public Http.Connection createCache(String url, HttpResponse response, String encoding) throws IOException {
        return createCache(url, response, encoding, getExpiresAt(response));
    }

    /**
     * Reads the whole body (unwrapping gzip), which releases the underlying connection, and
     * returns a connection that serves it. Only a 200 response is stored; any other is handed
     * back once so that its code and body still reach the caller.
     */
    public Http.Connection createCache(String url, HttpResponse response, String encoding, long expiresAtMillis) throws IOException {
        final CachedResponse cached = new CachedResponse(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase(), encoding, readBody(response), expiresAtMillis);

        if (cached.mStatusCode == HttpStatus.SC_OK) {
            Log.debug(getClass(), "Caching until " + expiresAtMillis + ": " + url);
            mCache.put(url, cached);
        }

        return new CachedConnection(cached);
    }

    private static byte[] readBody(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new byte[0];
        }

        InputStream stream = entity.getContent();
        try {
            final Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null && contentEncoding.getValue() != null && contentEncoding.getValue().contains("gzip")) {
                stream = new GZIPInputStream(stream);
            }
            return IOUtils.toByteArray(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Cache-Control no-store / no-cache / private give 0, max-age=N gives now + N seconds, else
     * the Expires date; 0 when there is neither.
     */
    private static long getExpiresAt(HttpResponse response) {
        final long now = System.currentTimeMillis();

        final Header cacheControl = response.getFirstHeader("Cache-Control");
        if (cacheControl != null && cacheControl.getValue() != null) {
            for (String directive : cacheControl.getValue().split(",")) {
                directive = directive.trim().toLowerCase(Locale.US);
                if (directive.equals("no-store") || directive.equals("no-cache") || directive.equals("private")) {
                    return 0;
                }
                if (directive.startsWith("max-age=")) {
                    try {
                        return now + Long.parseLong(directive.substring("max-age=".length()).trim()) * 1000L;
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }

        final Header expires = response.getFirstHeader("Expires");
        if (expires != null && expires.getValue() != null) {
            try {
                // RFC 1123 form, e.g. "Thu, 01 Dec 2016 16:00:00 GMT"
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(expires.getValue()).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }

        return 0;
    }

    private static class CachedResponse {
        final int mStatusCode;
        final String mReasonPhrase;
        final String mEncoding;
        final byte[] mData;
        final long mExpiresAt;

        CachedResponse(int statusCode, String reasonPhrase, String encoding, byte[] data, long expiresAt) {
            mStatusCode = statusCode;
            mReasonPhrase = reasonPhrase;
            mEncoding = encoding;
            mData = data;
            mExpiresAt = expiresAt;
        }
    }

    /**
     * Serves a stored response; each reader gets its own stream over the same bytes.
     */
    private static class CachedConnection extends Http.Connection {
        private final CachedResponse mResponse;

        CachedConnection(CachedResponse response) {
            mResponse = response;
        }

        @Override
        public int getResponseCode() {
            return mResponse.mStatusCode;
        }

        @Override
        public String getResponseMessage() {
            return mResponse.mReasonPhrase;
        }

        @Override
        public String getEncoding() {
            return mResponse.mEncoding;
        }

        @Override
        protected InputStream doGetInputStream() {
            return new ByteArrayInputStream(mResponse.mData);
        }
    }
}
