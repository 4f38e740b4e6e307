/*
 * Parses an array of GameCardJson objects. It overrides getParsableArray so that the top-level
 * JSON array itself is the array to parse, passed through unchanged.
 */
package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class GameCardsParser extends JsonParser<GameCardJson[]>
{
	public GameCardsParser(Class<GameCardJson[]> instance_type)
	{
		super(instance_type);
	}

	@Override
	public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException
	{
		return topLevelObject;
	}	
}
