/*
 * Fetches the current user's recent challenges from a URL built from the app uid and user id, and
 * hands the parsed array to a GameRecentChallengesListener. getRecentChallenges builds a
 * GameRecentChallengesServerRequest and runs it through an OAuthServerRequestTask, with one
 * GameRecentChallengesRequestHandler serving as listener for both. The handler and the outer
 * object share mNumRequestFails: each error raises it and schedules a delayed
 * getRecentChallenges(false), which keeps the count, until the configured limit is hit and failure
 * is reported; a result sets it back to zero.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.parsers.GameRecentChallengesParser;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Requests the recent challenges of the current user, retrying on failure.
 */
public class GameRecentChallengesRequest
{
  /**
   * One handler serves every request this object starts, so the listener and fail count are shared
   * by all calls, including overlapping ones.
   */
  private final GameRecentChallengesRequestHandler mActionHandler = new GameRecentChallengesRequestHandler( );
  /**
   * Failures in the current retry run; zeroed by a public call or a successful result, never by a
   * retry.
   */
  private int mNumRequestFails = 0;
  
  public interface GameRecentChallengesListener
  {
    // Recent challenges SUCCESS
    public void handleGameRecentChallengesSuccess( GameRecentChallengesJson[] challenges);
    
    // Recent challenges failed
    public void handleGameRecentChallengesFailed( );
  }
  
  
  public GameRecentChallengesRequest( GameRecentChallengesListener callback)
  {
    mActionHandler.setListener( callback);
  }

  public void getRecentChallenges( )
  {
    getRecentChallenges(true);
  }
  /**
   * Only the retry path passes false, so earlier failures keep counting toward the limit; true
   * starts a fresh run. The URL, consumer and parser are rebuilt on every call, so each retry
   * reads the current config and user id.
   */
  public void getRecentChallenges( boolean clear_fails)
  {
    // Update the fail count
    if( clear_fails)
      mNumRequestFails = 0;
    
    // Get the app uid
    final String app_uid = SharedConfig.getInstance( ).getSharedConfigJson( ).appUid;

    // Get the user id
		final String user_id = GameUtils.getDrarivexUserId( );

    // Generate url
    String url = GameCardsConfig.getInstance( ).getGameConfigJson( ).getGameRecentChallangesUrl(app_uid, user_id);
    
    // Create oauth
    CommonsHttpOAuthConsumer consumer = OAuthController.getInstance( ).Consumer( );
    
    // Create Server request
    OAuthServerRequestTask<GameRecentChallengesJson[]> get = new OAuthServerRequestTask<GameRecentChallengesJson[]>( mActionHandler );
    // The parser is given the array class so its output matches the array type of the task and the
    // request.
    GameRecentChallengesServerRequest eventRequest = new GameRecentChallengesServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer, new GameRecentChallengesParser( GameRecentChallengesJson[].class), mActionHandler);
    get.execute( eventRequest ); 
  }
  
  
  public class GameRecentChallengesServerRequest extends OAuthServerRequest<GameRecentChallengesJson[]>
  {
    public GameRecentChallengesServerRequest( String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, GameRecentChallengesParser parser, GameRecentChallengesRequestHandler listener)
    {
      super(url, cacheMode, consumer, parser, listener);
    }
    
    @Override
    protected GameRecentChallengesJson[] handleData( InputStream inputStream, String responseETag) throws Exception
    {
      Log.debug( getClass( ), "handleData()" );

      GameRecentChallengesJson[] result = mParser.parse( inputStream, responseETag, true) ;
      Log.debug( getClass( ), "result: "+result );

      // All done
      return result;
    }
  }

  
  /**
   * Non-static inner class, so its callbacks can change the outer mNumRequestFails and call
   * getRecentChallenges on the same object.
   */
  public class GameRecentChallengesRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameRecentChallengesJson[]>,OAuthServerRequestTask.OAuthServerRequestTaskListener<GameRecentChallengesJson[]>
  {
    GameRecentChallengesListener mListener = null;
    
    public void setListener( GameRecentChallengesListener listener)
    {
      mListener = listener;
    }
    
    public void onRequestStarted( OAuthServerRequest<GameRecentChallengesJson[]> request )
    { }

    /**
     * The count is reset after the listener is told, so a later error starts with a full set of
     * retries.
     */
    public void onResult( OAuthServerRequest<GameRecentChallengesJson[]> request, GameRecentChallengesJson[] result )
    {
      if( mListener!=null)
        if( mListener!=null)
          mListener.handleGameRecentChallengesSuccess( result);

      // All done
      mNumRequestFails = 0;
    }
    
    public void onError(final OAuthServerRequest<GameRecentChallengesJson[]> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception exception )
    {
      // Count the failure
      mNumRequestFails++;
      // The limit and delay are read from config on each failure. With a limit of 3, failure one
      // (count 1) and two (count 2) schedule retries and failure three (count 3) reports failure,
      // giving at most three attempts; a limit of 0 or less reports failure on the first error.
      if( mNumRequestFails < GameCardsConfig.getInstance( ).getGameConfigJson( ).gamecardMaxNumApiRetries)
      {
        // Delay
        Handler handler = new Handler( );
        // A Handler built with no arguments binds to the Looper of the thread calling onError, so
        // the retry runs there after delayBetweenServerApiRetriesMS milliseconds.
        handler.postDelayed( new Runnable() { @Override public void run() {
          // Retry the request
          getRecentChallenges( false ); 
        } }, GameCardsConfig.getInstance( ).getGameConfigJson( ).delayBetweenServerApiRetriesMS() );
      }
      else
      {
        // Last failure attempt.
        if( mListener!=null)
        {
          // All done
          mListener.handleGameRecentChallengesFailed( );
        }
      }
    }
    
    /**
     * Cancellation reports failure at once, with no retry, and leaves the fail count unchanged.
     */
    public void onCancelled(OAuthServerRequest<GameRecentChallengesJson[]> serverRequest )
    {
      // All done
      if( mListener!=null)
        mListener.handleGameRecentChallengesFailed( );
    }

    public void onRequestFinished( OAuthServerRequest<GameRecentChallengesJson[]> serverRequest, GameRecentChallengesJson[] result, boolean wasSuccess )
    { }
  }
}
