package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/* json representation of the game state. */
public class GameStateJson {
	
	/** the json interface that defines the engine currently available to be played. */
	public static class GameDataJson {

		/**
		 * Reads the upper-case MIN_HAND_SIZE key and falls back to 6, matching
		 * GameHandJson.min_hand_size.
		 */
		@JsonParsableAttribute(defaultValue="6",name="MIN_HAND_SIZE",required=false)
		public Integer min_hand_size;

		@JsonParsableAttribute(required=false)
		public Integer opp_wins;
		
		@JsonParsableAttribute(required=false)
		public GameUserJson user;
		
		/**
		 * Carries a full GameUserJson, while opponent below is only a plain string.
		 */
		@JsonParsableAttribute(required=false)
		public GameUserJson opponent_avatar;
		
		@JsonParsableAttribute(required=false)
		public Integer opponent_move;
		
		/**
		 * This is the only data attribute without required=false.
		 */
		@JsonParsableAttribute
		public String last_winner;
		
		@JsonParsableAttribute(required=false)
		public Integer last_played;
		
		@JsonParsableAttribute(required=false)
		public Integer user_wins;
		
		/**
		 * An Integer array, so elements are boxed and may be null.
		 */
		@JsonParsableAttribute(required=false)
		public Integer[] user_played;
		
		@JsonParsableAttribute(required=false)
		public GameUserJson[] friends;
		
		@JsonParsableAttribute(required=false)
		public String last_category;
		
		/**
		 * Optional score parts, like those in GameRecentChallengesJson. They are null when absent.
		 */
		@JsonParsableAttribute(required=false)
		public Integer clean_sweep_bonus;
		
		@JsonParsableAttribute(required=false)
		public Integer rounds;
		
		@JsonParsableAttribute(required=false)
		public Integer win_bonus;
		
		/**
		 * round and rounds are separate keys, and both are optional Integers.
		 */
		@JsonParsableAttribute(required=false)
		public Integer round;
		
		@JsonParsableAttribute(required=false)
		public String opponent;
		
		@JsonParsableAttribute(required=false)
		public String next_category;
		
		@JsonParsableAttribute(required=false)
		public Integer base_score;
	}

	/** the json interface that defines the actions the current user has available to them. */
	public static class GameLinksJson {

		/** a link that the client can follow (to quit the current game/round). */
		@JsonParsableAttribute(required=false)
		public String quit;
		
		/** a link that the client can follow (to pick friend in leaderboard). */
		@JsonParsableAttribute(required=false)
		public String pick_friend;
		
		/** a link that the client can follow (to pick opponent in 'random' opponent chooser). */
		@JsonParsableAttribute(required=false)
		public String pick_opponent;
		
		/** a link that the client can follow (to play a card in the current round). */
		@JsonParsableAttribute(required=false)
		public String play_card;
	}
	
	/** the current state of the engine (defaults to 'nogame'). */
	@JsonParsableAttribute(defaultValue="nogame",required=false)
	public String state;

	/** whether the game is enabled (defaults to false). */
	@JsonParsableAttribute(defaultValue="false",required=false,name="game_enabled")
	public Boolean gameEnabled;
	
	/** the data (for the current round). */
	@JsonParsableAttribute(required=false)
	public GameDataJson data;
	
	/** the links the user can select. */
	@JsonParsableAttribute(required=false)
	public GameLinksJson links;
}
