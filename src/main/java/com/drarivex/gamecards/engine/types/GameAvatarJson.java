/*
 * Holds one avatar's id, image, locked flag and unlock score, each field marked for the shared
 * JSON parser.
 */
package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class GameAvatarJson {

	@JsonParsableAttribute
	public Integer id;
	
	@JsonParsableAttribute
	public String image;
	
	@JsonParsableAttribute
	public Boolean locked;
	
	@JsonParsableAttribute
	public Integer unlock_score;
}
