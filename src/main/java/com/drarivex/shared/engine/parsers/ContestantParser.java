package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.ContestantJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the contestant feed, a top-level JSON array of contestants.
 */
public class ContestantParser extends JsonParser<ContestantJson[]>
{
	public ContestantParser(Class<ContestantJson[]> cls)
	{
		super(cls);
	}

	@Override
	protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException
	{
		return topLevelArray;
	}
}
