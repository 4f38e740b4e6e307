/*
 * Models one parsed event message and its nested payloads: polls and their choices, results,
 * friends and users, contestants, songs, freetext answers, adverts and earlier events. The nested
 * classes are plain field holders marked for the shared JSON parser, and several use a name
 * attribute to map a JSON key that is not a valid Java name. The outer methods read through data,
 * mostly via getPoll, so a caller can ask for a poll by index and get an empty string, null or -1
 * instead of reading the raw arrays. isNewPoll, isNewAdURL and sameVoteEndPoint compare against a
 * previously received event to tell whether something changed.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class EventJson {
	public static class EventPollResult
	{
		@JsonParsableAttribute(required=false)
		public int value;
		
		@JsonParsableAttribute(required=false)
		public String choice;
	}
	
	public static class EventResult
	{
		@JsonParsableAttribute(required=false)
		public long id;
		
		@JsonParsableAttribute(required=false)
		public String question;
		
		@JsonParsableAttribute(required=false)
		public String obj_type;
		
		@JsonParsableAttribute(required=false)
		public EventPollJson.EventChoiceSet[] choice_set;
		
		@JsonParsableAttribute(required=false)
		public Integer total_votes;
		
		@JsonParsableAttribute(required=false)
		public EventPollJson.EventPollData data;
		
		@JsonParsableAttribute(required=false)
		public EventPollResult result;
	}
	
	public static class FriendEventChoiceSet
	{
		@JsonParsableAttribute(required=true)
		public String choice;
		
		@JsonParsableAttribute(required=false)
		public Long choice_id;
		
		@JsonParsableAttribute(required=false)
		public Integer value;
		
		/**
		 * Starts at -1, and getChoiceVotes returns whatever is here, so -1 comes through when no
		 * count has been assigned.
		 */
		@JsonParsableAttribute(required=false)
		public Integer votes = -1;
	}
	
	public static class EventFriends
	{
		@JsonParsableAttribute(required=false)
		public String id;
			
		@JsonParsableAttribute(required=false)
		public String name;
		
		@JsonParsableAttribute(required=false)
		public String avatar_url;
			
		@JsonParsableAttribute(required=false)
		public Integer score;
		
		@JsonParsableAttribute(required=false)
		public boolean me;
		
		// Not parsed from JSON; defaults to false
		public boolean friend;

		@JsonParsableAttribute(required=false, hashMapValueType=FriendEventChoiceSet.class)
		public HashMap<String,FriendEventChoiceSet> choice_set;
		
		/**
		 * Reads the first value of choice_set, which is only well defined when the map holds one
		 * entry, since HashMap iteration order is unspecified; choice_set must be non-null and
		 * non-empty.
		 */
		public String getChoice() {
			
			return choice_set.values().iterator().next().choice;
		}
		
		public long getChoiceID() {
			
			// A missing choice_id is reported as -1 rather than null.
			Long choiceId = choice_set.values().iterator().next().choice_id;
			return (choiceId != null) ? choiceId : -1;
		}
		
		public long getChoiceVotes() {
			
			// Unboxes votes into a long, so the -1 starting value comes through unchanged.
			return choice_set.values().iterator().next().votes;
		}
	};
	
	public static class ItemJson {
		@JsonParsableAttribute(required=false)
		public String url;
		
		@JsonParsableAttribute(required=false)
		public String phone_image;
		
		@JsonParsableAttribute(required=false)
		public String tablet_image;
		
		@JsonParsableAttribute(required=false)
		public String type;
	}
	
	public static class PredictorCorrectDataJson {
		@JsonParsableAttribute(required=false)
		public String response;
	}
	
	public static class PredictorCorrectJson {
		@JsonParsableAttribute(required=false)
		public long id;
		
		@JsonParsableAttribute(required=false)
		public PredictorCorrectDataJson data;
	}
	
	public static class PreviousEventData {
		@JsonParsableAttribute
		public int points;
		
		@JsonParsableAttribute
		public int score;
		
		@JsonParsableAttribute
		public PredictorJson predictor;
		
		@JsonParsableAttribute(name="correct", required=false)
		public PredictorCorrectJson correct[];
	}
	
	public static class PreviousEventJson {
		@JsonParsableAttribute(required=true)
		public String type;
		
		@JsonParsableAttribute(required=true, name="event")
		public String event_uuid;
		
		@JsonParsableAttribute(required=true)
		public PreviousEventData data;		
	}
	
	public static class EventData {
		/**
		 * The JSON keys contain hyphens, so name maps them onto these underscore fields.
		 */
		@JsonParsableAttribute(required=false,name="adurl-android")
		public String adurl_android;
		
		@JsonParsableAttribute(required=false,name="adurl-android-tablet")
		public String adurl_android_tablet;
		
		@JsonParsableAttribute(required=false)
		public String show_type;
		
		@JsonParsableAttribute(required=false)
		public String close_text;
		
		@JsonParsableAttribute(required=false)
		public String quiz_info;
		
		@JsonParsableAttribute(required=false)
		public String quiz_start_image;
		
		@JsonParsableAttribute(required=false)
		public String quiz_header_image;
		
		@JsonParsableAttribute(required=false)
		public String quiz_header_image_tablet;
		
		@JsonParsableAttribute(required=false)
		public String quiz_intro;
		
		@JsonParsableAttribute(required=false)
		public String quiz_title;
		
		@JsonParsableAttribute(required=false, name="quiz_wait_for_reveal_image")
		public String quiz_wait_for_reveal_image;
		
		@JsonParsableAttribute(required=false, name="quiz_reveal")
		public String quiz_reveal_url;
		
		@JsonParsableAttribute(required=false, name="quiz_reveal_text")
		public String quiz_reveal_button_text;
		
		@JsonParsableAttribute(name="title_aphone")
		public String quiz_title_aphone;
		
		@JsonParsableAttribute(name="title_atablet")
		public String quiz_title_atablet;
		
		@JsonParsableAttribute(name="end_aphone")
		public String quiz_end_aphone;

		@JsonParsableAttribute(name="end_atablet")
		public String quiz_end_atablet;
		
		@JsonParsableAttribute(required=false)
		public boolean user_close;
		
		@JsonParsableAttribute(defaultValue="false", required=false)
		public boolean user_turned;
		
		@JsonParsableAttribute(required=false)
		public double buzzed_percentage;
		
		@JsonParsableAttribute(defaultValue="10", required=false)
		public int coach_match_points;
		
		@JsonParsableAttribute(defaultValue="10", required=false)
		public int preview_bonus;
		
		@JsonParsableAttribute(defaultValue="false", required=false)
		public boolean show_preview_bonus;
		
		/**
		 * The JSON keys latest and top fill these two freetext arrays.
		 */
		@JsonParsableAttribute(required=false, name="latest")
		public FreetextJson[] freetext_latest;
		
		@JsonParsableAttribute(required=false, name="top")
		public FreetextJson[] freetext_top;
		
		@JsonParsableAttribute(required=false)
		public String position;
		
		@JsonParsableAttribute(required=false)
		public TheVoiceJson.EventContestantData[] contestants;
		
		@JsonParsableAttribute(required=false)
		public PredictorJson predictor;
		
		@JsonParsableAttribute(required=false)
		public TheVoiceJson.EventContestantData[] next_contestants;
		
		@JsonParsableAttribute(required=false)
		public TheVoiceJson.EventContestantData winner;
		
		@JsonParsableAttribute(required=false)
		public String next_show;
		
		@JsonParsableAttribute(required=false)
		public EventPollJson poll;
		
		/**
		 * getPoll prefers this array, and the single poll above is used only when the indexed slot
		 * is missing.
		 */
		@JsonParsableAttribute(required=false)
		public EventPollJson polls[];
		
		@JsonParsableAttribute(required=false, hashMapValueType=EventFriends.class)
		public HashMap<String, EventFriends> users;
		
		@JsonParsableAttribute(required=false, hashMapValueType=EventFriends.class)
		public HashMap<String, EventFriends> friends;
		
		@JsonParsableAttribute(required=false)
		public EventFriends user;
		
		@JsonParsableAttribute(required=false)
		public int distance;
		
		@JsonParsableAttribute(required=false)
		public SongJson song;
		
		@JsonParsableAttribute(required=false)
		public int score;
		
		@JsonParsableAttribute(required=false)
		public TheVoiceJson.EventTheVoiceCoachData team;
		
		@JsonParsableAttribute(required=false)
		public TheVoiceJson.EventTheVoiceCoachData[] coach_decisions;
		
		@JsonParsableAttribute(required=false, hashMapValueType=String.class)
		public HashMap<String, String> results_percentage;
		
		/**
		 * results is indexed separately from polls: getResultQuestion, getResultChoices and
		 * hasResultChoiceSet take the same index as the poll methods but have no fallback.
		 */
		@JsonParsableAttribute(required=false, name="results")
		public EventResult[] results;
		
		@JsonParsableAttribute(required=false)
		public String result_label;
		
		@JsonParsableAttribute(required=false)
		public String results_url;
		
		@JsonParsableAttribute(required=false)
		public PreviousEventJson[] events;
		
		@JsonParsableAttribute(name="items", required=false)
		public ItemJson[] items;
		
		public TheVoiceJson.EventContestantData[] getContestants() {
		    return contestants;
        }
	}

	public static class SongJson
	{
		@JsonParsableAttribute(required=false)
		public String song_title;
		
		@JsonParsableAttribute(required=false)
		public String act_name;
		
		@JsonParsableAttribute(required=false)
		public String image;	
		
		/**
		 * Java identifiers can't start with a digit, so the JSON keys beginning with 7digital are
		 * mapped by name onto these underscore-prefixed fields.
		 */
		@JsonParsableAttribute(required=false, name="7digital_track")
		public String _7digitalTrack;
		
		@JsonParsableAttribute(required=false, name="7digital_release")
		public String _7digitalRelease;
	}
	
	
	@JsonParsableAttribute(required=false)
	public EventData data;
	
	@JsonParsableAttribute(required=false)
	public String event_name;
	
	/**
	 * Filled from the JSON key event and holds the event id as a long.
	 */
	@JsonParsableAttribute(name="event", required=false)
	public long eventid;
	
	@JsonParsableAttribute(required=false)
	public String user;
	
	@JsonParsableAttribute(required=false)
	public String state;
	
	Random rand = new Random();
	
	/**
	 * Orders polls, and then each poll's choices, ascending by their order field through the
	 * compareTo methods of EventPollJson and EventChoiceSet. It does nothing when data or polls is
	 * null, and it must run before index-based reads if the indices are meant to follow the order
	 * field.
	 */
	public void sortPolls()
	{
		if (this.data != null && this.data.polls != null) {
			Arrays.sort(this.data.polls);
			for(EventPollJson poll : this.data.polls)
			{
				if (poll.choice_set != null) {
					Arrays.sort(poll.choice_set);
				}
			}
		}
	}
	
	
	/**
	 * Replaces the whole data block with a fresh EventData that has a two-slot polls array, so
	 * earlier data such as friends or results is discarded. Index 0 or 1 fills that slot; with an
	 * index of 2 or more nothing is stored, and getPoll then returns null.
	 */
	public void setPoll(EventPollJson poll, int index)
	{
		this.data = new EventData();
		this.data.polls = new EventPollJson[2];
		if (index < this.data.polls.length) {
			this.data.polls[index] = poll;
		}
	}
	
	/**
	 * Boo uses choice 0 and clap uses choice 1 of the poll's choice set, each prefixed with the
	 * current hostname from the shared config.
	 */
	public String getBooURL(int pollindex)
	{
		return SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + getChoiceVoteURL(pollindex,0);
	}
	
	public String getClapURL(int pollindex)
	{
		return SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + getChoiceVoteURL(pollindex,1);
	}
	
	/**
	 * Returns null when hasChoiceSet is false, and index must lie within the choice array.
	 */
	private String getChoiceVoteURL(int pollindex,int index)
	{
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[index].vote_url : null;
	}
	
	/**
	 * Prefers the in-range, non-null entry of data.polls, then falls back to data.poll, then
	 * returns null. For example, with two polls and pollindex 5, or with polls[1] null and
	 * pollindex 1, the single data.poll is returned if present.
	 */
	public EventPollJson getPoll(int pollindex)
	{
		return (data != null && data.polls != null && pollindex < data.polls.length && pollindex > -1 && data.polls[pollindex] != null) 
				? data.polls[pollindex] 
						: 
							(data != null && data.poll != null) ? data.poll : null;
	}
	
	public String getPollVoteURL(int pollindex)
	{
		return (getPoll(pollindex)!=null) ? getPoll(pollindex).vote_url : null;
	}
	
	/**
	 * Returns an empty string, not null, when there is no poll.
	 */
	public String getPollQuestion(int pollindex)
	{
		EventPollJson poll = getPoll(pollindex);
		return (poll != null) ? poll.question : "";
	}
	
	/**
	 * Gives an empty string only when data is null; if data is present but has no result_label,
	 * the result is null.
	 */
	public String getPollResult()
	{
		return (data != null) ? data.result_label : "";
	}
	
	/**
	 * True only when lastEvent exists and this event has a non-null vote URL for the same poll and
	 * choice index that equals the one in lastEvent.
	 */
	public boolean sameVoteEndPoint(EventJson lastEvent, int pollindex, int choiceindex)
	{
		return (lastEvent != null && getChoiceVoteURL(pollindex,choiceindex) != null && getChoiceVoteURL(pollindex,choiceindex).equals(lastEvent.getChoiceVoteURL(pollindex,choiceindex)));
	}
	
	/**
	 * Returns the first friends entry flagged me; if several are flagged, the one returned depends
	 * on HashMap order. data must be non-null here.
	 */
	public EventFriends getMe()
	{
		if (data.friends == null) {
			return null;
		}
		for(EventFriends aPossibleMe : data.friends.values())
		{
			if (aPossibleMe.me) {
				return aPossibleMe;
			}
		}
		return null;
	}
	
	/**
	 * Returns the parsed map itself, so changes a caller makes show up in this event; data must be
	 * non-null.
	 */
	public HashMap<String,EventFriends> getFriends() { return data.friends; }
	
	public HashMap<String,EventFriends> getUsers() { return data.users; }
	
	public int getChoiceCount(int pollindex)
	{
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set.length : 0;
	}
	
	public String getAnswer(int pollindex, int index)
	{	
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[index].choice : null;
	}
	
	/**
	 * Requires hasPolls, which checks poll 0 with the same fallback. A poll present only at index
	 * 1, with polls[0] and data.poll both null, therefore reports no choice set.
	 */
	public boolean hasChoiceSet(int pollindex)
	{
		return hasPolls() && getPoll(pollindex) != null && getPoll(pollindex).choice_set != null;
	}
	
	public boolean hasPolls()
	{
		return getPoll(0) != null;
	}

	/**
	 * Unlike getBooURL and getClapURL, this returns an empty string when there is no choice set.
	 * choiceID is used as an array index into choice_set and is not matched against choice ids.
	 */
	public String getChoiceURL(int pollindex,int choiceID)
	{
		return hasChoiceSet(pollindex) ? SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + getChoiceVoteURL(pollindex,choiceID) : ""; 
	}
	
	/**
	 * Returns an empty string when data, results or the entry at pollindex is missing.
	 */
	public String getResultQuestion(int pollindex) {
		return (this.data != null && this.data.results != null && pollindex < this.data.results.length && this.data.results[pollindex] != null) ? this.data.results[pollindex].question : "";
	}
	
	public EventPollJson.EventChoiceSet[] getResultChoices(int pollindex) {
		return (this.data != null && this.data.results != null && pollindex < this.data.results.length && this.data.results[pollindex] != null) ? this.data.results[pollindex].choice_set : null;
	}
	
	public boolean hasResultChoiceSet(int pollindex)
	{
		return (this.data != null && this.data.results != null && pollindex < this.data.results.length && this.data.results[pollindex] != null && this.data.results[pollindex].choice_set != null);
	}
	
	public EventPollJson.EventChoiceSet[] getChoices(int pollindex)
	{
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set : null;
	}
		
	/**
	 * Returns the poll's data.choices for any poll type, while getNumericChoices below returns
	 * them only when isNumericPoll is true.
	 */
	public String[] getNumericPollLabels(int pollindex)
	{
		return (getPoll(pollindex) != null && getPoll(pollindex).data != null) ? getPoll(pollindex).data.choices : null;
	}
	
	public String[] getNumericChoices(int pollindex)
	{
		return (getPoll(pollindex) != null && getPoll(pollindex).isNumericPoll())
				? getPoll(pollindex).data.choices
						: null;
	}
	
	/**
	 * -1 marks a missing poll.
	 */
	public long getPollID(int index)
	{
		return (getPoll(index) != null) ? getPoll(index).id : -1;
	}
	
	/**
	 * True when there is no previous result or the poll ids at index differ. If both events lack
	 * the poll, both give -1 and the poll counts as not new.
	 */
	public boolean isNewPoll(EventJson result, int index) {		
		return (result == null || getPollID(index) != result.getPollID(index));
	}
	
	/**
	 * On a tablet, a non-empty tablet URL is chosen first, then the phone URL, then an empty
	 * string. For example, a tablet with an empty tablet URL and a phone URL set gets the phone
	 * URL. The result is never null.
	 */
	public String getAdvertURL() {
		return (Utils.isTablet() && data != null && data.adurl_android_tablet != null && !data.adurl_android_tablet.isEmpty()) ? data.adurl_android_tablet : (data != null && data.adurl_android != null) ? data.adurl_android : "";
	}

	/**
	 * Because getAdvertURL never returns null, equals can be called on it directly; a null result
	 * counts as a new URL.
	 */
	public boolean isNewAdURL(EventJson result) {		
		return (result == null || !result.getAdvertURL().equals(getAdvertURL()));
	}
}
