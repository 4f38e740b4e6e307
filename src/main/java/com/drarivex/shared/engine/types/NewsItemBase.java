/*
 * Serializable data holder for one news entry read from JSON. Several fields are tagged with a
 * JSON key name that differs from the field name, such as headline for title. The int type holds
 * one of the TYPE_ constants, and each constant has a matching TITLE_ heading string.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class NewsItemBase implements Serializable
{
    /**
     * The nested holder must implement Serializable too, because the outer class keeps it in a
     * field. Java serialization of a non-null data field would otherwise fail with
     * NotSerializableException.
     */
    public static class DetailsData implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute(required=false, name="youtube_360")
        public boolean youtube_360;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Values 1, 2 and 3 pair with TITLE_ARTICLE, TITLE_GALLERY and TITLE_VIDEO. Nothing here maps
     * one to the other, so keep the two sets in step by hand.
     */
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_GALLERY = 2;
    public static final int TYPE_VIDEO   = 3;

    public static final String TITLE_ARTICLE = "ARTICLES";
    public static final String TITLE_GALLERY = "PHOTOS";
    public static final String TITLE_VIDEO   = "VIDEOS";

    @JsonParsableAttribute(required=true)
    public long id;

    @JsonParsableAttribute(required=true, name = "headline")
    public String title;

    @JsonParsableAttribute(required=true)
    public String description;

    @JsonParsableAttribute(required=true, name = "url")
    public String detail_url;

    @JsonParsableAttribute(required=false, name = "share_url")
    public String web_url;      // optional- could be zero or null.

    @JsonParsableAttribute(required=false, name = "thumbnail")
    public String param_image;  // optional- could be zero length or null.

    @JsonParsableAttribute(required = false, name="tags")
    public String tags;

    @JsonParsableAttribute(required=false, name="data")
    public DetailsData data;

    @JsonParsableAttribute(required = false)
    public String category;

    @JsonParsableAttribute(required = true, name="publication_date")
    public Date pubdateUtc;

    /**
     * Our app defined type as one of TYPE_ARTICLE, TYPE_GALLERY or TYPE_VIDEO.
     */
    @JsonParsableAttribute(required=true, name="content_type")
    public int type;
}
