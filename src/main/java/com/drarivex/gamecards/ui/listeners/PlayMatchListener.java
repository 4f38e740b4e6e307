/*
 * Callbacks a match screen fires as the user plays: choosing an opponent, card or category,
 * playing a card, finishing a replay round, and leaving, closing or restarting the game.
 */
package com.drarivex.gamecards.ui.listeners;

import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.items.CardItem;

public interface PlayMatchListener
{
    void userSelectedPlayAgain();
    void userSelectedOpponent(GameUserJson user);
    void userSelectedQuitGame();
    void userSelectedManageTeam();
    void userSelectedCard(Integer pos);
    void userSelectedCategory(CardItem.CardCategory category, String key);
    void userPlayedCard();
    void replayRoundCompleted();
    void userSelectedCloseGame();
}
