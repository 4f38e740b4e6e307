/*
 * Sends one OAuth-signed fetch for alerts. requestAlerts builds an OAuthServerRequest with cache
 * mode FORCE_DONT_USE and a JsonParser that maps the body onto AlertsJson, then runs it through a
 * new OAuthServerRequestTask. The same listener serves as both the task listener and the request
 * listener.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.AlertsJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class AlertsRequest
{
    public void requestAlerts(final String url, final CommonsHttpOAuthConsumer consumer, AlertsRequestHandler listener)
    {
        // A new task is created on every call, so each call issues its own independent request.
        final OAuthServerRequestTask<AlertsJson> get = new OAuthServerRequestTask<AlertsJson>(listener);

        final OAuthServerRequest<AlertsJson> request = new OAuthServerRequest<AlertsJson>(url,
                Http.CacheMode.FORCE_DONT_USE,
                consumer,
                new JsonParser<AlertsJson>(AlertsJson.class),
                listener);

        get.execute(request);
    }

    /**
     * Joins the two listener interfaces so that requestAlerts can pass one object to both the task
     * and the request.
     */
    public interface AlertsRequestHandler
            extends OAuthServerRequest.OAuthServerRequestListener<AlertsJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<AlertsJson>
    {
    }
}
