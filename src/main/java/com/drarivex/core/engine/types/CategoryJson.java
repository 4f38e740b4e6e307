/*
 * A category parsed from server JSON; its title comes from the required "name" key.
 */
package com.drarivex.core.engine.types;

import com.drarivex.core.engine.Config;
import com.drarivex.shared.engine.parsers.JsonParser;

public class CategoryJson implements Category {
    @JsonParser.JsonParsableAttribute(name = "name", required = true)
    public String title;

    @JsonParser.JsonParsableAttribute
    public int id;

    @JsonParser.JsonParsableAttribute
    public String tag;

    @JsonParser.JsonParsableAttribute
    public String image;

    @JsonParser.JsonParsableAttribute
    public int sort_order;

    public String getTitle() {
        return title;
    }

    public boolean isLocal() {
        return false;
    }

    public String getDataFeedUrl() {
        final Config config = Config.getInstance();
        // Joins the config's CMS domain, list path and this tag, leaving %d for the caller to fill
        // with a limit; tag "news" gives a URL ending in ?limit=%d&tags=news. Config must already
        // be loaded.
        return (config.getConfigJson().cmsDomain + config.getConfigJson().cmsListPath + "?limit=%d&tags=" + tag);
    }
	
	public int getLocalThumbnailResId() {
        return 0;
    }
	
	public String getThumbnailUrl() {
		return image;
	}
}
