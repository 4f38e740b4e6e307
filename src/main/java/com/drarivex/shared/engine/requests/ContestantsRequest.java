/*
 * Fetches contestant data through the ServerRequest machinery and turns the response stream into a
 * ContestantJson array. handleData is the only step it overrides; it logs before and after the
 * parse.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.io.InputStream;

public class ContestantsRequest extends ServerRequest<ContestantJson[]>
{
	public ContestantsRequest(String url, Http.CacheMode cacheMode, ContestantParser parser,
		ServerRequest.ServerRequestListener<ContestantJson[]> listener)
	{
		super(url, cacheMode, parser, listener);
	}

	@Override
	protected ContestantJson[] handleData(InputStream inputStream, String encodingType) throws Exception
	{
		Log.debug(getClass(), "handleData()");
		// Calls the parser with true as the third argument, whereas OAuthServerRequest.handleData
		// passes false. Any parse exception propagates to the caller.
		ContestantJson[] contestants = mParser.parse(inputStream, encodingType, true);
		Log.debug(getClass(), "result: " + contestants);
		return contestants;
	}
}
