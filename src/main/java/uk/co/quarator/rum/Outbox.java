package uk.co.quarator.rum;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.quarator.echo.device.EchoDeviceDataProvider;

/**
 * Single consumer thread: any thread may call add, while run posts queued events one at a time
 * until the thread is interrupted.
 */
public class Outbox extends Thread {

	final BlockingQueue<RumEvent> queue;
	static final int MAX_QUEUE_SIZE = 1000;
	
	static final int CONNECT_TIMEOUT = 5000;
	static final int READ_TIMEOUT = 5000;
	
	private EchoDeviceDataProvider device = null;
	private String url = null;
	private int failedEventMsgs = 0;
	private HttpParams httpParams = null;
	
	public Outbox( EchoDeviceDataProvider device, String url ){
		
		super();
		setName("RumOutboxConsumer");
		
		// Bounded to MAX_QUEUE_SIZE (1000) so a long offline spell cannot grow memory without
		// limit.
		queue = new LinkedBlockingQueue<RumEvent>( MAX_QUEUE_SIZE );
		
		// Set up a parameters to control the HTTP client.
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout( httpParams, CONNECT_TIMEOUT );
		HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT );
		httpParams.setParameter("http.useragent", System.getProperty("http.agent") );
		
		this.device = device; // for online / offline checks
		this.url = url;
	}
	
	public void add( RumEvent event ){
		// offer never blocks; when the queue is full the event is dropped and only counted.
		if ( !queue.offer( event ) ){
			incrementFailedEventMsgs();
		}
	}
	
	@Override
	public void run(){
		// keep consuming until the thread is interrupted
		boolean success;
		do {
			// Stops only when processQueuedMessage returns false, which happens only if take is
			// interrupted.
			success = processQueuedMessage();
		} while( success );
	}
	
	boolean processQueuedMessage(){

		boolean result = false;		

		try {
			// Blocks while empty; an interrupt here is the only way to end the thread.
			RumEvent event = queue.take();
			// Offline events are discarded, not requeued; the counter is their only trace.
			if ( this.device.isNetworkOnline() ){
				// prepare the payload
				String json = preparePayload( event );
				if ( json != null ){
					if ( send( json ) ){
						// Reset on success, so "de" reports the failures since the last delivered
						// event.
						resetFailedEventMsgs();
					} else {
						incrementFailedEventMsgs();
					}
				} else {
					incrementFailedEventMsgs();
				}
			} else {
				// no network, increment failed event message counter
				incrementFailedEventMsgs();
			}
			result = true; // event processed, may or may not have been send successfully
		} catch ( InterruptedException e ) {
			// subconciously eat exception
		}
		
		return result;
	}
    
	/**
	 * Wraps one event as {"events":[event]} after stamping the failure count under "de"; returns
	 * null on JSON failure, which the caller counts.
	 */
	private String preparePayload( RumEvent event ){
		String result = null;
		
		try {
			// add the failed event message counter to the echo
			event.addRumLabel( "de", getFailedEventMessageCount() );
			
	    	// get json Meat 	
	    	JSONObject json = event.asJson();
	    	
	    	if ( json != null ){
	    		JSONArray events = new JSONArray();
	    		events.put( json );	    		
	    		JSONObject payload = new JSONObject();
	    		payload.put( "events", events );
	    		result = payload.toString();
	    	}
	    	
		} catch (JSONException e) {
			// let me eat this exception 	
		}
		
		return result;
	}
	
	private boolean send( String json ){
		// A new client per send, sharing the 5 s connect and 5 s read timeouts.
		HttpClient httpclient = new DefaultHttpClient( this.httpParams );
		boolean result = false;     
		
		try {
			
	        HttpPost httpPost = new HttpPost ( this.url );
	      
	        StringEntity se = new StringEntity(json);  

            // Set body and content type
	        httpPost.setEntity(se);
	        httpPost.setHeader("Content-type", "application/json");

	        HttpResponse httpResponse = httpclient.execute(httpPost);  
	        
	        // only 200 and 201 count as success
	        if ( httpResponse.getStatusLine().getStatusCode() / 2 == 100 ){
	        	result = true;
	        }	        
		} catch (Exception e) {
			// any failure counts as an unsent event
		} finally {
			// release the client's connections and any unread response
			httpclient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * Synchronized because producers increment through add while the consumer thread also updates
	 * the counter.
	 */
	public synchronized void incrementFailedEventMsgs(){
		this.failedEventMsgs++;		
	}

	private synchronized void resetFailedEventMsgs(){
		this.failedEventMsgs = 0;		
	}

	protected synchronized int getFailedEventMessageCount(){
		return this.failedEventMsgs;	
	}
}
