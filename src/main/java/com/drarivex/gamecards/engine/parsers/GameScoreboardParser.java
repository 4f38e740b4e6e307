/*
 * Parses a single GameScoreboardJson. It overrides getParsableArray so that a top-level JSON array
 * is handed on unchanged as the array to parse.
 */
package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class GameScoreboardParser extends JsonParser<GameScoreboardJson>
{
	public GameScoreboardParser(Class<GameScoreboardJson> instance_type)
	{
		super(instance_type);
	}

    @Override
    public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException
    {
        return topLevelObject;
    }

}
