/*
 * Reads the shared config from the nested "config" object of the feed, and takes its initial
 * result from SharedConfig's default config instead of an empty SharedConfigJson.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the shared settings from the "config" object of the config feed.
 */
public class SharedConfigParser extends JsonParser<SharedConfigJson>
{
	public SharedConfigParser(Class<SharedConfigJson> cls)
	{
		super(cls);
	}

	@Override
	protected SharedConfigJson createInitialResult() throws Exception
	{
		return SharedConfig.getInstance().getDefaultConfig();
	}

	@Override
	protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException
	{
		// getJSONObject throws JSONException when "config" is absent or is not an object.
		return topLevelObject.getJSONObject("config");
	}
}
