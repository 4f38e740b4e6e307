/*
 * Sends one OAuth-signed fetch for history data. requestHistory pairs an OAuthServerRequest, with
 * cache mode FORCE_DONT_USE and a JsonParser for HistoryJson, with a new OAuthServerRequestTask.
 * The given listener handles both the task and request callbacks.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.HistoryJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class HistoryRequest
{
    /**
     * Each call starts a separate task. The URL is passed through unchanged, so the caller must
     * supply the full endpoint.
     */
    public void requestHistory(final String inScoreboardUrl, final CommonsHttpOAuthConsumer consumer, HistoryRequestHandler listener)
    {
        final OAuthServerRequestTask<HistoryJson> get = new OAuthServerRequestTask<HistoryJson>(listener);

        final OAuthServerRequest<HistoryJson> request = new OAuthServerRequest<HistoryJson>(inScoreboardUrl,
                                                                                  Http.CacheMode.FORCE_DONT_USE,
                                                                                  consumer,
                                                                                  new JsonParser<HistoryJson>(HistoryJson.class),
                                                                                  listener);

        get.execute(request);
    }

    /**
     * Merges both listener interfaces so one handler object can be passed to the task and to the
     * request.
     */
    public interface HistoryRequestHandler
            extends OAuthServerRequest.OAuthServerRequestListener<HistoryJson>,
                    OAuthServerRequestTask.OAuthServerRequestTaskListener<HistoryJson>
    { }
}
