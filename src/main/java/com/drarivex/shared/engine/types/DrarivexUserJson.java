package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * The server's answer when a social account is linked to or unlinked from the app's user.
 */
public class DrarivexUserJson {

    public static class User {
        @JsonParsableAttribute
        public String id;

        @JsonParsableAttribute
        public String name;

        @JsonParsableAttribute
        public String profile_image_url;
    }

    @JsonParsableAttribute
    public User user;
}
