package com.drarivex.shared.engine.parsers;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the tweet proxy's answer, a top-level JSON array with one raw tweet per element.
 * (core.engine.parsers.TweetParser reads an "itemCollection" array inside an object instead.)
 */
public class TwitProxyParser<T> extends JsonParser<T>
{
	public TwitProxyParser(Class<T> cls)
	{
		super(cls);
	}

	@Override
	protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException
	{
		return topLevelArray;
	}
}
