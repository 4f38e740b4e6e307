/*
 * Loads a single scoreboard object from a fixed config URL and delivers it to a
 * GameScoreboardListener. getScoreboard creates a GameScoreboardServerRequest and executes it on
 * an OAuthServerRequestTask, and both report to the same GameScoreboardRequestHandler. That
 * handler counts errors in the outer mNumRequestFails and calls getScoreboard(false) after a
 * configured delay until the retry limit is reached, then reports failure; a successful result
 * clears the count.
 */
package com.drarivex.gamecards.engine.requests;

import android.os.Handler;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.parsers.GameScoreboardParser;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameScoreboardRequest
{
  /**
   * Shared by every request this instance starts, so concurrent calls also share the listener and
   * one fail count.
   */
  private final GameScoreboardRequestHandler mActionHandler = new GameScoreboardRequestHandler( );
  /**
   * Counts failures across retries; only a public getScoreboard call or a result resets it.
   */
  private int mNumRequestFails = 0;
  
  public interface GameScoreboardListener
  {
    // Scoreboard SUCCESS
    public void handleGameScoreboardSuccess( GameScoreboardJson scoreboard);
    
    // Scoreboard failed
    public void handleGameScoreboardFailed( );
  }
  
  
  public GameScoreboardRequest( GameScoreboardListener callback)
  {
    mActionHandler.setListener( callback);
  }

  public void getScoreboard( )
  {
    getScoreboard( true);
  }
  /**
   * The URL takes no user or app arguments, so every attempt fetches the same address; retries
   * pass false to keep the count growing.
   */
  public void getScoreboard( boolean clear_fails)
  {
    // Update the fail count
    if( clear_fails)
      mNumRequestFails = 0;

    // Generate url
    String url = GameCardsConfig.getInstance( ).getGameConfigJson( ).getGameScoreboardUrl( );
    
    // Create oauth
    CommonsHttpOAuthConsumer consumer = OAuthController.getInstance( ).Consumer( );
    
    // Create Server request
    OAuthServerRequestTask<GameScoreboardJson> get = new OAuthServerRequestTask<GameScoreboardJson>( mActionHandler );
    // The parser is built fresh for each attempt and bound to the single-object GameScoreboardJson
    // class.
    GameScoreboardServerRequest eventRequest = new GameScoreboardServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer, new GameScoreboardParser( GameScoreboardJson.class), mActionHandler);
    get.execute( eventRequest ); 
  }
  
  

  public class GameScoreboardServerRequest extends OAuthServerRequest<GameScoreboardJson>
  {
    public GameScoreboardServerRequest( String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, GameScoreboardParser parser, GameScoreboardRequestHandler listener)
    {
      super(url, cacheMode, consumer, parser, listener);
    }
    
    @Override
    protected GameScoreboardJson handleData( InputStream inputStream, String responseETag) throws Exception
    {
      Log.debug( getClass( ), "handleData()");

      GameScoreboardJson result = mParser.parse( inputStream, responseETag, false) ;
      Log.debug( getClass( ), "result: "+result );

      // All done
      return result;
    }
  }

  
  /**
   * Kept as a non-static inner class because the callbacks update the enclosing mNumRequestFails
   * and re-enter getScoreboard.
   */
  public class GameScoreboardRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameScoreboardJson>,OAuthServerRequestTask.OAuthServerRequestTaskListener<GameScoreboardJson>
  {
    GameScoreboardListener mListener = null;
    
    public void setListener( GameScoreboardListener listener)
    {
      mListener = listener;
    }
    
    public void onRequestStarted( OAuthServerRequest<GameScoreboardJson> request )
    { }

    /**
     * After the success callback the count is cleared, so the next run gets the whole retry
     * budget.
     */
    public void onResult( OAuthServerRequest<GameScoreboardJson> request, GameScoreboardJson result )
    {
      if( mListener!=null)
        if( mListener!=null)
          mListener.handleGameScoreboardSuccess( result);

      // All done
      mNumRequestFails = 0;
    }
    
    public void onError(final OAuthServerRequest<GameScoreboardJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception exception )
    {
      // Count the failure
      mNumRequestFails++;
      // For example, with gamecardMaxNumApiRetries of 2 the first error (count 1) retries and the
      // second (count 2) fails, so two attempts in total. Both limit and delay are looked up anew
      // at each error.
      if( mNumRequestFails<GameCardsConfig.getInstance( ).getGameConfigJson( ).gamecardMaxNumApiRetries)
      {
        // Delay
        Handler handler = new Handler( );
        // The retry is posted to the Looper of the thread that delivered onError, delayed by the
        // configured milliseconds.
        handler.postDelayed( new Runnable() { @Override public void run() {
          // Retry the request
          getScoreboard( false ); 
        } }, GameCardsConfig.getInstance( ).getGameConfigJson( ).delayBetweenServerApiRetriesMS() );
      }
      else
      {
        // Last failure attempt.
        if( mListener!=null)
        {
          // All done
          mListener.handleGameScoreboardFailed( );
        }
      }
    }
    
    /**
     * A cancelled request counts as a final failure: no retry is scheduled and the counter is not
     * touched.
     */
    public void onCancelled(OAuthServerRequest<GameScoreboardJson> serverRequest )
    {
      // All done
      if( mListener!=null)
        mListener.handleGameScoreboardFailed( );
    }

    public void onRequestFinished( OAuthServerRequest<GameScoreboardJson> serverRequest, GameScoreboardJson result, boolean wasSuccess )
    { }
  }
}
