/*
 * Sends a user's name and email as a signed OAuth POST to the competition URL from the game
 * config, and reports the parsed GameProfileJson or a failure to one GameCompetitionListener.
 * postGameCompetition packs the two strings into a GameCompetitionPendingObject and wraps it in a
 * GameCompetitionServerRequest, which turns it into a single "json" form field. It then runs that
 * request on an OAuthServerRequestTask, with the shared GameCompetitionRequesthandler as listener.
 * On error the handler schedules a delayed re-post of the same name and email, counting failures
 * in mNumRequestFails until the configured limit is reached.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCompetitionRequest {
	
	/**
	 * One handler object serves every request started by this instance, so the listener set in the
	 * constructor is shared by all of them.
	 */
	private final GameCompetitionRequesthandler mActionhandler = new GameCompetitionRequesthandler();
	/**
	 * Failures since the last success or the last fresh call; it is kept across retries so that
	 * the limit checked in onError can be reached.
	 */
	private int mNumRequestFails = 0;
	
	// Interface
	public interface GameCompetitionListener {
		public void handleGameCompetitionPostSuccess(GameProfileJson result);
		public void handleGameCompetitionPostFailed();
	}
	
	public GameCompetitionRequest(GameCompetitionListener listener) {
		 mActionhandler.setListener(listener);
	}
	
	public void postGameCompetition(String name, String email) {
		postGameCompetition(name, email, true);
	}
	
	/**
	 * clear_fails is false only for retries scheduled by onError; passing true restarts the retry
	 * budget from zero.
	 */
	public void postGameCompetition(String name, String email, boolean clear_fails) {
		if (clear_fails) {
			mNumRequestFails = 0;
		}
		String url = GameCardsConfig.getInstance().getGameConfigJson().getGameCompetitionUrl();
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		GameCompetitionPendingObject pending_action = new GameCompetitionPendingObject();
		pending_action.mName = name;
		pending_action.mEmail = email;
		
		OAuthServerRequestTask<GameProfileJson> get = new OAuthServerRequestTask<GameProfileJson>(mActionhandler);
		// The same handler object is passed both to the task and to the request, so it receives
		// both kinds of callback for this submission.
		GameCompetitionServerRequest eventRequest = new GameCompetitionServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, new JsonParser<GameProfileJson>(GameProfileJson.class), mActionhandler);
		get.execute(eventRequest);
	}
	
	@SuppressWarnings("unused")
	public class GameCompetitionServerRequest extends OAuthServerRequest<GameProfileJson> {
		private GameCompetitionPendingObject mPostObject = null;
		
		public GameCompetitionServerRequest(String url, Http.CacheMode cachemode, GameCompetitionPendingObject postObject, CommonsHttpOAuthConsumer consumer, Parser<GameProfileJson> parser,
				GameCompetitionRequesthandler listener) {
			
			super(url, cachemode, consumer, parser, listener);
			// Do setup
			mPostObject = postObject;
			// Post data is built only here, from the pending object handed in, so it cannot change
			// after construction.
			generatePostData();
		}
		
		/**
		 * Produces a list holding the one "json" pair from createParam, or sets null post data
		 * when there is no pending object or createParam returns null.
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

		public GameCompetitionPendingObject getActionPendingObject() {
			return mPostObject;
		}
	}
	
	public class GameCompetitionRequesthandler 
	implements OAuthServerRequest.OAuthServerRequestListener<GameProfileJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<GameProfileJson> {
		
		GameCompetitionListener mListener = null;
		
		public void setListener(GameCompetitionListener listener) {
			mListener = listener;
		}
		
		@Override
		public void onRequestStarted(OAuthServerRequest<GameProfileJson> serverRequest) {
			// Update ui, if required
		}

		@Override
		public void onResult(OAuthServerRequest<GameProfileJson> serverRequest, GameProfileJson result) {
			if (mListener != null) {
				mListener.handleGameCompetitionPostSuccess(result);
			}
			mNumRequestFails = 0;
		}

		@Override
		public void onError(final OAuthServerRequest<GameProfileJson> serverRequest, ErrorType type, Exception e) {
			mNumRequestFails++;
			// The count includes the first attempt: with a limit of 3, failures 1 and 2 schedule
			// retries and failure 3 reports handleGameCompetitionPostFailed, so at most three
			// requests go out.
			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries) {
				// Try again in X ms
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The retry builds a fresh request and task from the old pending object's
						// name and email instead of re-executing the finished request.
						GameCompetitionPendingObject pending_action = ((GameCompetitionServerRequest)serverRequest).getActionPendingObject();
						postGameCompetition(pending_action.mName, pending_action.mEmail, false);
					}
				}, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
			}
			else if (mListener != null) {
				mListener.handleGameCompetitionPostFailed();
		    }
		}

		@Override
		public void onCancelled(OAuthServerRequest<GameProfileJson> serverRequest) {
			// Cancellation reports failure at once, with no retry and no change to the failure
			// count.
			if (mListener != null) {
				mListener.handleGameCompetitionPostFailed();
			}
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameProfileJson> serverRequest, GameProfileJson result, boolean success) {
		}
	}
	
	public class GameCompetitionPendingObject {
		public String mEmail;
		public String mName;
		
		public BasicNameValuePair createParam() {
			BasicNameValuePair param = null;
			// Both fields must be non-null; otherwise null is returned and the request is built
			// with null post data.
			if ((mName != null) && (mEmail != null)) {
				JSONObject json = new JSONObject();

				try {
					json.put("name", mName);
					json.put("email", mEmail);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The form value is this object serialized with the keys "name" and "email".
				String json_data = json.toString();

				param = new BasicNameValuePair("json", json_data);
			}
			return param;
		}
	}
}
