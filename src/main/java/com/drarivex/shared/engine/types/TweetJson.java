package com.drarivex.shared.engine.types;

/**
 * One tweet from the tweet proxy. JsonParser fills rawjson with the element's whole JSON text,
 * which twitter4j then turns into a Status.
 */
public class TweetJson {
    public String rawjson;
}
