/*
 * Shows a fixed profile-entry screen while the app waits, with no reaction to server data.
 * attachView reads the title and help text from the shared game config and creates a chair that
 * turns and then shows a throbber. It hides the main button and shows the help popup. The owning
 * controller has to call setParent before the view starts, because attachView reaches the activity
 * through mParent.
 */
package com.drarivex.homecoach.intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.items.EmmaHelp;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.TheChair;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Utils;

public class HomeCoachEnterProfile extends GameSubViewBase {
    /**
     * Created in attachView only when the chair container exists in the layout; otherwise it stays
     * null and the throbber step is skipped.
     */
    private TheChair mTheChair;

    public HomeCoachEnterProfile() {
        super();

        mTheChair = null;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_enter_profile;
    }

    @Override
    public void attachView(View view) {
        // The inflater comes from the application context rather than the view, and is handed to
        // the chair to build its layout.
        LayoutInflater inf = (LayoutInflater) AppContextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView playalongTitle = (TextView) view.findViewById(R.id.homecoach_title);
        if (playalongTitle != null) {
            GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
            if (config != null) {
                playalongTitle.setText(config.voiceTitleEnterProfile);

            }
        }

        FrameLayout theChairHolder = (FrameLayout) view.findViewById(R.id.chair_container);
        if (theChairHolder != null) {
            // Relies on mParent already being set; HomeCoachFirstRunController does this right
            // after construction.
            mTheChair = new TheChair(mParent.getActivity());
            mTheChair.createChair(inf, theChairHolder);

            if (mTheChair != null) {
                // The second argument is passed as true, so the chair goes to the turned pose as
                // part of building the screen.
                mTheChair.animateChair(TheChair.ChairDirection.TURNED, true);
            }
        }

        // hide the button
        ImageButton theButton = (ImageButton) view.findViewById(R.id.the_button);
        // The button is disabled as well as hidden, so it cannot be triggered on this screen.
        if (theButton != null) {
            theButton.setEnabled(false);
            theButton.setVisibility(View.INVISIBLE);
        }

        //show the emma help popup
        EmmaHelp emmaHelp = new EmmaHelp((FrameLayout) view.findViewById(R.id.frag_help_emma_enter_name));
        // The popup is hidden before show is called, so it starts from its hidden state each time
        // this view is attached.
        emmaHelp.hide();
        emmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_LEFT : EmmaHelp.AnimateDir.FROM_LEFT);
        GameConfigJson helpConfig = GameConfig.getInstance().getGameConfigJson();
        // With no config loaded, the popup is shown without setting its help text.
        if (helpConfig != null) {
            emmaHelp.setHelpText(helpConfig.helpEnterProfileHomecoach, EmmaHelp.TipPresenter.EMMA);
        }

        if (mTheChair != null) {
            // Runs last, after the chair has been created and turned.
            mTheChair.showThrobber(true);
        }
    }

    @Override
    public void safeServerUpdate(EventJson result) { }

    @Override
    public void doAnimateViewIn() { }

    @Override
    public void onDestroyView() { }
}
