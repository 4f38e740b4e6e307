package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/* json representation of a card. */
public class GameCardJson implements Comparable<GameCardJson> {
	
	/** the id of the card. */
	@JsonParsableAttribute
	public int id;
	
	/** the name of the card. */
	@JsonParsableAttribute
	public String name;
	
	/** the image of the card. */
	@JsonParsableAttribute
	public String image;
	
	/** the team for the card. */ 
	@JsonParsableAttribute
	public String team;
	
	/** the rating of the card. */
	@JsonParsableAttribute
	public int rating;
	
	/** the number of turns the card will be held for. */
	@JsonParsableAttribute
	public int turns;
	
	/** the number of game turns the team will be held for. */
	@JsonParsableAttribute
	public int homecoach_turns;
	
	/** the following count of this card. */
	@JsonParsableAttribute
	public int following;
	
	/** set if the card is active. */
	@JsonParsableAttribute
	public Boolean active;
	
	/**
	 * Optional; when the key is missing the parser is given "false" as the default.
	 */
	@JsonParsableAttribute(required=false, defaultValue="false")
	public Boolean turned_for;
	
	/** set if the card is playable or not (someone else is using it). */
	/** defaults to true. */
	public Boolean playable = true;
	
	// used when sorting by "playable" before displaying
	@Override
	public int compareTo( GameCardJson compare ) {
		// Both playable values are unboxed, so a null on either card throws a
		// NullPointerException. Cards with equal playable values compare as 0.
		if ( ( this.playable && compare.playable ) || ( !this.playable && !compare.playable ) )
			return 0;

		// Playable cards sort before unplayable ones, so an ascending sort lists them first.
		if ( this.playable && !compare.playable )
			return -1;
		
		// Reached only when this card is unplayable and the other card is playable.
		return 1;
	}
}
