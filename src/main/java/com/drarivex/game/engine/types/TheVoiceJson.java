/*
 * Groups two nested record types for contestant poll data. The first is a contestant with its
 * state, images, names and id; the second is the coach it links to through team. The outer class
 * has no fields of its own, and every field inside is marked required = false.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * Encapsulates The Voice specific poll data.
 * 
 */
public class TheVoiceJson {
	
	public static class EventContestantData {
		
		@ JsonParsableAttribute(required = false)
		public String competition_state;
		
		@ JsonParsableAttribute(required = false)
		public EventTheVoiceCoachData team;
		
		@ JsonParsableAttribute(required = false)
		public String head_image;
		
		@ JsonParsableAttribute(required = false)
		public String audition;
		
		@ JsonParsableAttribute(required = false)
		public String short_name;
		
		@ JsonParsableAttribute(required = false)
		public int id;
		
		public EventContestantData() {
			super();
		}
	}
	
	public static class EventTheVoiceCoachData {
		
		@ JsonParsableAttribute(required = false)
		public String head_image;
		
		@ JsonParsableAttribute(required = false)
		public String name;
		
		@ JsonParsableAttribute(required = false)
		public int id;
		
		/**
		 * A boxed Boolean, so turned can be null when unassigned, apart from true and false.
		 */
		@ JsonParsableAttribute(required = false)
		public Boolean turned;
		
		public EventTheVoiceCoachData() {
			super();
		}
	}
}
