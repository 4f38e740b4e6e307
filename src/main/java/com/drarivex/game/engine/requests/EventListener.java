/*
 * Callbacks through which EventHandler delivers events, rate-limit notices and connection problems
 * to the game.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.EventJson;

public interface EventListener
{
    public void doServerUpdate(EventJson event);
    public void activateOfflineRater(boolean rateLimited);
    public void activateConnectionProblem();
    public void activateSorryWeAreNotHere();
}
