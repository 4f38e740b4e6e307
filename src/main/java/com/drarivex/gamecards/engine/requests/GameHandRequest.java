/*
 * Reads or updates the current user's card hand on the server with signed OAuth requests, using a
 * URL built from the shared app uid and the user id. getGameHand and postGameHand both end in the
 * three-argument postGameHand: a null hand means a read, while a non-empty hand becomes a "json"
 * form field holding a "cards" array. The shared GameHandRequestHandler sends each outcome to the
 * Get or Post callbacks of one GameHandListener, choosing by whether the request's pending hand is
 * null. It retries failed requests after a configured delay until mNumRequestFails reaches the
 * configured limit.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sending= {cards:[2,1,1]}
public class GameHandRequest {
	
	/**
	 * Shared by all requests from this instance; it holds the one listener and decides Get versus
	 * Post per request.
	 */
	private final GameHandRequestHandler mActionHandler = new GameHandRequestHandler();
	/**
	 * Failure count shared by reads and posts of this instance; reset on success and on each
	 * non-retry call.
	 */
	private int mNumRequestFails = 0;
	
	// Interface
	public interface GameHandListener {
		public void handleGameHandGetSuccess(GameHandJson result);
		public void handleGameHandPostSuccess(GameHandJson result);
		public void handleGameHandGetFailed();
		public void handleGameHandPostFailed();
	}
	
	public GameHandRequest(GameHandListener listener) {
		 mActionHandler.setListener(listener);
	}
	
	public void getGameHand() {
		// A null hand yields no post data and makes every callback for this request use the Get
		// variants.
		postGameHand(null);
	}
	
	public void postGameHand(int [] hand) {
		postGameHand(hand, true);
	}
	
	/**
	 * clear_fails is false only when onError re-sends, so the count keeps growing across retries.
	 */
	public void postGameHand(int [] hand, boolean clear_fails) {
		if (clear_fails) {
			mNumRequestFails = 0;
		}
		String app_uid = SharedConfig.getInstance().getSharedConfigJson().appUid;
		String user_id = GameUtils.getDrarivexUserId();
		// App uid and user id are read again on every call, including retries, so the URL is
		// rebuilt each time rather than reused.
		String url = GameCardsConfig.getInstance().getGameConfigJson().getGameCardHandUrl(app_uid, user_id);
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		GameHandPendingObject pending_action = new GameHandPendingObject();
		pending_action.mHand = hand;
		
		OAuthServerRequestTask<GameHandJson> get = new OAuthServerRequestTask<GameHandJson>(mActionHandler);
		GameHandServerRequest eventRequest = new GameHandServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, new JsonParser<GameHandJson>(GameHandJson.class), mActionHandler);
		get.execute(eventRequest);
	}
	
	@SuppressWarnings("unused")
	public class GameHandServerRequest extends OAuthServerRequest<GameHandJson> {
		private GameHandPendingObject mPostObject = null;
		
		public GameHandServerRequest(String url, Http.CacheMode cachemode, GameHandPendingObject postObject, CommonsHttpOAuthConsumer consumer, Parser<GameHandJson> parser,
				GameHandRequestHandler listener) {
			
			super(url, cachemode, consumer, parser, listener);
			// Do setup
			mPostObject = postObject;
			// Post data is fixed here from the pending object; the request has no other place that
			// sets it.
			generatePostData();
		}
		
		/**
		 * Sends one "json" pair when createParam returns one, otherwise sets null post data, which
		 * is the case for a read.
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

		public GameHandPendingObject getActionPendingObject() {
			return mPostObject;
		}
	}
	
	public class GameHandRequestHandler 
	implements OAuthServerRequest.OAuthServerRequestListener<GameHandJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<GameHandJson> {
		
		GameHandListener mListener = null;
		
		public void setListener(GameHandListener listener) {
			mListener = listener;
		}
		
		@Override
		public void onRequestStarted(OAuthServerRequest<GameHandJson> serverRequest) {
			// Update ui, if required
		}

		@Override
		public void onResult(OAuthServerRequest<GameHandJson> serverRequest, GameHandJson result) {
			if (mListener != null) {
				if (mListener != null) {
					// Get versus Post rests only on the hand being null, not on whether post data
					// was sent: an empty array sends no post data yet is still reported through
					// handleGameHandPostSuccess.
					if (((GameHandServerRequest)serverRequest).getActionPendingObject().mHand == null) {
						mListener.handleGameHandGetSuccess(result);
					}
					else {
						mListener.handleGameHandPostSuccess(result);
					}
				}
			}
			mNumRequestFails = 0;
		}

		@Override
		public void onError(final OAuthServerRequest<GameHandJson> serverRequest, ErrorType type, Exception e) {
			mNumRequestFails++;
			// With a limit of 2, the first failure makes the count 1 and schedules a retry; the
			// second makes it 2, which is not below the limit, so a failed callback fires after
			// two requests.
			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries) {
				// Try again in X ms
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						GameHandPendingObject pending_action = ((GameHandServerRequest)serverRequest).getActionPendingObject();
						// Passing the original array, which may be null, keeps a retried read a
						// read and a retried post a post.
						postGameHand(pending_action.mHand, false);
					}
				}, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
			}
			else if (mListener != null) {
				if (((GameHandServerRequest)serverRequest).getActionPendingObject().mHand == null) {
					mListener.handleGameHandGetFailed();
				}
				else {
					mListener.handleGameHandPostFailed();
				}
		    }
		}

		@Override
		public void onCancelled(OAuthServerRequest<GameHandJson> serverRequest) {
			if (mListener != null) {
				// Cancellation skips the retry logic and reports the failure that matches the
				// request kind.
				if (((GameHandServerRequest)serverRequest).getActionPendingObject().mHand == null) {
					mListener.handleGameHandGetFailed();
				}
				else {
					mListener.handleGameHandPostFailed();
				}
			}
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameHandJson> serverRequest, GameHandJson result, boolean success) {
		}
	}
	
	public class GameHandPendingObject {
		public int [] mHand;
		
		public BasicNameValuePair createParam() {
			BasicNameValuePair param = null;
			// A null or zero-length hand gives a null param, so no post data is attached.
			if ((mHand != null) && (mHand.length>0)) {
				JSONObject json = new JSONObject();
				JSONArray cards = new JSONArray(); 
				// Card values go into the array in the same order as the hand, duplicates
				// included.
				for ( int card : mHand) {
					cards.put(card);
				}
				try {
					json.put("cards", cards);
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
