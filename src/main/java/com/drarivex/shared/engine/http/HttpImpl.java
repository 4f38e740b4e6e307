/*
 * Builds HTTP connections on one shared Apache HttpClient that carries the app's user agent and
 * fixed 60-second timeouts. GET requests first consult CacheManager and may be run at once so
 * their response can be stored. POST requests send either a raw JSON body or a form-encoded one.
 * Each ConnectionImpl runs its request lazily on first use, keeps that one response, transparently
 * decompresses gzip bodies and releases the connection on close.
 */
package com.drarivex.shared.engine.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpImpl extends Http {
    /**
     * Static and reassigned by every constructor call; it stays empty when no application context
     * is available.
     */
    private static String APP_USER_AGENT = "";

    private final HttpClient mHttpClient;

    public HttpImpl() {
        Context ctx = AppContextProvider.getContext();
        if (ctx != null) {
            APP_USER_AGENT = ctx.getResources().getString(R.string.user_agent);
        }

        // The agent string is the app's own agent, a space, then the platform's http.agent
        // property.
        mHttpClient = new MyHttpClient(AppContextProvider.getContext(), APP_USER_AGENT + " " + System.getProperty("http.agent"));

    }

    @Override
    public Connection createConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception {
        
        HttpRequestBase request = null;
        Connection connection = null;
        
        // A null postData list selects GET; any list, even an empty one, selects POST.
        if (postData == null) {
            CacheManager manager  = CacheManager.getInstance();
            
            // First we check and see if this response is cached
            if (!cacheMode.equals(CacheMode.FORCE_DONT_USE)) {
                // A cached connection found here is returned as is, and no request is sent.
                connection = manager.getCacheIfNotExpired(url);
            }
                        
            if (connection == null) {
                request = new HttpGet(url);
                connection = new ConnectionImpl(mHttpClient, (HttpGet) request);
                
                // The data was not cached in memory. Let's see if we can cache it?
                if (manager.isRequestCacheable(request) && !cacheMode.equals(CacheMode.FORCE_DONT_USE)) {
                    // Caching needs the real response, so the request runs here rather than
                    // lazily; if the response turns out not to be cacheable, this ConnectionImpl
                    // keeps it and will not execute again.
                    HttpResponse response =  ((ConnectionImpl) connection).getResponse();
                    
                    // Creating the cache here
                    if(cacheMode.equals(CacheMode.FORCE_USE)) {
                        // Forced caching keeps the response for 24 hours
                        connection = manager.createCache(url, response, connection.getEncoding(), System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
                    } else {
                        // The default cache mode leaves the decision to CacheManager and its
                        // expiry rule; FORCE_USE above bypasses that check with an expiry
                        // 86,400,000 ms after now.
                        if(manager.isResponseCacheable(response)) {
                            connection = manager.createCache(url, response, connection.getEncoding());
                        }
                    }
                }
                
            }
        } else {
            HttpPost p = new HttpPost(url);
            // Only the first pair is checked: a first pair named "json" (in any case) has its
            // value sent verbatim as the body, and any further pairs are ignored.
            if (postData.size() > 0 && postData.get(0).getName().equalsIgnoreCase("json")) {
                p.setEntity(new StringEntity(postData.get(0).getValue(), "UTF8"));
                p.setHeader("Content-type", "application/json");
            } else {
                // Empty or ordinary lists are form-encoded in UTF-8, and the subclass lets the log
                // line print the encoded body.
                UrlEncodedFormEntity postDataFormEntity = new LoggableUrlEncodedFormEntity(postData, "utf-8");
                p.setEntity(postDataFormEntity);
                
                Log.debug(getClass(), "post Data: " + postDataFormEntity);
            }
                
            request = p;
        }
        
        // Get HTTPConnection
        if (connection == null) {
            // The POST branch always arrives here with no connection, so its request is wrapped
            // now; execution waits until a caller reads from it.
            connection = new ConnectionImpl(mHttpClient, request);
        }

        return connection;
    }
    
    /**
     * Makes logging a breeze: toString returns the encoded form body.
     */
    private final static class LoggableUrlEncodedFormEntity extends UrlEncodedFormEntity {
        public LoggableUrlEncodedFormEntity(final List<? extends NameValuePair> parameters, final String encoding) throws UnsupportedEncodingException {
            super(parameters, encoding);
        }
        
        @Override
        public String toString() {
            String ret = "";
            try {
                // Decodes the entity's encoded bytes as UTF-8; if that fails, the base class's
                // description is logged instead.
                ret = new String(this.content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ret = super.toString();
            }
            
            return ret;
        }
    }
    
    private static class MyHttpClient extends DefaultHttpClient {
        private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;
        private final Context mContext;
        private final String mUserAgent;

        public MyHttpClient(Context context, String userAgent) {
            this.mContext = context;
            this.mUserAgent = userAgent;
        }

        @Override
        protected HttpParams createHttpParams() {
            // The base client calls this lazily on first use, after the constructor has set
            // mUserAgent.
            HttpParams params = super.createHttpParams();

            // Without stale checking, a pooled connection is not probed before reuse.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // SOCKET_OPERATION_TIMEOUT, 60 * 1000 = 60,000 ms, bounds connection setup here,
            // socket reads on the next line and the SSL handshake below.
            HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            
            // Set the specified user agent.
            HttpProtocolParams.setUserAgent(params, mUserAgent);

            return params;
        }
        
        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            // Use an SSL session cache when a context is available
            SSLSessionCache sessionCache = mContext == null ? null : new SSLSessionCache(mContext);
            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // HTTPS uses the platform SSL factory, and a null session cache there simply means no
            // session reuse.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLCertificateSocketFactory
                    .getHttpSocketFactory(SOCKET_OPERATION_TIMEOUT, sessionCache), 443));
                       
            // A thread-safe manager lets several connections share this one client concurrently.
            return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
        }
    }

    public static class ConnectionImpl extends Connection {
        private final HttpClient mHttpClient;
        private final HttpRequestBase mHttpRequest;
        private HttpResponse mHttpResponse;
        
        public ConnectionImpl(HttpClient httpClient,HttpRequestBase request) {
            // Every request asks for gzip, so doGetInputStream must be ready to decompress.
            request.addHeader("Accept-Encoding", "gzip");
            mHttpClient = httpClient;
            mHttpRequest = request;
        }
        
        public HttpRequestBase getHttpRequest() {
            return mHttpRequest;
        }

        @Override
        public int getResponseCode() throws IOException {
            // Whichever accessor runs first sends the request, and later calls reuse the same
            // response.
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getStatusCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getReasonPhrase();
        }

        @Override
        protected InputStream doGetInputStream() throws IOException {
            executeIfNecessary();
            
            // The gzip check runs on this response, so the request must already have executed.
            InputStream stream = mHttpResponse.getEntity().getContent();
            
            if (isGzipped()) {
                stream = new GZIPInputStream(stream);
            }
            
            return new BufferedInputStream(stream);
        }
        
        @Override
        public String getEncoding() {
            // Never triggers execution: before the request has run, or when the entity has no
            // content type, it returns an empty string.
            return (mHttpResponse == null || mHttpResponse.getEntity() == null || 
                    mHttpResponse.getEntity().getContentType() == null ||
                    mHttpResponse.getEntity().getContentType().getValue() == null) ? "" 
                    : Http.getCharset(mHttpResponse.getEntity().getContentType().getValue()); 
        }
        
        public HttpResponse getResponse() throws IOException {
            executeIfNecessary();
            return mHttpResponse;
        }

        private void executeIfNecessary() throws IOException {
            if (mHttpResponse == null) {
                // Runs at most once while the response is kept, and a failed execute leaves it
                // null so the next call retries.
                mHttpResponse = mHttpClient.execute(mHttpRequest);
            }
        }
        
        private boolean isGzipped() {
            boolean isGzipped = false;
            Header resEnc = mHttpResponse.getEntity().getContentEncoding();
            if (resEnc != null) {
                String resEncValue = resEnc.getValue();
                // A substring check, so any Content-Encoding value that contains "gzip" counts.
                if (resEncValue != null && resEncValue.contains("gzip")) {
                    isGzipped = true;
                }
            }
            return  isGzipped;
        }

        @Override
        public synchronized void close() {
            super.close();
            
            // Aborting first stops any transfer still in progress, and then consuming the entity
            // releases it back to the manager.
            mHttpRequest.abort();
            
            if (mHttpResponse != null) {
                try {
                    mHttpResponse.getEntity().consumeContent();
                } catch (IOException e) {
                    // Failures while releasing are only logged, so close never throws.
                    Log.error(getClass(), "ConnectionImpl.close()", e);
                }
            }
        }
    }
}
