/*
 * Reads or updates the user's game profile on the server through signed OAuth requests to the
 * profile URL from the game config. getGameProfile and postGameProfile both end in the
 * three-argument postGameProfile, whose pending object carries name and avatar URL. When both are
 * non-null, that pending object becomes a single "json" form field. The shared
 * GameProfileRequesthandler picks Get or Post callbacks on one GameProfileListener by whether the
 * pending name is null, retries failed requests after a configured delay until mNumRequestFails
 * reaches the configured limit, and reports every error to AppAnalytics as a typed exception.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.IOException;
import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameProfileRequest {
	
	/**
	 * One handler for all requests from this instance, so they share its listener.
	 */
	private final GameProfileRequesthandler mActionhandler = new GameProfileRequesthandler();
	/**
	 * Shared failure count; reset by non-retry calls and by onResult, kept across retries.
	 */
	private int mNumRequestFails = 0;
	
	// Interface
	public interface GameProfileListener {
		public void handleGameProfileGetSuccess(GameProfileJson result);
		public void handleGameProfilePostSuccess(GameProfileJson result);
		public void handleGameProfileGetFailed();
		public void handleGameProfilePostFailed();
	}
	
	public GameProfileRequest(GameProfileListener listener) {
		 mActionhandler.setListener(listener);
	}
	
	public void getGameProfile() {
		// Null name and avatar URL mean a read: no post data is sent and callbacks use the Get
		// variants.
		postGameProfile(null, null);
	}
	
	public void postGameProfile(String name, String avatar_url) {
		postGameProfile(name, avatar_url, true);
	}
	
	/**
	 * clear_fails is false only for retries from onError.
	 */
	public void postGameProfile(String name, String avatar_url, boolean clear_fails) {
		if (clear_fails) {
			mNumRequestFails = 0;
		}
		String url = GameCardsConfig.getInstance().getGameConfigJson().getGameProfileUrl();
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		GameProfilePendingObject pending_action = new GameProfilePendingObject();
		pending_action.mName = name;
		pending_action.mAvatarUrl = avatar_url;
		
		OAuthServerRequestTask<GameProfileJson> get = new OAuthServerRequestTask<GameProfileJson>(mActionhandler);
		GameProfileServerRequest eventRequest = new GameProfileServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, new JsonParser<GameProfileJson>(GameProfileJson.class), mActionhandler);
		get.execute(eventRequest);
	}
	
	@SuppressWarnings("unused")
	public class GameProfileServerRequest extends OAuthServerRequest<GameProfileJson> {
		private GameProfilePendingObject mPostObject = null;
		
		public GameProfileServerRequest(String url, Http.CacheMode cachemode, GameProfilePendingObject postObject, CommonsHttpOAuthConsumer consumer, Parser<GameProfileJson> parser,
				GameProfileRequesthandler listener) {
			
			super(url, cachemode, consumer, parser, listener);
			// Do setup
			mPostObject = postObject;
			// Post data is built once here from the pending object and is not set anywhere else.
			generatePostData();
		}
		
		/**
		 * Adds the one "json" pair from createParam, or sets null post data when there is no
		 * pending object or createParam returns null.
		 */
		protected void generatePostData() {
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
			BasicNameValuePair param = null;
			
			if (mPostObject != null) {
				param = mPostObject.createParam();
				
				if (param != null) {
					postData.add(param);
					super.setPostData(postData);
					return;
				}
				// Default if we get here clear the postData
			}
			super.setPostData(null);
		}

		public GameProfilePendingObject getActionPendingObject() {
			return mPostObject;
		}
	}
	
	public class GameProfileRequesthandler 
	implements OAuthServerRequest.OAuthServerRequestListener<GameProfileJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<GameProfileJson> {
		
		GameProfileListener mListener = null;
		
		public void setListener(GameProfileListener listener) {
			mListener = listener;
		}
		
		@Override
		public void onRequestStarted(OAuthServerRequest<GameProfileJson> serverRequest) {
			// Update ui, if required
		}

		@Override
		public void onResult(OAuthServerRequest<GameProfileJson> serverRequest, GameProfileJson result) {
			if (mListener != null) {
				if (mListener != null) {
					// Only mName decides Get versus Post, while createParam needs both fields: a
					// name with a null avatar URL sends no post data yet is reported through
					// handleGameProfilePostSuccess.
					if (((GameProfileServerRequest)serverRequest).getActionPendingObject().mName == null) {
						mListener.handleGameProfileGetSuccess(result);
					}
					else {
						mListener.handleGameProfilePostSuccess(result);
					}
				}
			}
			mNumRequestFails = 0;
		}

		@Override
		public void onError(final OAuthServerRequest<GameProfileJson> serverRequest, ErrorType type, Exception e) {
		    String requestType;

			mNumRequestFails++;
		    // requestType is worked out before the retry check because both the final failure
		    // callback and the analytics message below use it.
		    if (((GameProfileServerRequest)serverRequest).getActionPendingObject().mName == null) {
		        requestType = "Get";
		    } else {
		        requestType = "Post";
		    }


			// With a limit of 3, failures 1 and 2 schedule retries and failure 3 fires the failed
			// callback, so at most three requests go out.
			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries) {
				// Try again in X ms
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						GameProfilePendingObject pending_action = ((GameProfileServerRequest)serverRequest).getActionPendingObject();
						// The retry reuses the pending name and avatar URL, so a read stays a read
						// and a post stays a post.
						postGameProfile(pending_action.mName, pending_action.mAvatarUrl, false);
					}
				}, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
			}
			else if (mListener != null) {
                // This repeats the Get/Post choice through the string set above, which matches the
                // mName test.
                if (requestType.equalsIgnoreCase("Get")) {
					mListener.handleGameProfileGetFailed();
				} else {
					mListener.handleGameProfilePostFailed();
				}
		    }
			// This runs after the retry decision on every error, so each failed attempt is
			// reported to AppAnalytics, whether or not it is retried.
			Exception onErrorException;
			// The wrapper type follows ErrorType: HTTP gives HttpException, COMMS gives
			// IOException, PARSE gives Parser.ParseException and any other type a plain Exception.
			// Each message starts like "handleGameProfileGetFailed(): ErrorType: HTTP " followed
			// by e's message, and each wrapper keeps e's cause rather than e.
			switch (type) {
			case HTTP:
				onErrorException = new HttpException("handleGameProfile" + requestType + "Failed(): ErrorType: " 
						+ type + " " 
						+ e.getMessage(), e.getCause());
				break;
			case COMMS:
				onErrorException = new IOException("handleGameProfile" + requestType + "Failed(): ErrorType: " 
						+ type + " " 
						+ e.getMessage(), e.getCause());
				break;
			case PARSE:
				onErrorException = new Parser.ParseException("handleGameProfile" + requestType + "Failed(): ErrorType: " 
						+ type + " " 
						+ e.getMessage(), e.getCause());
				break;
			default:
				onErrorException = new Exception("handleGameProfile" + requestType + "Failed(): ErrorType: " 
						+ type + " " 
						+ e.getMessage(), e.getCause());
				break;
			}
			AppAnalytics.getInstance().onHandledException(onErrorException);
		}

		@Override
		public void onCancelled(OAuthServerRequest<GameProfileJson> serverRequest) {
			if (mListener != null) {
				// Cancellation reports failure at once, with no retry, no analytics report and no
				// change to the count.
				if (((GameProfileServerRequest)serverRequest).getActionPendingObject().mName == null) {
					mListener.handleGameProfileGetFailed();
				}
				else {
					mListener.handleGameProfilePostFailed();
				}
			}
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameProfileJson> serverRequest, GameProfileJson result, boolean success) {
		}
	}
	
	public class GameProfilePendingObject {
		public String mName;
		public String mAvatarUrl;
		
		public BasicNameValuePair createParam() {
			BasicNameValuePair param = null;
			// Both fields must be non-null, or null is returned and no post data is sent.
			if ((mAvatarUrl != null) && (mName != null)) {
				JSONObject json = new JSONObject();
				
				try {
					// The form value is this object serialized with the keys "avatar_url" and
					// "name".
					json.put("avatar_url", mAvatarUrl);
					json.put("name", mName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String json_data = json.toString();
				
				param = new BasicNameValuePair("json", json_data);
			}
			return param;
		}
	}
}
