/*
 * Fetches the avatar list for the current app uid and user id as an OAuth-signed server request.
 * It parses the top-level JSON array with GameAvatarsParser and reports the GameAvatarJson array
 * to a GameAvatarsListener. getGameAvatars builds the URL and a GameAvatarsServerRequest, then
 * runs it on an OAuthServerRequestTask whose listener is the shared GameAvatarsRequestHandler.
 * That handler counts failures in the outer mNumRequestFails. It schedules delayed retries until
 * gamecardMaxNumApiRetries is reached, then reports failure, and it resets the count on a result.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.parsers.GameAvatarsParser;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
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

public class GameAvatarsRequest
{
	/**
	 * Notification listener for the results of game avatar updates
	 */
	public interface GameAvatarsListener
	{
	    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars);
	    public void handleGameAvatarsUpdateFailed();
	}
	
	/**
	 * One handler per instance serves every avatars request, so the listener and failure count are
	 * shared across calls.
	 */
	private final GameAvatarsRequestHandler mRegisterHandler = new GameAvatarsRequestHandler();
	/**
	 * Reset by a successful result and by getGameAvatars(true); a retry keeps it so the limit can
	 * be reached.
	 */
	private int mNumRequestFails = 0;
	
	/*
	 * Class that handles all of the notification events for server requests  
	 */
	public class GameAvatarsRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameAvatarJson[]>,
	                                                  OAuthServerRequestTask.OAuthServerRequestTaskListener<GameAvatarJson[]>
	{
	    /**
	     * May be null, in which case outcomes are dropped; each callback checks it first.
	     */
	    GameAvatarsListener mListener = null;

	    public void setListener(GameAvatarsListener l)
	    {
	        mListener = l;
	    }
	    
		@Override
		public void onRequestStarted(OAuthServerRequest<GameAvatarJson[]> serverRequest) {
			// Request started
		}

		/**
		 * With a limit of 3, the failure counts 1 and 2 schedule retries and count 3 reports
		 * failure, so at most three attempts are made per cleared request.
		 */
		@Override
		public void onError(final OAuthServerRequest<GameAvatarJson[]> serverRequest, ErrorType type, Exception e) {
			// error, retry after a short delay until the retry limit is reached
			mNumRequestFails++;

			if (mNumRequestFails < GameCardsConfig.getInstance().getGameConfigJson().gamecardMaxNumApiRetries)
			{
                // A Handler created with no arguments posts to the Looper of the thread running
                // onError.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The retry builds a new request, recomputing the URL from the current app
                        // uid and user id, and passes false to keep the count.
                        getGameAvatars(false);
                    }
                }, GameCardsConfig.getInstance().getGameConfigJson().delayBetweenServerApiRetriesMS());
            }
			else
			{
	            // Limit reached: the listener gets a failure with no detail about the error type.
	            if (mListener != null)
	                mListener.handleGameAvatarsUpdateFailed();
			}
		}

		/**
		 * A cancellation counts as failure immediately, with no retry and no change to the count.
		 */
		@Override
		public void onCancelled(OAuthServerRequest<GameAvatarJson[]> serverRequest) {
			// Cancelled
            if (mListener != null)
                mListener.handleGameAvatarsUpdateFailed();
		}

		/**
		 * The parsed array is handed over exactly as the parser returned it.
		 */
		@Override
		public void onResult(OAuthServerRequest<GameAvatarJson[]> serverRequest, GameAvatarJson[] result) {
			// Received a result
			if (mListener != null)
			    mListener.handleGameAvatarsUpdated(result);

			// Cleared after a result so a later failure starts a fresh retry sequence.
			mNumRequestFails = 0;
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<GameAvatarJson[]> serverRequest, GameAvatarJson[] result, boolean success)
		{
			// Finished
		}
	}

	/*
	 * Custom server request   
	 */
	public class GameAvatarsServerRequest extends OAuthServerRequest<GameAvatarJson[]>
	{
	    public GameAvatarsServerRequest(String url, Http.CacheMode cachemode,
                                        CommonsHttpOAuthConsumer consumer,
                                        Parser<GameAvatarJson[]> parser,
                                        OAuthServerRequestListener<GameAvatarJson[]> listener)
	    {
            super(url, cachemode, consumer, parser, listener);
        }

		/**
		 * Parses the stream with the parser given to the constructor, here a GameAvatarsParser.
		 * The logged result shows the array reference, not its contents, since arrays use
		 * Object.toString.
		 */
		@Override
		protected GameAvatarJson[] handleData(InputStream inputStream, String encoding) throws Exception
		{
            Log.debug(this.getClass(), "handleData()");
			GameAvatarJson[] result = mParser.parse(inputStream, encoding, true);
			Log.debug(this.getClass(), "result: " + result);
			return result;
		}
	}
	
	/**
	 * Constructor
	 * @param l - Listener for game server events
	 */
	public GameAvatarsRequest(GameAvatarsListener l)
	{
	    // The listener is stored on the shared handler, so it receives every avatars outcome for
	    // this instance.
	    mRegisterHandler.setListener(l);
	}
	
	/**
	 * Kick off a Game avatar update from the server
	 */
	public void getGameAvatars()
	{
	    // Entry point for callers: it starts with the failure count cleared.
	    getGameAvatars(true);
	}
    /**
     * The parameter is false only for the handler's scheduled retries, so the limit counts across
     * them.
     */
    public void getGameAvatars(boolean clear_fails)
    {
        if (clear_fails)
            mNumRequestFails = 0;

        String app_uid = SharedConfig.getInstance().getSharedConfigJson().appUid;
        String user_id = GameUtils.getDrarivexUserId();
        // The URL is derived from the shared config's app uid and the current user id on every
        // call, including retries.
        String url = GameCardsConfig.getInstance().getGameConfigJson().getGameAvatarsUrl(app_uid, user_id);
        CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

        // Execute the avatars request
        final OAuthServerRequestTask<GameAvatarJson[]> get = new OAuthServerRequestTask<GameAvatarJson[]>(mRegisterHandler);
        // Caching is set to FORCE_DONT_USE, and the handler serves as the request listener as well
        // as the task listener.
        final GameAvatarsServerRequest eventRequest =
                new GameAvatarsServerRequest(url,
                                             Http.CacheMode.FORCE_DONT_USE,
                                             consumer,
                                             new GameAvatarsParser(GameAvatarJson[].class),
                                             mRegisterHandler);

        // A new task is executed for each fetch, including each retry.
        get.execute(eventRequest);
    }
}
