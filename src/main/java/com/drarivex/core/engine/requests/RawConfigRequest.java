/*
 * Loads the app's remote configuration in one request and hands the same response body to four
 * config singletons. doLoadRawConfig reads the config URL from string resources and runs a
 * RawConfigServerRequest through a ServerRequestTask, with this object as both task listener and
 * request listener. RawConfigParser buffers the body into a byte array, gives Config, GameConfig,
 * GameCardsConfig and SharedConfig a separate stream over those bytes in that order, then parses
 * the same bytes into a JSONObject as the request's result. All listener callbacks here are empty,
 * so the load takes effect through the singletons' doHandleResult calls.
 */
package com.drarivex.core.engine.requests;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RawConfigRequest implements
        ServerRequest.ServerRequestListener<JSONObject>,
        ServerRequestTask.ServerRequestTaskListener<JSONObject> {

    public void doLoadRawConfig() {
        final String url = AppContextProvider.getContext().getResources().getString(R.string.config_url);
        final ServerRequestTask<JSONObject> serverRequestTask = new ServerRequestTask<JSONObject>(this);
        // The cache mode FORCE_DONT_USE is set for this request, and this object is passed again
        // as the request listener.
        serverRequestTask.executeInParallel(new RawConfigServerRequest(url,
                Http.CacheMode.FORCE_DONT_USE, new RawConfigParser(), this));
    }

    /**
     * This callback and the four after it are empty; the loaded settings reach the app through the
     * parser's calls into the config singletons.
     */
    @Override
    public void onRequestStarted(ServerRequest<JSONObject> request) {}

    @Override
    public void onResult(ServerRequest<JSONObject> request, JSONObject result) {}

    @Override
    public void onError(ServerRequest<JSONObject> request, ServerRequest.ServerRequestListener.ErrorType type, Exception error) {}

    @Override
    public void onCancelled(ServerRequest<JSONObject> request) {}

    @Override
    public void onRequestFinished(ServerRequest<JSONObject> request, JSONObject result, boolean success) {}

    // --- RawConfigParser ---

    public class RawConfigParser implements Parser<JSONObject> {
        @Override
        public JSONObject parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
            // Stays null when the body cannot be read or is not a JSON object, and that null
            // becomes the request's result.
            JSONObject responseJSON = null;

            // Buffer the body so every config can read its own copy
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // IOUtils.copy drains the stream to its end, so inputStream is exhausted
                // afterwards and every later read has to go through bytes.
                IOUtils.copy(inputStream, baos);
                byte[] bytes = baos.toByteArray();

                // The four configs each get the same encoding and json_array flag the parser
                // received; if one of them throws, the configs after it and the JSON parse below
                // are skipped.
                Config.getInstance().doHandleResult(
                        new ByteArrayInputStream(bytes), encoding, json_array);
                GameConfig.getInstance().doHandleResult(
                        new ByteArrayInputStream(bytes), encoding, json_array);
                GameCardsConfig.getInstance().doHandleResult(
                        new ByteArrayInputStream(bytes), encoding, json_array);
                SharedConfig.getInstance().doHandleResult(
                        new ByteArrayInputStream(bytes), encoding, json_array);

                // Decodes the buffered bytes with the given encoding into the String that the
                // JSONObject constructor needs.
                String response = Utils.drainInputStream(new ByteArrayInputStream(bytes), encoding);
                try {
                    responseJSON = new JSONObject(response);
                } catch (JSONException e) {
                    // A body that is not a JSON object is only logged, leaving responseJSON null
                    // even though the four configs have already read the bytes.
                    Log.error(getClass(), e.toString());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseJSON;
        }

    }

    // ServerRequest

    public class RawConfigServerRequest extends ServerRequest<JSONObject> {
        /**
         * Adds no behaviour to ServerRequest; the constructor only narrows the parser type to
         * RawConfigParser.
         */
        RawConfigServerRequest(String url, Http.CacheMode cachemode, RawConfigParser parser, ServerRequestListener<JSONObject> listener) {
            super(url, cachemode, parser, listener);

        }
    }
}
