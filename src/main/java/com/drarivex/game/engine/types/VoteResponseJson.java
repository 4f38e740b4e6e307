/*
 * Every field is marked optional. The two team flags are primitives and read false when
 * unassigned, while the object fields stay null.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * Structure used to capture the type of data returned back from a vote request.
 * 
 */
public class VoteResponseJson {

	@ JsonParsableAttribute(required = false)
	public EventPollJson poll;

	@ JsonParsableAttribute(required = false)
	public EventPollJson.UserData user;

	@ JsonParsableAttribute(required = false)
	public boolean added_to_team;

	@ JsonParsableAttribute(required = false)
	public boolean team_full;

	@ JsonParsableAttribute(required = false)
	public VoteResponseVoted voted;

	/**
	 * Wraps only the id of the recorded vote, which reads 0 if never assigned.
	 */
	public static class VoteResponseVoted {

		@ JsonParsableAttribute(required = false)
		public long id;

		public VoteResponseVoted() {
			super();
		}
	}

	public VoteResponseJson() {
		super();
	}
}
