/*
 * Sends one game action to a caller-supplied URL as an OAuth-signed server request and reports the
 * parsed GameStateJson back to a GameActionListener. postGameAction records the action in a
 * GameActionPendingObject, and GameActionServerRequest turns that object into POST data. The
 * request then runs on an OAuthServerRequestTask, with GameActionRequestHandler as both task and
 * request listener. The handler and the outer mNumRequestFails counter are shared by every action
 * posted through one instance. On an error the handler reposts the stored action after the
 * configured delay until the retry limit is hit, and a successful result resets the count.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameStateJson;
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

/**
 * Helper class that handles game action requests to the server
 */
public class GameActionRequest
{
    /**
     * Only PLAY_CARD and PICK_OPPONENT_BY_ID produce a parameter in createParam; the other actions
     * are posted with an empty parameter list.
     */
    public enum GameActionType
    {
        PICK_RANDOM_OPPONENT,
        PICK_OPPONENT_BY_ID,
        PLAY_CARD,
        QUIT
    }

    /**
     * Not interpreted here: it is stored with the pending action and handed back unchanged to
     * handleGameActionSuccess.
     */
    public enum GamePostActionType
    {
        NOTHING,
        PLAY_GAME,
        MANAGE_TEAM,
        NOTIFY_WIN_LOSS_DRAW
    }

    private final GameActionRequestHandler mActionHandler = new GameActionRequestHandler();
    /**
     * Counts consecutive failed attempts and is compared against gamecardMaxNumApiRetries. It is
     * reset by a successful result and by postGameAction when clear_fails is true; retries leave
     * it alone.
     */
    private int mNumRequestFails = 0;
    
    /**
     * Helper class to keep track of pending action items
     */
    public class GameActionPendingObject
    {
        GameActionType mAction;
        String mActionId;
        GamePostActionType mPostAction;
        
        /**
         * Builds the single "json" form parameter for the action. For PLAY_CARD with id "12" the
         * value is {"card":12}, because Integer.valueOf parses the id; a non-numeric id throws
         * NumberFormatException, which this catch does not handle. For PICK_OPPONENT_BY_ID with id
         * "abc" the value is {"opponent":"abc"}. Any other action, or a caught JSONException,
         * yields null.
         */
        public BasicNameValuePair createParam()
        {
            switch (mAction)
            {
                case PLAY_CARD:
                    {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("card", Integer.valueOf(mActionId));
                            return new BasicNameValuePair("json", obj.toString());
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only after a JSONException, so control falls through to the null
                    // return.
                    break;

                case PICK_OPPONENT_BY_ID:
                    {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("opponent", mActionId);
                            return new BasicNameValuePair("json", obj.toString());
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    
                default:
                    break;
            }
            
            return null;
        }
    }
    
    /**
     * Notification listener for the results of game action requests
     */
    public interface GameActionListener
    {
        public void handleGameActionSuccess(GameStateJson game_state, GameActionType action, GamePostActionType post_action);
        public void handleGameActionFailed(GameActionType action);
    }
	
	/**
	 * Class that handles all of the notification events for server requests  
	 */
	public class GameActionRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameStateJson>,
	                                                 OAuthServerRequestTask.OAuthServerRequestTaskListener<GameStateJson>
	{
	    /**
	     * May stay null; every callback checks it before notifying, so results are then silently
	     * dropped.
	     */
	    GameActionListener mListener = null;

	    public void setListener(GameActionListener l)
	    {
	        mListener = l;
	    }
	    
		@Override
		public void onRequestStarted(OAuthServerRequest<GameStateJson> serverRequest) {
			// Request started
		}

		/**
		 * With gamecardMaxNumApiRetries = 3, the first failure makes the count 1 and the second
		 * makes it 2, and both schedule a retry. The third failure makes it 3, which is not below
		 * the limit, so failure is reported. That gives three attempts in total.
		 */
		@Override
		public void onError(final OAuthServerRequest<GameStateJson> serverRequest, ErrorType type, Exception e) {
			
		    // error, resend the request after a short delay
		    mNumRequestFails++;
			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries)
			{
	            // A Handler created with no arguments is bound to the Looper of the thread running
	            // onError, so the retry runs on that thread after the delay.
	            Handler handler = new Handler();
	            handler.postDelayed(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                    // The cast depends on every request reaching this handler being a
	                    // GameActionServerRequest built by postGameAction. The retry rebuilds the
	                    // request from the stored action and the original URL, and passes false so
	                    // the failure count keeps accumulating.
	                    GameActionPendingObject pending_action = ((GameActionServerRequest)serverRequest).getActionPendingObject();
	                    String url = serverRequest.getUrl();
	                    postGameAction(pending_action.mAction, pending_action.mPostAction, pending_action.mActionId, url, false);
	                }
	            }, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
			}
			else
			{
                // Retry limit reached: only the failed action type is reported, and the counter
                // keeps its value until a success or a cleared post.
                if (mListener != null)
                    mListener.handleGameActionFailed(((GameActionServerRequest)serverRequest).getActionPendingObject().mAction);
			}
		}

		/**
		 * A cancellation is reported as a failure straight away, with no retry and no change to
		 * the failure count.
		 */
		@Override
		public void onCancelled(OAuthServerRequest<GameStateJson> serverRequest) {
			// Cancelled
		    if (mListener != null)
		        mListener.handleGameActionFailed(((GameActionServerRequest)serverRequest).getActionPendingObject().mAction);
		}

		/**
		 * Success returns the action and post-action from the request's own pending object, so
		 * overlapping actions are each matched to their own types.
		 */
		@Override
		public void onResult(OAuthServerRequest<GameStateJson> serverRequest, GameStateJson result) {
			// Received a result
			if (mListener != null)
			{
			    mListener.handleGameActionSuccess(result,
			                                      ((GameActionServerRequest)serverRequest).getActionPendingObject().mAction,
			                                      ((GameActionServerRequest)serverRequest).getActionPendingObject().mPostAction);
			}
			
			// Reset so that the next error, possibly on a different action, starts a fresh retry
			// count.
			mNumRequestFails = 0;
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameStateJson> serverRequest, GameStateJson result, boolean success) {
			// Finished
		}
	}

	/*
	 * Custom server request   
	 */
	public class GameActionServerRequest extends OAuthServerRequest<GameStateJson>
	{
	    /**
	     * Kept so the handler's callbacks can recover the action for reporting and for rebuilding
	     * a retry.
	     */
	    private final GameActionPendingObject mPostObject;
	    public GameActionServerRequest(String url, Http.CacheMode cachemode,
	                                   GameActionPendingObject postObject,
                                       CommonsHttpOAuthConsumer consumer,
                                       Parser<GameStateJson> parser,
                                       GameActionRequestHandler listener)
	    {
	        super(url, cachemode, consumer, parser, listener);
	        mPostObject = postObject;
	        // Must run after mPostObject is assigned, because createParam reads it; calling it
	        // before would dereference null.
	        generatePostData();
	    }
	    
	    protected void generatePostData()
	    {
            // When createParam returns null the empty list is still set, so the request carries no
            // parameters.
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

            BasicNameValuePair param = mPostObject.createParam();
            if (param != null)
                postData.add(param);

            super.setPostData(postData);
	    }
	    
	    public GameActionPendingObject getActionPendingObject()
	    {
	        return mPostObject;
	    }
	}

	/**
	 * Constructor
	 * @param l - Listener for game server events
	 */
	public GameActionRequest(GameActionListener l)
	{
	    // The listener is stored on the shared handler, so it receives the outcome of every action
	    // this instance posts.
	    mActionHandler.setListener(l);
	}
	
	/**
	 * Send an action update
	 */
	public void postGameAction(final GameActionType action,
	                           GamePostActionType post_action,
	                           String action_id,
	                           String url)
	{
	    // A fresh action from a caller clears the failure count; only internal retries use the
	    // overload that keeps it.
	    postGameAction(action, post_action, action_id, url, true);
	}

    /**
     * A new request object and task are built on every call; clear_fails is false only for the
     * handler's scheduled retries.
     */
    public void postGameAction(final GameActionType action,
                               GamePostActionType post_action,
                               String action_id,
                               String url,
                               boolean clear_fails)
    {
        if (clear_fails)
            mNumRequestFails = 0;

        // The consumer is fetched on each call, so a retry signs with whatever consumer the
        // OAuthController holds at that moment.
        CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

        // keep track of the pending action
        GameActionPendingObject pending_action = new GameActionPendingObject();
        pending_action.mAction = action;
        pending_action.mActionId = action_id;
        pending_action.mPostAction = post_action;

        // Execute the action request
        final OAuthServerRequestTask<GameStateJson> get = new OAuthServerRequestTask<GameStateJson>(mActionHandler);
        // The response is parsed with a plain JsonParser for GameStateJson, and the same handler
        // is passed as the request listener.
        final GameActionServerRequest eventRequest =
                new GameActionServerRequest(url,
                                            Http.CacheMode.FORCE_DONT_USE,
                                            pending_action,
                                            consumer,
                                            new JsonParser<GameStateJson>(GameStateJson.class),
                                            mActionHandler);
        
        // Each call creates and executes its own task object.
        get.execute(eventRequest);
    }
}
