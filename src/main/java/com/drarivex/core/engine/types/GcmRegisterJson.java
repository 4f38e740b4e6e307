/*
 * Reply type for the registration POST, holding one optional stored flag.
 */
package com.drarivex.core.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class GcmRegisterJson {
    @JsonParser.JsonParsableAttribute(required = false)
    public boolean stored;

}
