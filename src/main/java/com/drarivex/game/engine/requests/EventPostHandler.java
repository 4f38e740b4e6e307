/*
 * Receives results of vote and value posts and keeps a retry list of posts that failed. Each
 * request must be an EventPostRequest, because both callbacks cast to it to reach its pending
 * object. A failure bumps the object's attempt count and queues it once, and exceeding the
 * allowance drops it. A later success removes it, and firstFailedPost lets callers pick the next
 * post to resend.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.Vector;

public class EventPostHandler implements OAuthServerRequest.OAuthServerRequestListener<VoteResponseJson>,
                                         OAuthServerRequestTask.OAuthServerRequestTaskListener<VoteResponseJson>
{
    private       EventPostListener where     = null;
    public  int               mRequestFailsAllowed = 3;

    /**
     * Every access locks on the vector itself, so checks and updates run as one step across
     * threads. Membership uses identity, since EventPostPendingObject does not override equals.
     */
    private final Vector<EventPostPendingObject> mFailedPOSTS = new Vector<EventPostPendingObject>();

    public void setListener( EventPostListener l )          { where = l; }
    public void setRequestFailsAllowed( int failsAllowed )  { this.mRequestFailsAllowed = failsAllowed; }

    public EventPostPendingObject firstFailedPost()
    {
        EventPostPendingObject result = null;
        synchronized ( mFailedPOSTS )
        {
            // Returns null when nothing is pending. The object stays queued until a result or
            // further failures remove it.
            if ( mFailedPOSTS.size() > 0 ){ result = mFailedPOSTS.firstElement(); }
        }
        return result;
    }

    @Override
    public void onRequestStarted( OAuthServerRequest<VoteResponseJson> inTheOriginalRequest ) {}

    @Override
    public void onResult( OAuthServerRequest<VoteResponseJson> serverRequest, VoteResponseJson result ){
        EventPostPendingObject pendingObject = ((EventPostRequest) serverRequest).getPostPendingObject();
        // An object with no failed attempts was never queued, so there is nothing to remove.
        if ( pendingObject.getAttempts() > 0 ){
            synchronized( mFailedPOSTS ){ mFailedPOSTS.remove( pendingObject ); }
        }
        if ( where != null ){ where.doServerUpdate( result ); }
    }

    @Override
    public void onError( OAuthServerRequest<VoteResponseJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e ){
        EventPostPendingObject pendingObject = ((EventPostRequest) serverRequest).getPostPendingObject();
        pendingObject.incrementFailedAttempts();
        synchronized( mFailedPOSTS ){
            // With 3 allowed, attempts 1 to 3 keep the object queued. The fourth failure removes
            // it for good, and contains prevents a retried post from being queued twice.
            if ( pendingObject.getAttempts() > mRequestFailsAllowed ){
                mFailedPOSTS.remove( pendingObject );
            }else if ( !mFailedPOSTS.contains( pendingObject ) ){
                mFailedPOSTS.add( pendingObject );
            }
        }
    }

    @Override
    public void onCancelled( OAuthServerRequest<VoteResponseJson> inTheOriginalRequest ){}
    @Override
    public void onRequestFinished( OAuthServerRequest<VoteResponseJson> inTheOriginalRequest, VoteResponseJson outResult, boolean converted ){}

}
