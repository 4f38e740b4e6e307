/*
 * Parses an array of GameRecentChallengesJson objects. It overrides getParsableArray so that the
 * top-level JSON array of the response is used unchanged as the array to parse.
 */
package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class GameRecentChallengesParser  extends JsonParser<GameRecentChallengesJson[]>
{
	public GameRecentChallengesParser(Class<GameRecentChallengesJson[]> instance_type)
	{
		super(instance_type);
	}

	@Override
	public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException
	{
		return topLevelObject;
	}	
}
