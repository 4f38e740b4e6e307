/*
 * Receives a user's parsed score, or one error signal on failure or cancellation.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.UserScoreJson;

public interface RequestUserScoreListener
{
    public void doUserScoreUpdate(UserScoreJson response);
    public void doUserScoreError();
}
