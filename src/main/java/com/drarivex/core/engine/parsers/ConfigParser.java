/*
 * Parser for the configuration JSON. createInitialResult starts from the Config singleton's
 * default config rather than a new object, and getParsableObject narrows the document to its
 * nested "config" object; org.json's getJSONObject throws JSONException when that key is missing.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser  extends JsonParser<ConfigJson>
{
    public ConfigParser(Class<ConfigJson> cls)
    {
        super(cls);
    } // ConfigParser()

    protected ConfigJson createInitialResult() throws Exception
    {
        Config config  = Config.getInstance();
        return config.getDefaultConfig();
    } // createInitialResult()

    protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException
    {
        return topLevelObject.getJSONObject("config");
    } // getParsableObject()
}
