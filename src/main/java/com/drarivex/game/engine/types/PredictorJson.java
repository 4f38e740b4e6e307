/*
 * Maps one predictor record into public fields. These hold its id and event id, its question,
 * timestamps kept as strings, contestant entries, results, and the current user's predictions.
 * They also hold a choice set type shared with EventPollJson, voting and result strings, and extra
 * display data. At the top level only id, event, name and question are marked required = true; the
 * rest carry a bare annotation. Nested static classes describe the contestant, result, user and
 * data sub-objects.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class PredictorJson {

	@ JsonParsableAttribute(required = true)
	public long				id;

	@ JsonParsableAttribute(required = true)
	public long				event;

	@ JsonParsableAttribute
	public int				order;

	@ JsonParsableAttribute(required = true)
	public String			name;

	@ JsonParsableAttribute
	public String			last_modified;

	@ JsonParsableAttribute
	public String			created;

	@ JsonParsableAttribute(required = true)
	public String			question;

	@ JsonParsableAttribute
	public ContestantEntry[]	contestants;

	@ JsonParsableAttribute
	public long				number;

	@ JsonParsableAttribute
	public ResultsEntry		results;

	@ JsonParsableAttribute
	public String			closed;

	@ JsonParsableAttribute
	public String			image;

	@ JsonParsableAttribute
	public User				user;

	@ JsonParsableAttribute
	public EventPollJson.EventChoiceSet[]	choice_set;
	
	@ JsonParsableAttribute
	public String			vote_url;
	
	@ JsonParsableAttribute
	public String			selected;
	
	@ JsonParsableAttribute
	public String			selected_result;
	
	@ JsonParsableAttribute
	public String			non_selected_result;
	
	@ JsonParsableAttribute
	public PredictorData	data;

	/**
	 * Returns the contestants array itself, not a copy, so changes to it show in this object. It
	 * is null if contestants was never assigned.
	 */
	public ContestantEntry[] getEntries() {
		return contestants;
	}

	public static class ContestantEntry {
		
		/**
		 * All four contestant fields are marked required.
		 */
		@ JsonParsableAttribute(required = true)
		public long		id;
		
		@ JsonParsableAttribute(required = true)
		public String	name;
		
		@ JsonParsableAttribute(required = true)
		public String	predictor_image;
		
		@ JsonParsableAttribute(required = true)
		public String	category;
		
		public ContestantEntry() {
			super();
		}
	}
	
	public static class PredictorData {
		
		@ JsonParsableAttribute(required = false)
		public String	buzz_display_text;
		
		@ JsonParsableAttribute(required = false)
		public String	no_buzz_display_text;
		
		@ JsonParsableAttribute(required = false)
		public String	name;
		
		@ JsonParsableAttribute(required = false)
		public int		score;
		
		public PredictorData() {
			super();
		}
	}
	
	public static class ResultsEntry {

		/**
		 * An array of longs that stays null if it is never assigned.
		 */
		@ JsonParsableAttribute(required = false)
		public long[]	through;

		public ResultsEntry() {
			super();
		}
	}

	public static class User {
		@ JsonParsableAttribute
		public String	user;

		@ JsonParsableAttribute
		public long[]	prediction;

		public User() {
			super();
		}
	}

	public PredictorJson() {
		super();
	}
}
