/*
 * Starts from a new, empty ConfigJson instead of the singleton's default config, while still
 * reading the nested "config" object through the inherited getParsableObject.
 */
package com.drarivex.core.engine.parsers;

import com.drarivex.core.engine.types.ConfigJson;

public class DefaultConfigParser extends ConfigParser
{
    public DefaultConfigParser(Class<ConfigJson> cls)
    {
        super(cls);
    } // DefaultConfigParser()

    @Override
    protected ConfigJson createInitialResult() throws Exception
    {
        return new ConfigJson();
    } // createInitialResult()
}
