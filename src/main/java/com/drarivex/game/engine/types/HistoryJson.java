/*
 * Maps a user's history response into nested public fields. It holds an optional array of entries,
 * each pairing the object asked about with the user's activity records, plus the user's name,
 * score and place. The object carries the question, the choice set and display data. Most fields
 * are marked required = false, and score is the only top-level field with a bare annotation.
 * Numeric and boolean fields are primitives, so any left unassigned read as 0 or false.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class HistoryJson {
	
	@ JsonParsableAttribute(required = false)
	public HistoryEntryJson[] data;
	
	@ JsonParsableAttribute(required = false)
	public String user;
	
	@ JsonParsableAttribute
	public int score;
	
	/**
	 * If left unassigned, place reads as 0, which looks the same as an explicit 0.
	 */
	@ JsonParsableAttribute(required = false)
	public int place;
	
	public static class HistoryEntryJson {
		
		@ JsonParsableAttribute(required = false)
		public HistoryObjectJson object;
		
		@ JsonParsableAttribute(required = false)
		public HistoryActivityJson[] activity;
		
		public HistoryEntryJson() {
			super();
		}
	}
	
	public static class HistoryActivityJson {
		
		@ JsonParsableAttribute(required = false)
		public String choice;
		
		@ JsonParsableAttribute(required = false)
		public long id;
		
		@ JsonParsableAttribute(required = false)
		public int count;
		
		@ JsonParsableAttribute(required = false)
		public String prediction_url;
		
		@ JsonParsableAttribute(required = false)
		public long choice_id;
		
		@ JsonParsableAttribute(required = false)
		public String image;
		
		@ JsonParsableAttribute(required = false)
		public int predictor;
		
		@ JsonParsableAttribute(required = false)
		public boolean is_correct;
		
		public HistoryActivityJson() {
			super();
		}
	}
	
	public static class HistoryObjectJson {
		
		/**
		 * question and choice_set are the only fields in this file marked required = true.
		 * choice_set reuses the choice set type nested in EventPollJson.
		 */
		@ JsonParsableAttribute(required = true)
		public String question;
		
		@ JsonParsableAttribute(required = true)
		public EventPollJson.EventChoiceSet[] choice_set;
		
		@ JsonParsableAttribute(required = false)
		public HistoryDataJson data;
		
		@ JsonParsableAttribute(required = false)
		public String obj_type;
		
		public HistoryObjectJson() {
			super();
		}
	}
	
	public static class HistoryDataJson {
		
		@ JsonParsableAttribute(required = false)
		public String poll_type;
		
		@ JsonParsableAttribute(required = false)
		public String buzz_display_text;
		
		@ JsonParsableAttribute(required = false)
		public String no_buzz_display_text;
		
		public HistoryDataJson() {
			super();
		}
	}
}
