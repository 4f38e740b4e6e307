/*
 * Callback pair for acting on an opponent: challenging them back, or opening a replay of a recent
 * challenge.
 */
package com.drarivex.gamecards.ui.listeners;

import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameUserJson;

public interface ChallengeBackListener
{
    void userChallengeBackOpponent(GameUserJson opponent);
    void userViewOpponentReplay(GameRecentChallengesJson replay);
}
