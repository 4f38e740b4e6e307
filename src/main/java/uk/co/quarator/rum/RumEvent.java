package uk.co.quarator.rum;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event; asJson maps fields to the short keys cv, ts, p, id, id2, sid, data and l.
 */
public class RumEvent {
			
	protected static final String RUM_API_VERSION = "1.0.0";
	
	// neccessary rum fields
	private long timestamp = 0; // Mandatory: NOT auto-set in this class
	private String eventId = null;
	private String deviceId = null;
	private String prodName = null;
	private String sessionId = null;
	
	// optional fields
	private HashMap<String,String> userLabels = null;
	
	// can be used to add rum specific items to the json string
	private final JSONObject rumData = new JSONObject();
	
	/**
	 * The timestamp is stored as given; callers must supply it.
	 */
	public RumEvent( long timestamp, String prodName, String eventId, String deviceId, String sessionId ){
		this.timestamp = timestamp;
		this.prodName = prodName;
		this.eventId = eventId;
		this.deviceId = deviceId;
		this.sessionId = sessionId;
	}
	
	/**
	 * Returns this so calls can chain; if put throws, the label is silently left out.
	 */
	public RumEvent addRumLabel( String key, String value ){
		try {
			this.rumData.put(key, value);
		} catch (JSONException e) {
			// eat me
		}
		return this;
	}
	
	public RumEvent addRumLabel( String key, Boolean value ){
		try {
			this.rumData.put(key, value);
		} catch (JSONException e) {
			// eat me
		}
		return this;		
	}
	
	public RumEvent addRumLabel( String key, Number value ){
		try {
			this.rumData.put(key, value);
		} catch (JSONException e) {
			// eat me
		}
		return this;		
	}
	
	/**
	 * Merges into any earlier labels, and later values win on equal keys; a null map is ignored.
	 */
	public void addUserLabels( HashMap<String,String> labels ){
		// for portability, a hashmap is injected into the event
		if ( labels != null ){
			if ( this.userLabels == null ){
				this.userLabels = new HashMap<String,String>();
			}
			// shove into the main label store for this particular event including batched labels
			this.userLabels.putAll( labels );
		}
	}
	
	/**
	 * Returns null if any field fails to serialise.
	 */
	public JSONObject asJson (){
		
		// prepare the label data in a JSON object
		JSONObject msg = new JSONObject();
		
		try {
			msg.put("cv", RUM_API_VERSION);
			msg.put("ts", this.timestamp);
			msg.put("p", this.prodName);
			msg.put("id", this.eventId);
			msg.put("id2", this.deviceId); // device id
			msg.put("sid", this.sessionId); // session id
			msg.put("data", this.rumData);
			msg.put("l", new JSONObject( this.userLabels ));			
		} catch (JSONException e) {
			// eat me 
			msg = null;
		}
				
		return msg;
	}
	
	@Override
	public String toString(){
		String result = null;
		
		JSONObject json = this.asJson();
		if ( this.asJson() != null ){
			result = json.toString();
		}
		
		return result;
	}

}
