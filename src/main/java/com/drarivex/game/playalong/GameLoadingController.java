/*
 * Loading screen. It inflates game_loading and blanks the activity title. Unlike the not-available
 * and connection-problem controllers, it reports BUNDLE_KEY from getBundleKey. It saves and
 * restores nothing, claims no state, shows no status panel, and ignores server updates apart from
 * the base class storing mLastEvent.
 */
package com.drarivex.game.playalong;

import android.os.Bundle;
import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;

public class GameLoadingController extends GameController {
    public static final String TAG = "GameLoadingController";
    public static final String BUNDLE_KEY = "GameLoadingControllerKEY";

    public GameLoadingController(CommonGameListener parent) {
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

    /**
     * The incoming bundle is returned unchanged, since this controller adds nothing to it.
     */
    public Bundle getBundle(Bundle savedInstanceState) {
        return savedInstanceState;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_loading;
    }

    public void attachView(View v) {
        setActivityTitle("");
    }
}
