/*
 * Sends a POST to a URL, signed with the given OAuth consumer, and parses the reply into a
 * GcmRegisterJson. sendGcmRegistration builds an OAuthServerRequest with cache mode FORCE_DONT_USE
 * and a JsonParser for GcmRegisterJson, attaches an empty post-data list and runs it on an
 * OAuthServerRequestTask. The one listener object receives both the task callbacks and the request
 * callbacks.
 */
package com.drarivex.core.engine.requests;

import com.drarivex.core.engine.types.GcmRegisterJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

public class SendGcmRegistration  {

    /**
     * Joins the task and request listener interfaces, so callers pass one handler that serves both
     * roles.
     */
    public interface SendGcmRegistrationPostHandler
            extends OAuthServerRequestTask.OAuthServerRequestTaskListener<GcmRegisterJson>
    ,OAuthServerRequest.OAuthServerRequestListener<GcmRegisterJson> {
    }

    public static void sendGcmRegistration(String url, CommonsHttpOAuthConsumer oauthConsumer,
                                           final SendGcmRegistrationPostHandler listener) {

        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        final OAuthServerRequestTask<GcmRegisterJson> serverRequestTask =
                new OAuthServerRequestTask<GcmRegisterJson>(listener);

        OAuthServerRequest<GcmRegisterJson> serverRequest = new OAuthServerRequest<GcmRegisterJson>(url,
                Http.CacheMode.FORCE_DONT_USE, oauthConsumer, new JsonParser<GcmRegisterJson>(GcmRegisterJson.class),
                listener);

        serverRequest.setPostData(postData);
        serverRequestTask.execute(serverRequest);
    }

	
}
