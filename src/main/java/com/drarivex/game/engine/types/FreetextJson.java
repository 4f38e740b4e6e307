/*
 * Holds one parsed freetext answer: its id, response text, rating count and any attached choice
 * sets, all optional.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class FreetextJson {

    @JsonParsableAttribute(required = false)
    public Integer ratings;

    @JsonParsableAttribute(required = false)
    public EventPollJson.EventChoiceSet choice_set[];

    @JsonParsableAttribute(required = false)
    public String id;

    @JsonParsableAttribute(required = false)
    public String response;
}
