/*
 * Persists per-contestant and per-event choices as int and float preferences through GameUtils,
 * building each key by formatting the ids into a fixed pattern. Each save/get pair shares one
 * pattern, so a get returns the caller's default until the matching save has run with the same
 * ids.
 */
package com.drarivex.homecoach.utils;

import com.drarivex.shared.engine.GameUtils;

public class HomeCoachUtils {

	/**
	 * The key holds only the contestant id, so one stored decision applies to that contestant
	 * across every event.
	 */
	private static final String BLINDS_PREVIEW_TURNED = "game_blinds_preview_turned_%d";
	public static void saveBlindPreviewDecision(long contestantId, int decision) {
		GameUtils.saveIntPref(String.format(BLINDS_PREVIEW_TURNED, contestantId), decision);
	}
	public static int getBlindPreviewDecision(long contestantId, int defaultDecision) {
		return GameUtils.getIntPref(String.format(BLINDS_PREVIEW_TURNED, contestantId), defaultDecision);
	}
	
	/**
	 * Event id comes first, then contestant id: event 7 and contestant 42 give
	 * "game_blinds_during_turned_7_42", so the same contestant has a separate value per event.
	 */
	private static final String BLINDS_DURING_TURNED = "game_blinds_during_turned_%d_%d";
	public static void saveBlindDuringDecision(long eventId, long contestantId, int decision) {
		GameUtils.saveIntPref(String.format(BLINDS_DURING_TURNED, eventId, contestantId), decision);
	}
	public static int getBlindDuringDecision(long eventId, long contestantId, int defaultDecision) {
		return GameUtils.getIntPref(String.format(BLINDS_DURING_TURNED, eventId, contestantId), defaultDecision);
	}
	
	/**
	 * Stores the chosen index per event and poll pair; the percentage below uses a different
	 * prefix, so both can coexist for the same ids.
	 */
	private static final String RATER_RATING = "game_rater_%d_%d";
	public static void saveRaterRating(long eventId, long pollId, int choiceIndex) {
		GameUtils.saveIntPref(String.format(RATER_RATING, eventId, pollId), choiceIndex);
	}
	public static int getRaterRating(long eventId, long pollId, int defaultChoice) {
		return GameUtils.getIntPref(String.format(RATER_RATING, eventId, pollId), defaultChoice);
	}
	
	private static final String RATER_RATING_PCT = "game_rater_percentage_%d_%d";
	public static void saveRaterPercentage(long eventId, long pollId, float pct) {
		GameUtils.saveFloatPref(String.format(RATER_RATING_PCT, eventId, pollId), pct);
	}
	public static float getRaterPercentage(long eventId, long pollId, float defaultPct) {
		return GameUtils.getFloatPref(String.format(RATER_RATING_PCT, eventId, pollId), defaultPct);
	}
	
}
