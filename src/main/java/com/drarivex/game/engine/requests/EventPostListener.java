/*
 * Receives the parsed VoteResponseJson when an event post succeeds.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.VoteResponseJson;

public interface EventPostListener
{
    public void doServerUpdate(VoteResponseJson event);
}
