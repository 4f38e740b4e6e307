/*
 * Screen shown when the user is not there. It inflates game_not_here, blanks the title and logs
 * the same offline event as the connection-problem screen. It reports BUNDLE_KEY, adds nothing to
 * bundles, claims no state, shows no status panel, and its empty safeServerUpdate skips the base
 * class's profile caching.
 */
package com.drarivex.game.playalong;

import android.os.Bundle;
import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

public class GameSorryNotHereController extends GameController {
    public static final String TAG = "GameSorryNotHereController";
    public static final String BUNDLE_KEY = "GameSorryNotHereControllerKEY";

    public GameSorryNotHereController(CommonGameListener parent) {
        super(parent);
    }

    public String getBundleKey() {
        return BUNDLE_KEY;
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
        return R.layout.game_not_here;
    }

    /**
     * The offline event is logged each time the view is attached, that is once per start.
     */
    public void attachView(View v) {
        setActivityTitle("");
        EchoAnalytics.getInstance().logHomeCoachOffline();
    }
}
