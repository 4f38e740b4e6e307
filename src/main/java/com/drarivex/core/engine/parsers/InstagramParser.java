/*
 * Instagram parser built on the shared JsonParser with results typed as InstagramJson;
 * getParsableArray returns the top-level array it receives, unchanged.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.core.engine.types.InstagramJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class InstagramParser extends JsonParser<InstagramJson>
{
    public InstagramParser(Class<InstagramJson> cls)
    {
        super(cls);
    } // InstagramParser()

    public JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException
    {
        return topLevelArray;
    } // getParsableArray()
}
