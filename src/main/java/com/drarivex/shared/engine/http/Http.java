package com.drarivex.shared.engine.http;

import com.drarivex.shared.engine.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Entry point for HTTP access. getInstance() gives the one HttpImpl that the whole app shares.
 */
public abstract class Http {

    /**
     * How a GET may use CacheManager. POST requests never use the cache.
     */
    public enum CacheMode {
        /** A fresh cached response is used; a new one is stored when the server allows it. */
        DEFAULT,
        /** A fresh cached response is used; a new one is always stored, for 24 hours. */
        FORCE_USE,
        /** The cache is neither read nor written. */
        FORCE_DONT_USE
    }

    /**
     * One request and its response. getInputStream() fails once close() has been called, so a
     * cancelled request cannot go on reading.
     */
    public abstract static class Connection {
        private boolean mClosed = false;

        public abstract int getResponseCode() throws IOException;

        public abstract String getResponseMessage() throws IOException;

        /**
         * The charset of the response body, used to decode it.
         */
        public abstract String getEncoding();

        protected abstract InputStream doGetInputStream() throws IOException;

        public InputStream getInputStream() throws IOException {
            if (isClosed()) {
                throw new IOException("Connection closed");
            }
            return doGetInputStream();
        }

        private synchronized boolean isClosed() {
            return mClosed;
        }

        public synchronized void close() {
            mClosed = true;
        }
    }

    private static Http sInstance = null;

    public static synchronized Http getInstance() {
        // Created on first use, so that AppContextProvider already holds the context HttpImpl reads.
        if (sInstance == null) {
            sInstance = new HttpImpl();
        }
        return sInstance;
    }

    /**
     * The charset parameter of a Content-Type value, e.g. "application/json; charset=ISO-8859-1"
     * gives "ISO-8859-1". Without one, UTF-8 is assumed.
     */
    public static String getCharset(String contentType) {
        for (String param : contentType.split(";")) {
            final String[] pair = param.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                final String charset = pair[1].trim().replace("\"", "");
                if (charset.length() > 0) {
                    return charset;
                }
            }
        }
        return Utils.DEFAULT_ENCODING;
    }

    /**
     * A null postData makes a GET, which may be answered from the cache as cacheMode allows; any
     * other list makes a POST.
     */
    public abstract Connection createConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception;
}
