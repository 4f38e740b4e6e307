/*
 * Screen for when the game app is not available. It inflates game_not_available, shows the game
 * config's appNotAvailableMessage and blanks the title. It saves no state, claims no state and
 * shows no status panel. Its empty safeServerUpdate means the base class's profile caching is
 * skipped, although serverUpdate still stores mLastEvent.
 */
package com.drarivex.game.playalong;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;

public class GameAppNotAvailableController extends GameController {
    private TextView mSorryText;

    public GameAppNotAvailableController(CommonGameListener parent) {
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
        return R.layout.game_not_available;
    }

    /**
     * GameConfig must already hold a config, since its message is read without a null check.
     */
    public void attachView(View v) {
        GameConfigJson gameConfig = GameConfig.getInstance().getGameConfigJson();
        mSorryText = (TextView) v.findViewById(R.id.text_not_available);
        mSorryText.setText(gameConfig.appNotAvailableMessage);
        setActivityTitle("");
    }

    @Override
    public void onDestroyView() {
        // The TextView reference is dropped before the base class clears mView.
        mSorryText = null;
        super.onDestroyView();
    }
}
