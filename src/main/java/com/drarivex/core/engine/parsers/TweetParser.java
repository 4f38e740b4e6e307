/*
 * Tweet parser producing TweetJson[]; getParsableArray takes a top-level object and returns its
 * "itemCollection" array, and org.json's getJSONArray throws JSONException when that key is
 * missing or is not an array.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.types.TweetJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetParser extends JsonParser<TweetJson[]>
{
    public TweetParser(Class<TweetJson[]> cls)
    {
        super(cls);
    } // TweetParser()

    public JSONArray getParsableArray(JSONObject topLevelObject) throws JSONException
    {
        return topLevelObject.getJSONArray("itemCollection");
    } // getParsableArray()
}
