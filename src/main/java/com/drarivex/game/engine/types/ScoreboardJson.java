package com.drarivex.game.engine.types;

/**
 * The answer to ScoreboardRequest. No field of it is read anywhere.
 */
public class ScoreboardJson {

	public ScoreboardJson() {
		super();
	}
}
