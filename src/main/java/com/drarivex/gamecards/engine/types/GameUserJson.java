package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

/* json representation of a user. */
public class GameUserJson implements Serializable {
	
	/** the user name. */
	@JsonParsableAttribute(required=false)
	public String name;
	
	/** the user id. */
	@JsonParsableAttribute(required=false)
	public String id;
	
	/** the avatar for the user. */
	@JsonParsableAttribute(required=false)
	public String avatar_url;
	
	/** the rank of the player. */
	@JsonParsableAttribute(required=false)
	public Integer rank;
	
	/** the score of the player. */
	@JsonParsableAttribute(required=false)
	public Integer score;
	
	/** set to 'true' if the player is available to have a challenge replayed. */
	@JsonParsableAttribute(defaultValue="false",required=false)
	public Boolean challenge_available;
	
	/** set to 'true' if this user object represents myself. */
	@JsonParsableAttribute(defaultValue="false",required=false)
	public Boolean me;
}
