/*
 * Category-list parser built on the shared JsonParser with results typed as CategoryJson[];
 * getParsableArray hands back the top-level array it receives, unchanged.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.core.engine.types.CategoryJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoriesParser extends JsonParser<CategoryJson[]>
{
    public CategoriesParser(Class<CategoryJson[]> cls)
    {
        super(cls);
    } // CategoriesParser()

    protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException
    {
        return topLevelArray;
    } // getParsableArray()
}
