package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/* json representation of a team. */
public class GameHandJson {
	
	/** an array of cards that make up this team. */
	@JsonParsableAttribute(required=false)
	public GameCardWithStatsJson[] cards;
	
	/** the user that owns this team. */
	@JsonParsableAttribute(required=false)
	public String user;
	
	/** the minimum allowed hand size. */
	@JsonParsableAttribute(name="MIN_HAND_SIZE", defaultValue="6", required=false)
	public Integer min_hand_size;

	/** an individual card, plus its stats. */
	public static class GameCardWithStatsJson {

		/**
		 * Stats that are missing from the json default to 0.
		 */
		@JsonParsableAttribute(defaultValue="0", required=false)
		public Integer plays;

		@JsonParsableAttribute(defaultValue="0", required=false)
		public Integer losses;
		
		@JsonParsableAttribute(defaultValue="0", required=false)
		public Integer wins;
		
		@JsonParsableAttribute(defaultValue="0", required=false)
		public Integer position;
		
		@JsonParsableAttribute(defaultValue="0", required=false)
		public Integer draws;
		
		/**
		 * Optional with no default, so it stays null when absent. Check it before reading the
		 * card's fields.
		 */
		@JsonParsableAttribute(required=false)
		public GameCardJson card;
	}

}
