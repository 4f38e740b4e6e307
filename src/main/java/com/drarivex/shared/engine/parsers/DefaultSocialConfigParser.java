package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.SocialConfigJson;

/**
 * Parses the bundled social config, starting from an empty SocialConfigJson.
 */
public class DefaultSocialConfigParser extends SocialConfigParser
{
	public DefaultSocialConfigParser(Class<SocialConfigJson> cls)
	{
		super(cls);
	}

	@Override
	protected SocialConfigJson createInitialResult() throws Exception
	{
		return new SocialConfigJson();
	}
}
