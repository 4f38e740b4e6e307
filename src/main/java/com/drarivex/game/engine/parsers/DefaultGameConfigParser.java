/*
 * Parses game config the same way as GameConfigParser, but starts from a freshly constructed
 * GameConfigJson rather than the singleton's defaults.
 */
package com.drarivex.game.engine.parsers;

import com.drarivex.game.engine.types.GameConfigJson;

public class DefaultGameConfigParser extends GameConfigParser {

	public DefaultGameConfigParser(Class<GameConfigJson> json2parse) {
		super(json2parse);
	}

	@Override
	protected GameConfigJson createInitialResult() throws Exception
	{
		return new GameConfigJson();
	}
}
