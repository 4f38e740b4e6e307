package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

/* json representation of the list of other players user has a 'current' challenge with. */
public class GameRecentChallengesJson implements Serializable {

	/** a single round of a challenge. */
	public static class GameRoundJson implements Serializable {

		/**
		 * Each round gives its category, the card each side played and the winner. Every field is
		 * optional.
		 */
		@JsonParsableAttribute(required=false)
		public String category;
		
		@JsonParsableAttribute(required=false)
		public Integer round;
		
		@JsonParsableAttribute(required=false)
		public Integer challenger_card;
		
		@JsonParsableAttribute(required=false)
		public Integer opponent_card;

		@JsonParsableAttribute(required=false)
		public String winner;
	}

	/**
	 * Round wins for each side. They are optional Integers, so they are null when absent and must
	 * be checked before unboxing.
	 */
	@JsonParsableAttribute(required=false)
	public Integer opp_wins;

	@JsonParsableAttribute(required=false)
	public Integer user_wins;

	@JsonParsableAttribute(required=false)
	public GameUserJson opponent;				// the player that the user is playing against.
	
	@JsonParsableAttribute(required=false)
	public GameUserJson challenger;				// the player that started the challenge. 

	@JsonParsableAttribute(required=false)
	public GameRoundJson[] game;				// a list of rounds...

	@JsonParsableAttribute(required=false)
	public Integer opponent_score;				// the score for the 'other' player in the challenge.

	/**
	 * The score parts (base_score, clean_sweep_bonus, win_bonus) are all optional and stay null
	 * when absent.
	 */
	@JsonParsableAttribute(required=false)
	public Integer base_score;
	
	@JsonParsableAttribute(required=false)
	public Integer clean_sweep_bonus;

	@JsonParsableAttribute(required=false)
	public Integer challenger_score;			// the score the challenger received for the challenge.
	
	@JsonParsableAttribute(required=false)
	public Integer win_bonus;
	
	@JsonParsableAttribute(required=false)
	public String winner;						// the winner of the challenge.

	/**
	 * Kept as the raw string from the json, with no parsing.
	 */
	@JsonParsableAttribute(required=false)
	public String time;

	@JsonParsableAttribute(defaultValue="false",required=false)
	public Boolean challenge_available;			// 'true' if the challenge is available to be replayed.
	
	/**
	 * Unlike challenge_available there is no default here, so it stays null when absent.
	 */
	@JsonParsableAttribute(required=false)
	public Boolean replay_available;
}
