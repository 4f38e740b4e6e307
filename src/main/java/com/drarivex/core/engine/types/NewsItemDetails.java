/*
 * Extends the news item base with detail fields parsed from JSON: description, HTML body, gallery
 * photos, video renditions, a direct video URL and an advert-blocking flag. renditionForQuality
 * picks the first rendition whose label matches a VideoQuality. The nested gallery and video types
 * are Serializable, so they can be serialized along with the details.
 */
package com.drarivex.core.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.io.Serializable;

public class NewsItemDetails extends NewsItemBase implements Serializable  {

    private static final long serialVersionUID = 1L;

    @JsonParser.JsonParsableAttribute(name = "description", required = false)
    public String description;

    /**
     * The JSON key "body" fills body_html, and "photos" fills gallery_images.
     */
    @JsonParser.JsonParsableAttribute(name = "body", required = false)
    public String body_html;

    @JsonParser.JsonParsableAttribute(name = "photos", required = false)
    public GalleryImage[] gallery_images;

    @JsonParser.JsonParsableAttribute(required = false)
    public NewsVideo[] renditions;

    @JsonParser.JsonParsableAttribute(required = false)
    public String video_url;

    @JsonParser.JsonParsableAttribute(required = false)
    public boolean block_adverts;

    public enum VideoQuality {
        LOW, HIGH, HLS, YOUTUBE
    };

    /**
     * Scans renditions in order and returns the first one whose label matches the requested
     * quality, ignoring case, so HLS matches "hls" or "HLS"; returns null when none match.
     * renditions must be set before this is called, because the loop reads it directly.
     */
    public NewsVideo renditionForQuality(VideoQuality quality) {

        for (NewsVideo video : renditions) {
            if ((quality == VideoQuality.LOW && video.rendition.equalsIgnoreCase("low")) ||
                    (quality == VideoQuality.HIGH && video.rendition.equalsIgnoreCase("high")) ||
                    (quality == VideoQuality.HLS && video.rendition.equalsIgnoreCase("hls")) ||
                    (quality == VideoQuality.YOUTUBE && video.rendition.equalsIgnoreCase("youtube"))) {
                return video;
            }
        }
        return null;

    }

    public static class GalleryImage implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParser.JsonParsableAttribute(name = "description", required = true)
        public String desc;

        @JsonParser.JsonParsableAttribute(name = "image", required = true)
        public String param_image;
    }

    public static class NewsVideo implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParser.JsonParsableAttribute(name = "rendition", required = true)
        public String rendition;

        @JsonParser.JsonParsableAttribute(name = "url", required = true)
        public String url;

        public NewsVideo () {}
        /**
         * Lets code build a rendition from a label and URL without going through the parser.
         */
        public NewsVideo (String prendition, String purl) {
            rendition = prendition;
            url = purl;
        }
    }

}
