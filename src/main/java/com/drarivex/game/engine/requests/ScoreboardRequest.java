/*
 * Sends one OAuth-signed fetch for scoreboard data. requestScoreboard pairs an OAuthServerRequest,
 * with cache mode FORCE_DONT_USE and a JsonParser for ScoreboardJson, with a new
 * OAuthServerRequestTask. The caller's handler receives both task and request callbacks.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.ScoreboardJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class ScoreboardRequest
{
    /**
     * Each call starts an independent task. The URL is used as given, so it must already be a
     * complete endpoint.
     */
    public void requestScoreboard(final String inScoreboardUrl, final CommonsHttpOAuthConsumer consumer, ScoreboardRequestHandler listener)
    {
        final OAuthServerRequestTask<ScoreboardJson> get = new OAuthServerRequestTask<ScoreboardJson>(listener);

        final OAuthServerRequest<ScoreboardJson> request = new OAuthServerRequest<ScoreboardJson>(inScoreboardUrl,
                                                                                  Http.CacheMode.FORCE_DONT_USE,
                                                                                  consumer,
                                                                                  new JsonParser<ScoreboardJson>(ScoreboardJson.class),
                                                                                  listener);

        get.execute(request);
    }

    /**
     * Combines both listener interfaces so requestScoreboard can pass one handler to the task and
     * to the request.
     */
    public interface ScoreboardRequestHandler
            extends OAuthServerRequest.OAuthServerRequestListener<ScoreboardJson>,
                    OAuthServerRequestTask.OAuthServerRequestTaskListener<ScoreboardJson>
    { }
}
