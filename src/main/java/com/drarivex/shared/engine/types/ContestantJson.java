/*
 * Plain data holders for one contestant record read from JSON. The outer object carries an id,
 * display fields and a status code, and nests one extra-data object, one team object and an array
 * of song objects. Every field is public and tagged with JsonParsableAttribute, so values are set
 * from outside rather than through constructors. The only logic is shouldDim, which combines the
 * enabled flag with the status code.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.util.Date;

/**
 * Holds json parsed Contestant object data.
 */
public class ContestantJson
{
    /**
     * Extra information about this contestant.
     */
    public static class ContestantData
    {
        @JsonParsableAttribute
        public String category;
        @JsonParsableAttribute
        public String instagram_display;
        @JsonParsableAttribute
        public boolean instagram_enabled;
        @JsonParsableAttribute
        public String instagram_follow;
        @JsonParsableAttribute
        public String instagram_follow_username;
        @JsonParsableAttribute
        public String tectonics_id;
        @JsonParsableAttribute
        public String twitter_display;
        @JsonParsableAttribute
        public boolean twitter_enabled;
        @JsonParsableAttribute
        public String twitter_follow;
        @JsonParsableAttribute
        public String video_tag;
        @JsonParsableAttribute
        public boolean winner;
    }

    public static class ContestantTeam
    {
        @JsonParsableAttribute
        public String category;
        @JsonParsableAttribute
        public String judge;
    }

    public static class ContestantSong
    {
        @JsonParsableAttribute
        public String album_itunes_url;
        @JsonParsableAttribute
        public String artwork;
        @JsonParsableAttribute
        public int content_type;
        @JsonParsableAttribute
        public int contestant;
        @JsonParsableAttribute
        public boolean hero;
        @JsonParsableAttribute
        public int id;
        @JsonParsableAttribute
        public String image;
        @JsonParsableAttribute
        public int order;
        @JsonParsableAttribute
        public String preview_url;
        @JsonParsableAttribute
        public Date pubdate;
        @JsonParsableAttribute
        public String song_itunes_url;
        @JsonParsableAttribute
        public boolean song_list;
        @JsonParsableAttribute
        public String title;
    }

    @JsonParsableAttribute
    public ContestantData data;
    @JsonParsableAttribute
    public String image;
    @JsonParsableAttribute
    public String name;
    @JsonParsableAttribute
    public String status;   // "O" means out.
    @JsonParsableAttribute
    public ContestantTeam team;
    @JsonParsableAttribute
    public ContestantSong[] songs;

    @JsonParsableAttribute
    public int id;
    @JsonParsableAttribute
    public int tec_app_order;
    @JsonParsableAttribute
    public int tec_enabled;

    /**
     * Returns true only when tec_enabled is 0 and status is exactly "O", compared case-sensitively
     * by contentEquals. The && short-circuits, so status is read only when tec_enabled is 0, and
     * it must then be non-null or a NullPointerException is thrown. Example: tec_enabled 0 with
     * status "O" gives true, while tec_enabled 1 with any status, or status "o", gives false.
     */
    public boolean shouldDim()
    {
        return (tec_enabled == 0) && (status.contentEquals("O"));
    }

}
