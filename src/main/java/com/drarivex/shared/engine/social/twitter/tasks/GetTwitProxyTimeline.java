/*
 * Fetches a JSON array of tweets from a proxy URL on a parallel background task and decodes it
 * with the parser from getParser. It rebuilds each entry's raw JSON as a twitter4j Status and
 * passes the list to the listener. The listener is called from doInBackground, so it runs on the
 * worker thread. The return value is the number of array entries, or null when no URL is given or
 * the response is not 200.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.TwitProxyParser;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.TweetJson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.TwitterException;
import twitter4j.json.DataObjectFactory;

public class GetTwitProxyTimeline extends ParallelAsyncTask<String, Integer, Long> {
    private final OnTwitProxyReceivedStatus mListener;

    public GetTwitProxyTimeline(OnTwitProxyReceivedStatus listener) {
        mListener = listener;
    }

    /**
     * Protected so that a subclass can supply a different parser for the TweetJson[] type.
     */
    protected Parser<TweetJson[]> getParser() {
        return new TwitProxyParser<TweetJson[]>(TweetJson[].class);
    }
    
    @Override
    protected Long doInBackground(String... url) {
    	Long totalResults = null;
        // Only url[0] is used; any further URLs are ignored.
        if( url == null || url.length == 0 ){
            Log.debug(GetTwitProxyTimeline.class, "Fetch from TwitProxy failed: no url provided");
            return null;
        }
        
        Log.debug(GetTwitProxyTimeline.class, "Fetching from TwitProxy: " + url[0]);
    	SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
    	
    	HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url[0]);
        
        // gzip is only requested; the check below decides from the response's Content-Encoding
        // whether to decompress.
        httpGet.addHeader("Accept-Encoding", "gzip");
        httpGet.addHeader("User-Agent", configJson.trackingUserAgentAndroid);
        
        InputStream instream = null;
        TweetJson[] tweets = null;
        ArrayList<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>();
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine status = response.getStatusLine();
        // get status code from HTTP response
            int statusCode = status.getStatusCode();
            // For any other status, tweets stays null and the listener gets an empty list rather
            // than onFailed, while the return value stays null.
            if(statusCode == 200){
	            HttpEntity entity = response.getEntity();
	            Header contentEncoding = response.getEntity().getContentEncoding();
	            if (contentEncoding != null && contentEncoding.getValue() != null && contentEncoding.getValue().contains("gzip")) {
	                instream = new GZIPInputStream(entity.getContent());
	            } else {
	            	instream = entity.getContent();
	            }
	            tweets = (TweetJson[]) getParser().parse(instream, "UTF-8", true);
	            // Counts every entry received, including ones whose Status cannot be built below.
	            totalResults = (long) tweets.length;
            }
            
            if( tweets != null ){
            	for( TweetJson tweet : tweets ) {
    		    	twitter4j.Status newStatus = null;
    		    	try {
    					newStatus = DataObjectFactory.createStatus(tweet.rawjson);
    				} catch (TwitterException e) {
    					Log.debug(GetTwitProxyTimeline.class, "errorCode=" + e.getErrorCode() +" errorMessage" +e.getErrorMessage());
    				}
    		    	// A null is added when createStatus fails, so the list size always equals
    		    	// tweets.length; for example, 3 tweets with one bad entry give 3 elements, one
    		    	// of them null.
    		    	statuses.add(newStatus);
    			}
            }
            mListener.onReceivedStatuses(statuses);
        } catch (ClientProtocolException e) {
			// The listener receives the exception's hash code as its error value, not an HTTP
			// status.
			mListener.onFailed(e.hashCode());
		} catch (IOException e) {
			mListener.onFailed(e.hashCode());
		} catch (Parser.ParseException e) {
			mListener.onFailed(e.hashCode());
		} finally { 
            // Each run builds its own client, so the stream is closed and that client's
            // connections are shut down here whatever the outcome.
            Utils.safeClose(instream);
            client.getConnectionManager().shutdown();
        }
        
        return totalResults;
    }

}
