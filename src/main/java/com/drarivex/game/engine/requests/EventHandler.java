/*
 * Handles results of the periodic event poll and adapts the polling delay to failures. Each
 * success resets both failure counters and the delay, then stores the event and forwards it.
 * Failures raise connection warnings and back off by doubling the delay. A run of 401s triggers
 * OAuth re-authentication, while a 429 only signals rate limiting and leaves the counters alone.
 * Callers are expected to read getCurrentRequestDelay to schedule the next poll.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.requests.CustomHttpResponseException;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

public class EventHandler implements OAuthServerRequestTask.OAuthServerRequestTaskListener<EventJson>,
                                     OAuthServerRequest.OAuthServerRequestListener<EventJson>
{
    private       EventListener mListener       = null;
    private       int           mCurrentGETFails   = 0;
    private       int           mCurrentOAuthFails = 0;
    private int mDefaultRequestDelay     = 3;
    /**
     * Initialised from the default of 3. Only onError doubles it and only onResult restores it.
     */
    private       int               mCurrentRequestDelay = mDefaultRequestDelay;
    public  int               mRequestFailsAllowed = 3;
    private EventJson mLastEvent       = null;

    public void setListener( EventListener l )              { mListener = l; }

    /**
     * Sets the default and the current delay together, so the new value applies to the very next
     * poll.
     */
    public void setDefaultRequestDelay( int inRequestDelay ){ mCurrentRequestDelay = mDefaultRequestDelay = inRequestDelay; }
    public int getCurrentRequestDelay(){ return mCurrentRequestDelay; }

    public void setRequestFailsAllowed( int failsAllowed )  { mRequestFailsAllowed = failsAllowed; }

    public EventJson getLastEvent()
    {
        return mLastEvent;
    }

    @Override
    public void onRequestStarted( OAuthServerRequest<EventJson> inTheOriginalRequest ) {}

    @Override
    public void onResult( OAuthServerRequest<EventJson> serverRequest, EventJson result ){
        // Polls are sorted before the event is stored or forwarded, so both getLastEvent and the
        // listener see them in sorted order.
        result.sortPolls();
        mCurrentGETFails   = 0;
        mCurrentOAuthFails = 0;
        mCurrentRequestDelay = mDefaultRequestDelay;
        mLastEvent = result;
        if ( mListener != null ){ mListener.doServerUpdate( result ); }
    }

    @Override
    public void onError( OAuthServerRequest<EventJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e ){
        // With no connectivity, the problem is reported before any status checks. The later report
        // at the first failure requires internet, so one failure never reports twice.
        if(!Utils.hasInternet())
        {
            if ( mListener != null ){ mListener.activateConnectionProblem(); }
        }

        Log.debug( getClass(), "onError, mCurrentFails=" + mCurrentGETFails );
        // The check uses an exact class match, so subclasses of CustomHttpResponseException fall
        // through to the generic failure path.
        if (    e.getClass() == CustomHttpResponseException.class )
        {
            int statusCode = ((CustomHttpResponseException) e).getStatusCode();
            if ( statusCode == 429 ) // Too many requests!
            {
                if ( mListener  != null ){ mListener.activateOfflineRater( true ); }
                // Leaving here keeps a 429 out of mCurrentGETFails, so rate limiting never
                // lengthens the delay.
                return; // Skip the normal error flow!
            }
            else if ( statusCode ==401 ) // OAuth is invalid, try to refetch tokens after X failed calls
            {
                // A 401 counts toward both counters. With 3 allowed, the third 401 without an
                // intervening success calls reauthenticateToDrarivex, and each further 401 calls
                // it again.
                mCurrentOAuthFails += 1;
                if ( mCurrentOAuthFails >= mRequestFailsAllowed )
                {
                    OAuthController.getInstance().reauthenticateToDrarivex();
                }
            }
        }
        mCurrentGETFails += 1;
        if ( mCurrentGETFails == 1 && Utils.hasInternet() ){ if ( mListener != null ){ mListener.activateConnectionProblem(); } }
        // With 3 allowed and a delay of 3, failures 1 and 2 leave the delay at 3, the third makes
        // it 6, the fourth and fifth leave it at 6, the sixth makes 12 and the seventh 24. From
        // twice the allowance on, every failure doubles the delay until a success resets it.
        if (    mCurrentGETFails == mRequestFailsAllowed )
        {
            mCurrentRequestDelay *= 2;
            Log.debug( getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay );
        }
        else if ( mCurrentGETFails >= mRequestFailsAllowed*2  )
        {
            mCurrentRequestDelay *= 2;
            Log.debug( getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay );
        }
    }

    @Override
    public void onCancelled( OAuthServerRequest<EventJson> inTheOriginalRequest ) { }
    @Override
    public void onRequestFinished( OAuthServerRequest<EventJson> inTheOriginalRequest, EventJson outResult, boolean converted ) { }
}
