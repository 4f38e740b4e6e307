/*
 * Fetches the card list for the current app uid and user id as an OAuth-signed server request. It
 * parses the top-level JSON array with GameCardsParser and hands the GameCardJson array to a
 * GameCardsListener. getGameCards builds the URL and a GameCardsServerRequest, then executes it on
 * an OAuthServerRequestTask with the shared GameCardsRequestHandler as listener. The handler keeps
 * the outer failure count: errors schedule delayed retries until gamecardMaxNumApiRetries is
 * reached, after which failure is reported, and a result clears the count.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.parsers.GameCardsParser;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameCardsRequest
{
	/**
	 * Notification listener for the results of game card updates
	 */
	public interface GameCardsListener
	{
	    public void handleGameCardsUpdated(GameCardJson[] game_cards);
	    public void handleGameCardsUpdateFailed();
	}
	
	/**
	 * Single handler per instance, shared by every cards request, so the listener and the retry
	 * count are common to all calls.
	 */
	private final GameCardsRequestHandler mRegisterHandler = new GameCardsRequestHandler();
	/**
	 * Cleared by a result and by getGameCards(true); retries leave it so the count rises toward
	 * the limit.
	 */
	private int mNumRequestFails = 0;
	
	/*
	 * Class that handles all of the notification events for server requests  
	 */
	public class GameCardsRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameCardJson[]>,
	                                                OAuthServerRequestTask.OAuthServerRequestTaskListener<GameCardJson[]>
	{
	    /**
	     * Null is allowed; every callback checks it, so outcomes are then ignored.
	     */
	    GameCardsListener mListener = null;

	    public void setListener(GameCardsListener l)
	    {
	        mListener = l;
	    }
	    
		@Override
		public void onRequestStarted(OAuthServerRequest<GameCardJson[]> serverRequest) {
			// Request started
		}

		/**
		 * With a limit of 3, the failure counts 1 and 2 schedule retries and count 3 reports
		 * failure, which gives three attempts in total.
		 */
		@Override
		public void onError(final OAuthServerRequest<GameCardJson[]> serverRequest, ErrorType type, Exception e) {
			// error, retry after a short delay until the retry limit is reached
			mNumRequestFails++;

			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries)
			{
                // The argument-less Handler posts the retry to the Looper of the thread that
                // delivered this error.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The retry recomputes the URL and builds a new request, passing false so
                        // failures keep accumulating.
                        getGameCards(false);
                    }
                }, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
            }
			else
			{
	            // Limit reached: failure is reported without the error type or exception.
	            if (mListener != null)
	                mListener.handleGameCardsUpdateFailed();
			}
		}

		/**
		 * A cancellation is reported as failure at once, without a retry or a change to the count.
		 */
		@Override
		public void onCancelled(OAuthServerRequest<GameCardJson[]> serverRequest) {
			// Cancelled
            if (mListener != null)
                mListener.handleGameCardsUpdateFailed();
		}

		/**
		 * The parsed card array is passed on exactly as returned by the parser.
		 */
		@Override
		public void onResult(OAuthServerRequest<GameCardJson[]> serverRequest, GameCardJson[] result) {
			// Received a result
			if (mListener != null)
			    mListener.handleGameCardsUpdated(result);

			// Cleared after success so the next failure begins a fresh retry sequence.
			mNumRequestFails = 0;
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameCardJson[]> serverRequest, GameCardJson[] result, boolean success)
		{
			// Finished
		}
	}

	/*
	 * Custom server request   
	 */
	public class GameCardsServerRequest extends OAuthServerRequest<GameCardJson[]>
	{
	    public GameCardsServerRequest(String url, Http.CacheMode cachemode,
                                      CommonsHttpOAuthConsumer consumer,
                                      Parser<GameCardJson[]> parser,
                                      OAuthServerRequestListener<GameCardJson[]> listener)
	    {
            super(url, cachemode, consumer, parser, listener);
        }

		/**
		 * Delegates to the supplied parser, a GameCardsParser here. The debug line prints only the
		 * array's reference string.
		 */
		@Override
		protected GameCardJson[] handleData(InputStream inputStream, String encoding) throws Exception
		{
            Log.debug(this.getClass(), "handleData()");
			GameCardJson[] result = mParser.parse(inputStream, encoding, true);
			Log.debug(this.getClass(), "result: " + result);
			return result;
		}
	}
	
	/**
	 * Constructor
	 * @param l - Listener for game server events
	 */
	public GameCardsRequest(GameCardsListener l)
	{
	    // Stores the listener on the shared handler, so it hears about every cards request made by
	    // this instance.
	    mRegisterHandler.setListener(l);
	}
	
	/**
	 * Kick off a Game cards update from the server
	 */
	public void getGameCards()
	{
	    // Caller entry point: the failure count starts from zero.
	    getGameCards(true);
	}
    /**
     * False is passed only by the handler's retries, so they accumulate toward the limit.
     */
    public void getGameCards(boolean clear_fails)
    {
        if (clear_fails)
            mNumRequestFails = 0;

        String app_uid = SharedConfig.getInstance().getSharedConfigJson().appUid;
        String user_id = GameUtils.getDrarivexUserId();
        // The URL comes from the current app uid and user id each time, so a retry uses the values
        // current at that moment.
        String url = GameCardsConfig.getInstance().getGameConfigJson().getGameCardsUrl(app_uid, user_id);
        CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

        // Execute the cards request
        final OAuthServerRequestTask<GameCardJson[]> get = new OAuthServerRequestTask<GameCardJson[]>(mRegisterHandler);
        // FORCE_DONT_USE is the cache mode, and the same handler is used as the request listener.
        final GameCardsServerRequest eventRequest =
                new GameCardsServerRequest(url,
                                           Http.CacheMode.FORCE_DONT_USE,
                                           consumer,
                                           new GameCardsParser(GameCardJson[].class),
                                           mRegisterHandler);

        // Every fetch and every retry runs on its own new task.
        get.execute(eventRequest);
    }
}
