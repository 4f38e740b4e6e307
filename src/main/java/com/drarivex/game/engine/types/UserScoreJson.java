/*
 * Holds an optional rank and score as boxed Integers, so either stays null when unassigned instead
 * of reading 0.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class UserScoreJson {

	@ JsonParsableAttribute(required = false)
	public Integer rank;
	
	@ JsonParsableAttribute(required = false)
	public Integer score;

	public UserScoreJson() {
		super();
	}
}
