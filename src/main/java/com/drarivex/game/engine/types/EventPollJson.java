/*
 * Models one parsed poll: its question, vote URL, ordering, totals, the choices a voter can pick,
 * extra display data and the user's own score. EventChoiceSet and the poll itself both compare by
 * their order field, and EventJson.sortPolls relies on this to sort polls and choices ascending.
 * isNumericPoll decides from obj_type whether the poll's data.choices hold numeric labels.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.util.HashMap;

public class EventPollJson implements Comparable<EventPollJson> {

	public static class UserData {
		@JsonParsableAttribute(required = false)
		public String id;

		@JsonParsableAttribute(defaultValue = "0", required = false, name = "score")
		public int score;
	}

	public static class EventChoiceSet implements Comparable<EventChoiceSet> {
		@JsonParsableAttribute(required = false)
		public String choice;

		@JsonParsableAttribute
		public long predictor;

		/**
		 * votes and result start at -1 rather than 0.
		 */
		@JsonParsableAttribute(required = false)
		public int votes = -1;

		@JsonParsableAttribute(required = false)
		public long id;

		@JsonParsableAttribute(required = false)
		public int order;

		@JsonParsableAttribute(required = false)
		public String vote_url;

		@JsonParsableAttribute(required = false)
		public boolean is_correct;

		@JsonParsableAttribute(defaultValue = "-1", required = false)
		public Integer percentage = 0;

		@JsonParsableAttribute(required = false)
		public int result = -1;

		@JsonParsableAttribute
		public String prediction_url;

		/**
		 * Sorts ascending by order: a negative result puts this choice first, so orders 1 and 3
		 * give -2.
		 */
		@Override
		public int compareTo(EventChoiceSet compareChoice) {
			int compareOrder = compareChoice.order;
			return this.order - compareOrder;
		}

		public int getVotes() {
			return votes;
		}

		public long getChoiceID() {
			return id;
		}
	}

	public static class EventPollData {
		@JsonParsableAttribute(required = false)
		public String poll_type;

		@JsonParsableAttribute(required = false)
		public TheVoiceJson.EventContestantData contestant;

		@JsonParsableAttribute(required = false)
		public String subtitle;

		@JsonParsableAttribute(required = false)
		public String title;

		@JsonParsableAttribute(required = false)
		public String image;

		@JsonParsableAttribute(required = false)
		public String rater_image;

		@JsonParsableAttribute(required = false)
		public float time;

		@JsonParsableAttribute(required = false)
		public int score;

		@JsonParsableAttribute(required = false)
		public int timer;

		@JsonParsableAttribute(required = false)
		public int buzzer_wobble;

		@JsonParsableAttribute(required = false)
		public int buzzer_explode;

		@JsonParsableAttribute(required = false)
		public String[] sfx;

		@JsonParsableAttribute(required = false)
		public String[] choices;

		@JsonParsableAttribute(required = false, hashMapValueType = TheVoiceJson.EventContestantData.class)
		public HashMap<String, TheVoiceJson.EventContestantData> contestant_hash;

		@JsonParsableAttribute(required = false)
		public String up_sfx;

		/**
		 * Returns the contestant_hash map itself, so changes made through it affect this poll
		 * data.
		 */
		public HashMap<String, TheVoiceJson.EventContestantData> getContestantsHashMap() {
			return contestant_hash;
		}
	}

	@JsonParsableAttribute(required = false)
	public int score;

	@JsonParsableAttribute(required = false)
	public boolean display_result;

	@JsonParsableAttribute(defaultValue = "0", required = false)
	public Integer total_votes;

	@JsonParsableAttribute(required = false)
	public EventPollData data;

	@JsonParsableAttribute(required = false)
	public EventChoiceSet[] choice_set;

	@JsonParsableAttribute(required = false)
	public long id;

	@JsonParsableAttribute(required = false)
	public int display_count;

	@JsonParsableAttribute(required = false)
	public long event_id;

	@JsonParsableAttribute(required = false)
	public String event_url;

	@JsonParsableAttribute(required = false)
	public int order;

	@JsonParsableAttribute(required = false)
	public String poll_share_url;

	@JsonParsableAttribute(required = false)
	public String question;

	@JsonParsableAttribute(required = false)
	public int show_result;

	@JsonParsableAttribute(required = false)
	public String vote_url;

	@JsonParsableAttribute(required = false)
	public String obj_type;

	@JsonParsableAttribute(required = false)
	public UserData user;

	@JsonParsableAttribute(required = false)
	public int points;

	/**
	 * Uses the same ascending rule as EventChoiceSet; a poll with order 2 compared with one with
	 * order 0 gives 2 and is placed later.
	 */
	@Override
	public int compareTo(EventPollJson comparePoll) {
		int compareOrder = comparePoll.order;
		return this.order - compareOrder;
	}

	/**
	 * Matches only the exact, case-sensitive string NumericPoll, and a null obj_type gives false.
	 * EventJson.getNumericChoices uses this to decide whether to return data.choices.
	 */
	public boolean isNumericPoll() {
		return obj_type != null && obj_type.equals("NumericPoll");
	}

}
