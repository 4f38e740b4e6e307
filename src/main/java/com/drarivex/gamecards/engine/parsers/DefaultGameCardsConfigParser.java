/*
 * Parses the game cards config like GameCardsConfigParser, but fills a freshly constructed
 * GameCardsConfigJson instead of the GameCardsConfig singleton's default config.
 */
package com.drarivex.gamecards.engine.parsers;

import com.drarivex.gamecards.engine.types.GameCardsConfigJson;

public class DefaultGameCardsConfigParser extends GameCardsConfigParser
{
    public DefaultGameCardsConfigParser(Class<GameCardsConfigJson> instance_type)
    {
        super(instance_type);
    }

    @Override
    protected GameCardsConfigJson createInitialResult() throws Exception
    {
        // use default settings
        return new GameCardsConfigJson();
    }
}
