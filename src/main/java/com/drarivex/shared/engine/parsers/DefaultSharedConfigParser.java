package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.SharedConfigJson;

/**
 * Parses the bundled shared config, starting from an empty SharedConfigJson.
 */
public class DefaultSharedConfigParser extends SharedConfigParser
{
	public DefaultSharedConfigParser(Class<SharedConfigJson> cls)
	{
		super(cls);
	}

	@Override
	protected SharedConfigJson createInitialResult() throws Exception
	{
		return new SharedConfigJson();
	}
}
