/*
 * Holds shared settings for the game cards screens: competition, share, help and coming-soon
 * texts, sfx delays and volumes, the results duration, retry limits, an email pattern and base
 * server addresses. Each public field is marked with JsonParsableAttribute under a hyphenated key
 * name that differs from the Java field name. copy makes an independent instance by serializing
 * this object to bytes and reading it back. The URL builders join a stored base address with the
 * app id, the user id and a fixed path, and delayBetweenServerApiRetriesMS turns the retry delay
 * into whole milliseconds.
 */
package com.drarivex.gamecards.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * stores 'shared' config settings.
 */
public class GameCardsConfigJson implements Serializable {
	/**
	 * copy writes and reads the object within the same running class, so both sides always share
	 * this id; changing it does not affect copy.
	 */
	private static final long serialVersionUID = 1L;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="competition-view-title" )
	public String gamecardCompetitionViewTitle;
	
	@JsonParsableAttribute( name="competition-view-text" )
	public String gamecardCompetitionViewText;
	
	@JsonParsableAttribute( name="competition-view-button" )
	public String gamecardCompetitionViewButton;
	
	@JsonParsableAttribute( name="competition-view-closed-title" )
	public String gamecardCompetitionViewClosedTitle;
	
	@JsonParsableAttribute( name="competition-view-closed-text" )
	public String gamecardCompetitionViewClosedText;
	
	@JsonParsableAttribute( name="competition-view-entered-text" )
	public String gamecardCompetitionViewEnteredText;
	
	@JsonParsableAttribute( name="competition-view-entered-button" )
	public String gamecardCompetitionViewEnteredButton;
	
	@JsonParsableAttribute( name="voice-competition-link")
	public String gamecardCompetitionLink;
	
	@JsonParsableAttribute( name="voice-competition-thanks-link")
	public String gamecardCompetitionThanksLink;
	
	/**
	 * Boxed Boolean, so it can stay null; unboxing a null value in a condition throws
	 * NullPointerException.
	 */
	@JsonParsableAttribute( name="voice-competition-closed")
	public Boolean gamecardCompetitionClosed;
	
	@JsonParsableAttribute( name="voice-competition-api")
	public String gamecardCompetitionUrl;
	
	@JsonParsableAttribute( name="voice-competition-popup-timeout")
	public Float gamecardCompetitionPopupTimeout;
	
	@JsonParsableAttribute( name="voice-competition-popup-note")
	public String gamecardCompetitionPopupNote;
	
	@JsonParsableAttribute( name="voice-competition-popup-win")
	public String gamecardCompetitionPopupWin;
	
	@JsonParsableAttribute( name="voice-competition-popup-yes")
	public String gamecardCompetitionPopupYes;
	
	@JsonParsableAttribute( name="voice-competition-popup-no")
	public String gamecardCompetitionPopupNo;	
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="card-sfx-results-delay")
	public Float gamecardSfxResultsDelay;
	
	@JsonParsableAttribute( name="card-sfx-round-delay")
	public Float gamecardSfxRoundDelay;
	
	@JsonParsableAttribute( name="card-sfx-game-volume")
	public Float gamecardSfxGameVolume;
	
	@JsonParsableAttribute( name="card-sfx-start-volume")
	public Float gamecardSfxStartVolume;
	
	@JsonParsableAttribute( name="card-sfx-round-volume")
	public Float gamecardSfxRoundVolume;
	
	@JsonParsableAttribute( name="card-sfx-results-volume")
	public Float gamecardSfxResultsVolume;
	
	@JsonParsableAttribute( name="card-results-duration")
	public Float gamecardResultsDuration;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="your-team-coming-soon")
	public Boolean gamecardYourTeamComingSoon;

	/**
	 * Base for the state, hand, challenges and cards URLs; the builders insert no separator before
	 * app_uid, so this value must already end with one.
	 */
	@JsonParsableAttribute( name="gamecard-state-url")
	public String gamecardStateUrl;
	
	/**
	 * Base only for getGameAvatarsUrl, which puts "/avatars/" between the app id and the user id
	 * rather than after both.
	 */
	@JsonParsableAttribute( name="gamecard-avatar-url")
	public String gamecardAvatarUrl;
	
	/**
	 * Returned unchanged by getGameProfileUrl; no ids are appended.
	 */
	@JsonParsableAttribute( name="server-users-profile")
	public String gamecardProfileUrl;
	
	/**
	 * Returned unchanged by getGameScoreboardUrl.
	 */
	@JsonParsableAttribute( name="gamecard-leaderboard-url")
	public String gamecardLeaderboardUrl;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="leaderboard-share-text")
	public String gamecardLeaderboardShareText;
	
	@JsonParsableAttribute( name="leaderboard-share-text-no-rank")
	public String gamecardLeaderboardShareTextNoRank;
	
	@JsonParsableAttribute( name="card-game-share-win")
	public String gamecardShareWin;
	
	@JsonParsableAttribute( name="card-game-share-lost")
	public String gamecardShareLost;
	
	@JsonParsableAttribute( name="card-game-share-draw")
	public String gamecardShareDraw;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
		
	@JsonParsableAttribute( name="help-manage-1")
	public String helpManage1;
	
	@JsonParsableAttribute( name="help-manage-2")
	public String helpManage2;
	
	@JsonParsableAttribute( name="help-manage-3")
	public String helpManage3;
	
	@JsonParsableAttribute( name="help-manage-4")
	public String helpManage4;
	
	@JsonParsableAttribute( name="help-manage-5")
	public String helpManage5;
	
	@JsonParsableAttribute( name="help-profile-1" )
	public String helpProfile1;
	
	@JsonParsableAttribute( name="help-profile-2" )
	public String helpProfile2;
	
	@JsonParsableAttribute( name="help-profile-3" )
	public String helpProfile3;
	
	@JsonParsableAttribute( name="help-yourteam-1" )
	public String helpYourTeam1;
	
	@JsonParsableAttribute( name="help-yourteam-2" )
	public String helpYourTeam2;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="help-gameover-1" )
	public String helpGameOver1;
	
	@JsonParsableAttribute( name="help-gameover-2" )
	public String helpGameOver2;
	
	@JsonParsableAttribute( name="help-gameover-3" )
	public String helpGameOver3;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="gamecard-max-num-api-retries")
	public int gamecardMaxNumApiRetries;
	
	/**
	 * delayBetweenServerApiRetriesMS multiplies this by 1000, so the value is read as seconds; it
	 * is a Float while the retry count above is a primitive int that starts at 0 rather than null.
	 */
	@JsonParsableAttribute( name="gamecard-delay-between-api-retries")
	public Float gamecardDelayBetweenApiRetries;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute(name="email-regexp")
	public String emailRegexp = null;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	@JsonParsableAttribute( name="coming-soon-popup-title" )
	public String gamecardComingSoonPopupTitle;

	@JsonParsableAttribute( name="coming-soon-popup-message" )
	public String gamecardComingSoonPopupMessage;

	@JsonParsableAttribute( name="coming-soon-popup-starting" )
	public String gamecardComingSoonPopupStarting;
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	/** used to 'copy' the settings object (deep copy via serialization). */
	public static GameCardsConfigJson copy( GameCardsConfigJson orig ) {
		// Stays null if either catch block runs, so callers get null instead of an exception when
		// the copy fails.
		GameCardsConfigJson clone = null;
		
		ObjectOutputStream out;
		ByteArrayOutputStream bos;
		
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream( bos );
			out.writeObject( orig );
			// Flushing and closing push any bytes still buffered in the object stream into bos;
			// reading back a partial buffer would throw on readObject.
			out.flush();
			out.close();
			
			// Every field type here is a String, Float, Boolean or int, all serializable, so the
			// round trip rebuilds the whole object; if orig is null, null is written and read
			// back, and null is returned.
			ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bos.toByteArray() ) );
			clone = (GameCardsConfigJson) in.readObject();
		}
		catch (IOException e) {
			// After printing the trace, execution falls through and returns null.
			e.printStackTrace();
		}
		catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		
		return clone;
	}
	
	/* ----------------------------------------------------------------------------------------------------------------------------------------- */
	
	/** returns the game card state url (used to get the current state of the game). */
	public String getGameCardStateUrl(String app_uid, String user_id) {
		// Example: gamecardStateUrl "s/", app_uid "a1", user_id "u7" gives "s/a1/u7/state"; a null
		// base becomes the text "null" through string concatenation.
		return gamecardStateUrl + app_uid + "/" + user_id + "/state";
	}
	
	/** returns the game card hand url (used to retreive the hand of cards). */
	public String getGameCardHandUrl(String app_uid, String user_id) {
		// Same prefix as the state URL, ending in "/team" with no trailing slash.
		return gamecardStateUrl + app_uid + "/" + user_id + "/team";
	}
	
	public String getGameRecentChallangesUrl(String app_uid, String user_id) {
		// Same prefix, ending in "/challenges".
		return gamecardStateUrl + app_uid + "/" + user_id + "/challenges";
	}
	
	/** returns the game cards url (used to retreive all of the cards available). */
	public String getGameCardsUrl(String app_uid, String user_id) {
		// Unlike the three builders above, this URL ends with a trailing slash: "s/a1/u7/cards/"
		// for the example values.
		return gamecardStateUrl + app_uid + "/" + user_id + "/cards/";
	}
	
	/** returns the game avatars url (used to retreive all of the avatars available). */
	public String getGameAvatarsUrl(String app_uid, String user_id) {
		// Example: gamecardAvatarUrl "v/", app_uid "a1", user_id "u7" gives "v/a1/avatars/u7/".
		return gamecardAvatarUrl + app_uid + "/avatars/" + user_id + "/";
	}
	
	/** returns the game profile url (used to retreive the user's profile details). */
	public String getGameProfileUrl() {
		return gamecardProfileUrl;
	}
	
	public String getGameCompetitionUrl() {
		// Returns the raw "voice-competition-api" value with nothing appended.
		return gamecardCompetitionUrl;
	}
		
	/** returns the scoreboard (used to retreive the user's leaderboard details). */
	public String getGameScoreboardUrl() {
		return gamecardLeaderboardUrl;
	}
	
	public int delayBetweenServerApiRetriesMS() {
		// Unboxes gamecardDelayBetweenApiRetries, so a null value throws NullPointerException
		// here; 1.5 seconds gives 1500.0.
		float result = gamecardDelayBetweenApiRetries * 1000.0f; 
		// The cast truncates toward zero, so 0.0015 seconds gives 1.5 and returns 1; NaN gives 0
		// and values past the int range clamp to Integer.MAX_VALUE.
		return (int)result;
	}
}
