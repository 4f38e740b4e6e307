/*
 * Parses an array of GameAvatarJson objects. It overrides getParsableArray so that the top-level
 * JSON array itself is the array to parse, passed through unchanged.
 */
package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class GameAvatarsParser extends JsonParser<GameAvatarJson[]>
{
	public GameAvatarsParser(Class<GameAvatarJson[]> instance_type)
	{
		super(instance_type);
	}

	@Override
	public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException
	{
		return topLevelObject;
	}	
}
