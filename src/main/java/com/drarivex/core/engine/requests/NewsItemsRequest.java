/*
 * Fetches a list of news items from a URL. handleData passes the response stream and encoding to
 * the parser in array mode, then logs the parsed array and returns it.
 */
package com.drarivex.core.engine.requests;

import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;
import java.util.Arrays;

public class NewsItemsRequest extends ServerRequest<NewsItem[]> {

    public NewsItemsRequest(String url, Http.CacheMode cachemode, Parser<NewsItem[]> parser, ServerRequestListener<NewsItem[]> listener) {
        super(url, cachemode, parser, listener);
    }

    @Override
    protected NewsItem[] handleData(InputStream inputStream, String encoding) throws Exception {
        Log.debug(getClass(), "handleData()");
        // The true flag asks the parser for a JSON array, matching the NewsItem[] result type.
        NewsItem[] result = mParser.parse(inputStream, encoding, true);
        Log.debug(getClass(), "result: " + Arrays.toString(result));
        return result;
    }
	
}
