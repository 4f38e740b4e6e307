/*
 * Models a JSON feed whose data array holds items, each with a map of named image variants, and
 * collects the standard-resolution image URLs from that feed.
 */
package com.drarivex.core.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstagramJson {

    @JsonParser.JsonParsableAttribute
    public FeedItem[]	data;

    /**
     * Returns an empty list, never null, when data is null or empty; items without a standard
     * image are skipped, so three items where one lacks it give two URLs.
     */
    public List<String> getAllStandardImages()  {
        List<String> images = new ArrayList<String>();
        String url;
        if (this.data != null && this.data.length > 0) {
            for (FeedItem feedItem : this.data){
               url = feedItem.getStandardImage();
                if (url != null) {images.add(url);}
            }
        }
        return images;
    }

    public static class FeedItem {
        /**
         * Key strings for the images map.
         */
        public static final String STANDARD_RESOLUTION = "standard_resolution";
        public static final String LOW_RESOLUTION = "low_resolution";
        public static final String THUMBNAIL = "thumbnail";
        /**
         * hashMapValueType tells JsonParser to build Image objects for the map's values.
         */
        @JsonParser.JsonParsableAttribute(hashMapValueType=Image.class)
        public HashMap<String, Image> images;

        public String getStandardImage() {
            String url = null;
            // Stays null when the map is absent or has no standard_resolution entry.
            if (images != null && images.containsKey("standard_resolution")) {
                url = images.get("standard_resolution").url;
            }
            return url;
        }
    }
    public static class Image {
        @JsonParser.JsonParsableAttribute
        public String	url;

        @JsonParser.JsonParsableAttribute
        public int width;

        @JsonParser.JsonParsableAttribute
        public int height;
    }

}
