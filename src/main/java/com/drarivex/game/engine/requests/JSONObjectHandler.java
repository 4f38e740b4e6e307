/*
 * Adapts raw JSON request callbacks to ResponseListener. Results and errors are each tagged with
 * the originating request's UUID, so one listener can match replies to many concurrent requests.
 * Every failure becomes a single integer status code, and the latest successful response is also
 * kept for polling.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.shared.engine.requests.CustomHttpResponseException;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import org.json.JSONObject;

public class JSONObjectHandler implements OAuthServerRequestTask.OAuthServerRequestTaskListener<JSONObject>,
                                          OAuthServerRequest.OAuthServerRequestListener<JSONObject>
{
    private ResponseListener mListener       = null;
    private JSONObject        mLastResponse = null;

    public void setListener( ResponseListener l )
    {
        mListener = l;
    }

    public JSONObject getLastResponse()
    {
        return mLastResponse;
    }

    @Override
    public void onRequestStarted( OAuthServerRequest<JSONObject> inTheOriginalRequest ) { }

    @Override
    public void onResult( OAuthServerRequest<JSONObject> serverRequest, JSONObject result ){
        // Stored even when no listener is set, so getLastResponse still works.
        mLastResponse = result;
        if ( mListener != null ){ mListener.doResponseReceived( result, serverRequest.getUUID() ); }
    }

    @Override
    public void onError( OAuthServerRequest<JSONObject> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e ){

        final int statusCode;
        // HTTP errors keep the server's status, parse failures map to 422, communication failures
        // map to 0, and any other type maps to 500. The HTTP case assumes the exception is a
        // CustomHttpResponseException.
        switch ( type ){
            case HTTP:
                statusCode = ((CustomHttpResponseException) e).getStatusCode();
                break;
            case PARSE:
                statusCode = 422;
                break;
            case COMMS:
                statusCode = 0;
                break;
            default:
                statusCode = 500;
                break;
        }
        if ( mListener != null ){
            mListener.doError( serverRequest.getUUID(), statusCode );
        }
    }

    @Override
    public void onCancelled( OAuthServerRequest<JSONObject> inTheOriginalRequest ){}
    @Override
    public void onRequestFinished( OAuthServerRequest<JSONObject> inTheOriginalRequest, JSONObject outResult, boolean converted ){}
}
