/*
 * Fetches one Instagram feed object from a URL. handleData passes the response stream and encoding
 * to the parser, then logs and returns the single parsed InstagramJson.
 */
package com.drarivex.core.engine.requests;

import com.drarivex.core.engine.types.InstagramJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class InstagramRequest extends ServerRequest<InstagramJson> {

    public InstagramRequest(String url, Http.CacheMode cachemode, Parser<InstagramJson> parser, ServerRequestListener<InstagramJson> listener) {
        super(url, cachemode, parser, listener);
    }
    @Override
    protected InstagramJson handleData(InputStream inputStream, String encoding) throws Exception {
        Log.debug(getClass(), "handleData()");
        // The false flag asks for a single JSON object rather than an array, since the result is
        // one InstagramJson.
        InstagramJson result = mParser.parse(inputStream, encoding, false);
        Log.debug(getClass(), "result: " + result);
        return result;
    }

}
