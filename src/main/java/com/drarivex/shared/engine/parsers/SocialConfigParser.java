package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.types.SocialConfigJson;

/**
 * Parses the social config file, whose attributes sit in its top-level object.
 */
public class SocialConfigParser extends JsonParser<SocialConfigJson>
{
	public SocialConfigParser(Class<SocialConfigJson> cls)
	{
		super(cls);
	}

	/**
	 * Parsing starts from the default config, so attributes missing from the file keep their
	 * default values.
	 */
	@Override
	protected SocialConfigJson createInitialResult() throws Exception
	{
		return SocialConfig.getInstance().getDefaultConfig();
	}
}
