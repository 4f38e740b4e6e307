package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/* json representation of a profile. */
public class GameProfileJson {
	
	/** the user id of the profile. */
	@JsonParsableAttribute(required=false)
	public String id;
	
	/** the name of the user. */
	@JsonParsableAttribute
	public String name;
	
	/** the url of the avatar.  */
	@JsonParsableAttribute
	public String avatar_url;
	
	/** the game score. */
	@JsonParsableAttribute
	public Integer score;
	
	/** the game rank compared to everyone else. */
	@JsonParsableAttribute
	public Integer rank;
	
	/** set if the user has entered the competition. */
	@JsonParsableAttribute
	public Boolean competition_entered;
	
	/**
	 * Name recorded for the competition entry, read together with competition_entered.
	 */
	@JsonParsableAttribute
	public String competition_name;
	
	/**
	 * Email recorded for the competition entry, kept next to competition_name.
	 */
	@JsonParsableAttribute
	public String competition_email;
}
