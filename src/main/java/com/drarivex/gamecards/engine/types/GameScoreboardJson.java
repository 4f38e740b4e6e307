package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/* json representation of the leaderboard (friends, top, ranked, etc). */
public class GameScoreboardJson {
	
	/** the name of the leaderboard. */
	@JsonParsableAttribute
	public String leaderboard;

	/** a list of users displayed in the leaderboard. */
	public static class GameScoreboardRankJson {
		
		/** the players that share the rank. */
		@JsonParsableAttribute
		public GameUserJson[] players;
		
		/** the score of this rank. */
		@JsonParsableAttribute
		public Integer score;
		
		/** the rank of this player. */
		@JsonParsableAttribute
		public Integer rank;
		
		/** the number of players sharing this rank. */
		@JsonParsableAttribute
		public Integer count;
	}
	
	/** details about the user's score and rank. */
	@JsonParsableAttribute
	public GameUserJson user;
	
	/** the rankings (above, around) */
	@JsonParsableAttribute
	public GameScoreboardRankJson[] everyone;
	
	/** the rankings (above, around) */
	@JsonParsableAttribute
	public GameScoreboardRankJson[] friends;
		
	/** top 100! */
	@JsonParsableAttribute
	public GameScoreboardRankJson[] top100;
}
