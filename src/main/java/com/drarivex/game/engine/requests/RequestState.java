/*
 * Fetches the current event state once per getState call and reports it to a RequestStateListener.
 * Each call builds a fresh task and request, but all of them share the single handler created with
 * this object. A success becomes doStateUpdate, while both errors and cancellation become
 * doStateError.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class RequestState
{
    /**
     * Shared by every getState call, so concurrent calls report to the same listener and cannot be
     * told apart.
     */
    private final RequestStateHandler mStateHandler = new RequestStateHandler();
    public RequestState(RequestStateListener listener)
    {
        mStateHandler.setListener(listener);
    }

    public void getState( final CommonsHttpOAuthConsumer consumer, final String url )
    {
        final OAuthServerRequestTask<EventJson> get = new OAuthServerRequestTask<EventJson>(mStateHandler);
        // The body is parsed straight into EventJson. Unlike EventHandler, polls are not sorted
        // here.
        final OAuthServerRequest<EventJson> eventRequest = new OAuthServerRequest<EventJson>(url,
                                                                                       Http.CacheMode.FORCE_DONT_USE,
                                                                                       consumer,
                                                                                       new JsonParser<EventJson>(EventJson.class),
                                                                                       mStateHandler);

        get.execute(eventRequest);
    }

    public interface RequestStateListener
    {
        public void doStateUpdate(EventJson event);
        public void doStateError();
    }

    /**
     * An inner class, so each handler belongs to its enclosing RequestState. It implements both
     * listener interfaces because the task and the request each need one.
     */
    public class RequestStateHandler implements OAuthServerRequest.OAuthServerRequestListener<EventJson>,
                                                OAuthServerRequestTask.OAuthServerRequestTaskListener<EventJson>
    {
        RequestStateListener mListener = null;

        public void setListener(RequestStateListener l)
        {
            this.mListener = l;
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<EventJson> inTheOriginalRequest) { }

        @Override
        public void onResult(OAuthServerRequest<EventJson> serverRequest, EventJson result){
            if ( mListener != null ){ mListener.doStateUpdate( result ); }
        }

        @Override
        public void onError(OAuthServerRequest<EventJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e){
            if ( mListener != null ){
                mListener.doStateError();
            }
        }

        /**
         * Cancellation is reported the same way as an error, so the listener sees no difference
         * between them.
         */
        @Override
        public void onCancelled(OAuthServerRequest<EventJson> inTheOriginalRequest){
            if ( mListener != null ){
                mListener.doStateError();
            }
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<EventJson> inTheOriginalRequest, EventJson outResult, boolean converted){}

    }


}
