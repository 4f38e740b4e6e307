/*
 * Parses a server response into GameConfigJson. It reads only the nested "config" object and
 * starts from the default config held by the GameConfig singleton, so fields missing from the
 * response can keep their default values.
 */
package com.drarivex.game.engine.parsers;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GameConfigParser extends JsonParser<GameConfigJson>
{
    public GameConfigParser(Class<GameConfigJson> json2parse)
    {
        super(json2parse);
    }

    @Override
    protected GameConfigJson createInitialResult() throws Exception
    {
        GameConfig config = GameConfig.getInstance();
        return config.getDefaultConfig();
    }

    @Override
    protected JSONObject getParsableObject(final JSONObject topLevelObject) throws JSONException
    {
        // org.json throws JSONException here if the top-level object has no "config" key or its
        // value is not an object, so parsing fails rather than yielding an empty config.
        return topLevelObject.getJSONObject("config");
    }

}
