package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameCardsConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses Game Cards configuration
 */
public class GameCardsConfigParser extends JsonParser<GameCardsConfigJson>
{
	public GameCardsConfigParser(Class<GameCardsConfigJson> instance_type)
	{
		super(instance_type);
	}

    /**
     * Parsing starts from the object returned by getDefaultConfig() on the GameCardsConfig
     * singleton, not from an empty object.
     */
    @Override
    protected GameCardsConfigJson createInitialResult() throws Exception
    {
        // start with the default settings
        GameCardsConfig game_config = GameCardsConfig.getInstance();
        return game_config.getDefaultConfig();
    }

	/**
	 * Select the "config" object as the one to parse
	 */
	@Override
	protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException
	{
		// getJSONObject throws JSONException when "config" is missing or is not an object, so
		// parsing fails.
		return topLevelObject.getJSONObject("config");
	}
}
