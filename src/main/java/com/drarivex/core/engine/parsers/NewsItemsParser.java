/*
 * News-item parser producing NewsItem[]; getParsableArray returns the given top-level array
 * unchanged, with no narrowing into nested keys.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsItemsParser extends JsonParser<NewsItem[]>
{
    public NewsItemsParser(Class<NewsItem[]> cls)
    {
        super(cls);
    } // NewsItemsParser()

    public JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException
    {
        return topLevelArray;
    } // getParsableArray()
}
