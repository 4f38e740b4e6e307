/*
 * Receives raw JSON replies or numeric error codes, each tagged with the originating request's
 * UUID.
 */
package com.drarivex.game.engine.requests;

import org.json.JSONObject;

public interface ResponseListener
{
    public void doResponseReceived(JSONObject response, String request);
    public void doError(String request, int response);
}
