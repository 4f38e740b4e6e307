/*
 * Fetches a list of categories from a URL. handleData receives the response stream and its
 * encoding, passes both to the parser in array mode and logs the parsed array before returning it.
 */
package com.drarivex.core.engine.requests;

import com.drarivex.core.engine.parsers.CategoriesParser;
import com.drarivex.core.engine.types.CategoryJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;
import java.util.Arrays;

public class CategoriesRequest extends ServerRequest<CategoryJson[]> {

    public CategoriesRequest(String url, Http.CacheMode cachemode, CategoriesParser parser, ServerRequestListener<CategoryJson[]> listener) {
        super(url, cachemode, parser, listener);
    }

    @Override
    protected CategoryJson[] handleData(InputStream inputStream, String encoding) throws Exception {
        Log.debug(getClass(), "handleData()");
        // The true flag asks the parser for a JSON array, which matches the CategoryJson[] result
        // type.
        CategoryJson[] result = mParser.parse(inputStream, encoding, true);
        Log.debug(getClass(), "result: " + Arrays.toString(result));
        return result;
    }
	
}
