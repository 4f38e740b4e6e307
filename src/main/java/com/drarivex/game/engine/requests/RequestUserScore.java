/*
 * Fetches one user's score with OAuth signing and reports it to a RequestUserScoreListener.
 * getUserScore builds the URL from the shared config's score URL, then runs a fresh request and
 * task that both report to the single handler owned by this object. Success calls
 * doUserScoreUpdate, while errors and cancellation both call doUserScoreError.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.UserScoreJson;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.SharedConfigJson;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class RequestUserScore
{
    /**
     * Created once and reused, so every getUserScore call on this object reports to the same
     * listener.
     */
    private final RequestUserScoreHandler mRegisterHandler = new RequestUserScoreHandler();
    public RequestUserScore(RequestUserScoreListener listener)
    {
        mRegisterHandler.setListener(listener);
    }

    public void getUserScore(final String userId, final CommonsHttpOAuthConsumer consumer )
    {
        final SharedConfigJson sharedConfigJson = SharedConfig.getInstance().getSharedConfigJson();

        // With a score URL S and userId "42", the request goes to S + "/42/". The shared config
        // must be loaded before this is called.
        final String url = (sharedConfigJson.getServerScoreUrl()) + "/" + userId + "/";

        final OAuthServerRequestTask<UserScoreJson> get = new OAuthServerRequestTask<UserScoreJson>(mRegisterHandler);
        // Uses cache mode FORCE_DONT_USE and parses the body into UserScoreJson.
        final OAuthServerRequest<UserScoreJson> eventRequest = new OAuthServerRequest<UserScoreJson>(url,
                                                                                            Http.CacheMode.FORCE_DONT_USE,
                                                                                            consumer,
                                                                                            new JsonParser<UserScoreJson>(UserScoreJson.class),
                                                                                            mRegisterHandler);

        get.execute(eventRequest);
    }

    /**
     * Forwards request outcomes to the listener set through setListener. While none is set,
     * outcomes are dropped without error.
     */
    public class RequestUserScoreHandler
            implements OAuthServerRequest.OAuthServerRequestListener<UserScoreJson>,
                      OAuthServerRequestTask.OAuthServerRequestTaskListener<UserScoreJson>
    {
        RequestUserScoreListener mListener = null;

        public void setListener( RequestUserScoreListener l ){
            this.mListener = l;
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<UserScoreJson> inTheOriginalRequest) { }

        @Override
        public void onResult(OAuthServerRequest<UserScoreJson> serverRequest, UserScoreJson result){
            if ( mListener != null ){ mListener.doUserScoreUpdate( result ); }
        }

        @Override
        public void onError(OAuthServerRequest<UserScoreJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e){
            if ( mListener != null ){
                mListener.doUserScoreError();
            }
        }

        /**
         * Treated as an error, so a cancelled fetch still gives the listener a single outcome.
         */
        @Override
        public void onCancelled(OAuthServerRequest<UserScoreJson> inTheOriginalRequest){
            if ( mListener != null ){
                mListener.doUserScoreError();
            }
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<UserScoreJson> inTheOriginalRequest, UserScoreJson outResult, boolean converted){}

    }


}
