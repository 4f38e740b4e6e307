/*
 * Retrieves the current user's game card state from a URL made from the app uid and user id, and
 * passes the parsed state to a GameStateListener. getGameState builds a GameStateServerRequest
 * around a generic JsonParser and runs it via an OAuthServerRequestTask, both reporting to the one
 * GameStateRequestHandler. Errors increase the shared mNumRequestFails and trigger a delayed
 * getGameState(false) while under the configured limit, after which handleGameStateUpdateFailed is
 * called; a result resets the count.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Requests the game card state of the current user, retrying on failure.
 */
public class GameStateRequest
{
  /**
   * The single handler for all state requests; despite its name it receives both task and request
   * callbacks.
   */
  private final GameStateRequestHandler mRegisterHandler = new GameStateRequestHandler( );
  /**
   * Failures since the last fresh call or successful result; retries leave it in place so the
   * limit can be reached.
   */
  private int mNumRequestFails = 0;
  
  public interface GameStateListener
  {
    // Game state SUCCESS
    public void handleGameStateUpdated( GameStateJson state);
    
    // Game state failed
    public void handleGameStateUpdateFailed( );
  }
  
  
  public GameStateRequest( GameStateListener callback)
  {
    mRegisterHandler.setListener( callback);
  }

  public void getGameState( )
  {
    getGameState(true);
  }
  /**
   * Each attempt re-reads the app uid, user id and OAuth consumer, so a retry uses whatever values
   * are current at that moment.
   */
  public void getGameState( boolean clear_fails)
  {
    // Update the fail count
    if( clear_fails)
      mNumRequestFails = 0;
    
    // Get the app uid
    final String app_uid = SharedConfig.getInstance( ).getSharedConfigJson( ).appUid;

    // Get the user id
    final String user_id = GameUtils.getDrarivexUserId( );

    // Generate url
    String url = GameCardsConfig.getInstance( ).getGameConfigJson( ).getGameCardStateUrl(app_uid,user_id );

    // Create oauth
    CommonsHttpOAuthConsumer consumer = OAuthController.getInstance( ).Consumer( );
    
    // Create Server request
    OAuthServerRequestTask<GameStateJson> get = new OAuthServerRequestTask<>( mRegisterHandler );
    // A generic JsonParser bound to GameStateJson is used here, which the request constructor
    // accepts as any Parser of that type.
    GameStateServerRequest eventRequest = new GameStateServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<>( GameStateJson.class), mRegisterHandler);
    get.execute( eventRequest ); 
  }
  
  

  public class GameStateServerRequest extends OAuthServerRequest<GameStateJson>
  {
    /**
     * Takes the Parser interface rather than a specific parser class, so any parser producing
     * GameStateJson can be passed.
     */
    public GameStateServerRequest( String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, Parser<GameStateJson> parser, GameStateRequestHandler listener)
    {
      super(url, cacheMode, consumer, parser, listener);
    }
    
    @Override
    protected GameStateJson handleData( InputStream inputStream, String responseETag) throws Exception
    {
      Log.debug( getClass( ), "handleData()" );

      GameStateJson result = mParser.parse( inputStream, responseETag, false) ;
      Log.debug( getClass( ), "result: "+result );

      // All done
      return result;
    }
  }

  
  /**
   * Inner, non-static class so its callbacks reach the outer fail count and getGameState.
   */
  public class GameStateRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameStateJson>,OAuthServerRequestTask.OAuthServerRequestTaskListener<GameStateJson>
  {
    GameStateListener mListener = null;
    
    public void setListener( GameStateListener listener)
    {
      mListener = listener;
    }
    
    public void onRequestStarted( OAuthServerRequest<GameStateJson> request )
    { }

    /**
     * Resets the count once the listener has the new state, so later errors start a new retry run.
     */
    public void onResult( OAuthServerRequest<GameStateJson> request, GameStateJson result )
    {
      if( mListener!=null)
        if( mListener!=null)
          mListener.handleGameStateUpdated( result);

      // All done
      mNumRequestFails = 0;
    }
    
    public void onError(final OAuthServerRequest<GameStateJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception exception )
    {
      // Count the failure
      mNumRequestFails++;
      // Limit and delay come from config at every error. A limit of 1 means the first error (count
      // 1) already reports failure, so the request is tried once and never retried.
      if( mNumRequestFails< GameCardsConfig.getInstance( ).getGameConfigJson( ).gamecardMaxNumApiRetries)
      {
        // Delay
        Handler handler = new Handler( );
        // The no-argument Handler posts to the Looper of the thread running onError, so the
        // retried getGameState runs on that thread after the delay.
        handler.postDelayed( new Runnable() { @Override public void run() {
          // Retry the request
          getGameState( false ); 
        } }, GameCardsConfig.getInstance( ).getGameConfigJson( ).delayBetweenServerApiRetriesMS() );
      }
      else
      {
        // Last failure attempt.
        if( mListener!=null)
        {
          mListener.handleGameStateUpdateFailed( );
        }
      }
    }
    
    /**
     * On cancel the listener hears of failure straight away; no retry is queued and
     * mNumRequestFails stays as it was.
     */
    public void onCancelled(OAuthServerRequest<GameStateJson> serverRequest )
    {
      // All done
      if( mListener!=null)
        mListener.handleGameStateUpdateFailed( );
    }

    public void onRequestFinished( OAuthServerRequest<GameStateJson> serverRequest, GameStateJson result, boolean wasSuccess )
    { }
  }
}
