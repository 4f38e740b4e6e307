/*
 * Screen for a connection problem. It inflates game_connection_problem, blanks the title and logs
 * an offline event each time its view is attached. It keeps no state, claims no states, shows no
 * status panel and ignores server updates, so no profile values are cached.
 */
package com.drarivex.game.playalong;

import android.os.Bundle;
import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

public class GameConnectionProblemController extends GameController {
    public GameConnectionProblemController(CommonGameListener parent) {
        super(parent);
    }

    public String getBundleKey() {
        return null;
    }

    public boolean canHandleState(String state) {
        return false;
    }

    public StatusPanelType statusPanelType() {
        return StatusPanelType.NONE;
    }

    @Override
    public void safeServerUpdate(EventJson result) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public void restoreFromSavedPrefs() {
    }

    public Bundle getBundle(Bundle savedInstanceState) {
        return savedInstanceState;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_connection_problem;
    }

    /**
     * attachView runs on every start, so the offline event is logged once per inflation.
     */
    public void attachView(View v) {
        setActivityTitle("");
        EchoAnalytics.getInstance().logHomeCoachOffline();
    }
}
