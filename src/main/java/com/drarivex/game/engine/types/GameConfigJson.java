/*
 * Holds the game's configuration as public fields, each tagged with a JsonParsableAttribute whose
 * name gives its hyphenated key. The fields cover poll and vote intervals, a trivia time limit,
 * delays held as doubles, many display strings and a few flags. The optional debug menu is an
 * array of ConfigDebugEntry records. copy makes an independent deep copy by writing the object
 * through Java serialization and reading it back, so this class and every nested type it holds
 * must implement Serializable.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GameConfigJson implements Serializable {
	/**
	 * A fixed stream version, so the class descriptor that copy writes matches the class when the
	 * bytes are read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Intervals and the trivia limit are plain ints, so any of them left unassigned reads as 0
	 * rather than showing it was absent.
	 */
	@JsonParsableAttribute(name = "server-poll-interval")
	public int		serverPollInterval;

	@JsonParsableAttribute(name = "server-vote-interval")
	public int		serverVoteInterval;
	
	@JsonParsableAttribute(name = "trivia-max-time-in-millis")
	public int		triviaMaxTimeInMillis;

	/**
	 * This is the only top-level key here marked required = false. If it is never assigned, the
	 * array keeps Java's default of null, and callers must check before iterating it.
	 */
	@JsonParsableAttribute(name = "playalong-debug-menu", required = false)
	public ConfigDebugEntry[]	playalongDebugMenu;

	@JsonParsableAttribute(name = "home-intro-delay")
	public double	voiceHomeIntroDelay;

	@JsonParsableAttribute(name = "add-to-team-delay")
	public double	voiceAddedToTeamDelay;
	
	@JsonParsableAttribute(name = "voice-restart-title")
	public String	voiceRestartTitle;
	
	@JsonParsableAttribute(name = "voice-restart-message")
	public String	voiceRestartMessage;
	
	@JsonParsableAttribute(name = "voice-title-blinds-preview-playalong")
	public String	voiceTitleBlindsPreviewPlayalong;
	
	@JsonParsableAttribute(name = "voice-title-blinds-preview-summary")
	public String	voiceTitleBlindsPreviewSummary;
	
	@JsonParsableAttribute(name = "voice-blinds-delay")
	public double	voiceBlindsDelay;
	
	@JsonParsableAttribute(name = "voice-blinds-share")
	public String	voiceBlindsShare;
	
	@JsonParsableAttribute(name = "voice-blinds-share-yes")
	public String	voiceBlindsShareYes;
	
	@JsonParsableAttribute(name = "voice-blinds-share-no")
	public String	voiceBlindsShareNo;
	
	@JsonParsableAttribute(name = "voice-blinds-dur-delay")
	public double	voiceBlindsDurDelay;
	
	@JsonParsableAttribute(name = "voice-bonus-didnt-turn-in-preview")
	public String	voiceBonusDidntTurnInPreview;
	
	@JsonParsableAttribute(name = "voice-bonus-turned-in-preview")
	public String	voiceBonusTurnedInPreview;

	@JsonParsableAttribute(name = "voice-you-didnt-turn-for")
	public String	voiceYouDidntTurnFor;
	
	@JsonParsableAttribute(name = "voice-in-preview-you-didnt-turn")
	public String	voiceInPreviewYouDidntTurn;
	
	@JsonParsableAttribute(name = "voice-you-turned-for")
	public String	voiceYouTurnedFor;
	
	@JsonParsableAttribute(name = "voice-in-preview-you-turned")
	public String	voiceInPreviewYouTurned;
	
	@JsonParsableAttribute(name = "voice-title-enter-profile")
	public String	voiceTitleEnterProfile;
	
	@JsonParsableAttribute(name = "voice-help-enter-profile-homecoach")
	public String	helpEnterProfileHomecoach;
	
	@JsonParsableAttribute(name = "voice-singing-next")
	public String	voiceSingingNext;
	
	@JsonParsableAttribute(name = "voice-singing-now")
	public String	voiceSingingNow;
	
	@JsonParsableAttribute(name = "voice-title-blinds-during-singing-next")
	public String	voiceTitleBlindsDuringSingingNext;
	
	@JsonParsableAttribute(name = "voice-title-blinds-during-summary")
	public String	voiceTitleBlindsDuringSummary;
	
	@JsonParsableAttribute(name = "voice-title-blinds-during-playalong")
	public String	voiceTitleBlindsDuringPlayalong;
	
	@JsonParsableAttribute(name = "voice-winning-song-see-more-text")
	public String	voiceWinningSongSeeMoreText;
	
	@JsonParsableAttribute(name = "voice-winning-song-see-more-link")
	public String	voiceWinningSongSeeMoreLink;
	
	@JsonParsableAttribute(name = "voice-winning-song-html-android")
	public String	voiceWinningSongHtml;
	
	@JsonParsableAttribute(name = "voice-winning-song-html-android-tab")
	public String	voiceWinningSongHtmlTab;
	
	@JsonParsableAttribute(name = "voice-winning-song-text-android")
	public String	voiceWinningSongText;
	
	@JsonParsableAttribute(name = "voice-winning-song-error")
	public String	voiceWinningSongError;
	
	@JsonParsableAttribute(name = "voice-winning-song-soon")
	public String	voiceWinningSongSoon;
	
	@JsonParsableAttribute(name = "voice-winning-song-check")
	public String	voiceWinningSongCheck;
	
	@JsonParsableAttribute(name = "voice-week-summary-title")
	public String	voiceWeekSummaryTitle;
	
	@JsonParsableAttribute(name = "adsync-close-button")
	public String	adsyncCloseButton;
	
	@JsonParsableAttribute(name = "alerts-enabled")
	public boolean	alertsEnabled;
	
	/**
	 * Paired with appNotAvailableMessage below, and both keys end in -android.
	 */
	@JsonParsableAttribute(name = "app-not-available-android")
	public boolean	appNotAvailable;
	
	@JsonParsableAttribute(name = "app-not-available-text-android")
	public String	appNotAvailableMessage;
	
	public GameConfigJson() {
		super();
	}
	
	/**
	 * Returns a deep copy of orig by serializing it to an in-memory byte array and deserializing
	 * those bytes, so nested arrays such as playalongDebugMenu are duplicated, not shared. A null
	 * orig comes back as null. Any IOException or ClassNotFoundException is printed and also
	 * yields null, so callers must handle a null result.
	 */
	public static GameConfigJson copy(final GameConfigJson orig) {
		Object obj = null;
		try {
			// Write the object out to a byte array
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(orig);
			// Flushing and closing before toByteArray pushes any buffered block data into bos;
			// without this the read could hit a truncated stream.
			out.flush();
			out.close();
			
			// Make an input stream from the byte array and read a copy of the
			// object back in.
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(bos.toByteArray()));
			// The new instance's fields are restored from the bytes without running
			// GameConfigJson's own constructor.
			obj = in.readObject();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The cast holds because the stream contains only what was written from orig.
		return (GameConfigJson) obj;
	}
	
	/**
	 * One entry of the optional debug menu, where only title is marked required. It implements
	 * Serializable so that copy can write the playalongDebugMenu array.
	 */
	public static class ConfigDebugEntry implements Serializable {
		@ JsonParsableAttribute(required = true)
		public String	title;
		
		@ JsonParsableAttribute(required = false)
		public boolean	debug;
		
		@ JsonParsableAttribute(required = false)
		public String	host;
		
		@ JsonParsableAttribute(required = false)
		public String	apipath;
		
		@ JsonParsableAttribute(required = false)
		public String	slug;
		
		@ JsonParsableAttribute(required = false)
		public String	pollpath;
		
		private static final long	serialVersionUID	= 1L;
		
		/**
		 * Stores each argument as given, with no checks or defaults.
		 */
		public ConfigDebugEntry(final String pTitle, final boolean pDebug,
				final String pHost, final String pApiPath, final String pSlug,
				final String pPollPath) {
			title = pTitle;
			debug = pDebug;
			host = pHost;
			apipath = pApiPath;
			slug = pSlug;
			pollpath = pPollPath;
		}
		
		/**
		 * Leaves every field at its Java default, to be filled one field at a time.
		 */
		public ConfigDebugEntry() {
			super();
		}
	}
	
	/**
	 * Wraps a required trivia scoring block, and is Serializable like the other nested types.
	 */
	public static class ConfigPlayAlongScoringMessages implements Serializable {
		@ JsonParsableAttribute(required = true)
		public ConfigPlayAlongTriviaScoring	trivia;
		
		private static final long	serialVersionUID	= 1L;
	}
	
	public static class ConfigPlayAlongTriviaScoring implements Serializable {
		/**
		 * A bare annotation with no name or required value, so both take the annotation's
		 * defaults.
		 */
		@ JsonParsableAttribute
		public String	correct;
		
		private static final long	serialVersionUID	= 1L;
	}
}
