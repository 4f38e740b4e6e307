/*
 * Builds and shows a full-screen, title-less dialog that invites the player to enter the
 * competition, with all four of its texts taken from the game config's competition popup strings.
 * Each of the two buttons first notifies the optional listener and then dismisses the dialog. The
 * shown dialog is returned so the caller can also dismiss it or query it.
 */
package com.drarivex.gamecards.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameCardsConfigJson;

public class DialogEnterCompetition
{
    /**
     * Callbacks for the two buttons. Each one runs on the click, just before the dialog closes.
     */
    public static interface DialogEnterCompetitionListener
    {
        public void userPressedEnter();
        public void userPressedNoThanks();
    }

    /**
     * The listener may be null, and the dialog still closes on either button. The config singleton
     * must already hold its JSON, because its fields are read straight away.
     */
    public static Dialog showEnterCompDialog(Context context, final DialogEnterCompetitionListener listener)
    {
        final Dialog dialog = new Dialog(context);

        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_competition);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Set the custom text
        GameCardsConfigJson config = GameCardsConfig.getInstance().getGameConfigJson();

        // findViewById on the dialog only finds views after setContentView has inflated the
        // layout.
        TextView text_subtitle = (TextView) dialog.findViewById(R.id.text_subtitle);
        text_subtitle.setText(config.gamecardCompetitionPopupWin);

        TextView text_footer = (TextView) dialog.findViewById(R.id.text_footer);
        text_footer.setText(config.gamecardCompetitionPopupNote);

        TextView text_enter = (TextView) dialog.findViewById(R.id.text_entercompo);
        text_enter.setText(config.gamecardCompetitionPopupYes);

        TextView text_nothanks = (TextView) dialog.findViewById(R.id.text_nothanks);
        text_nothanks.setText(config.gamecardCompetitionPopupNo);


        FrameLayout nothanks_button = (FrameLayout) dialog.findViewById(R.id.layout_nothanks);
        nothanks_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                {
                    listener.userPressedNoThanks();
                }
                // The dialog is dismissed after the callback, so a listener that opens another
                // screen runs while this dialog is still showing.
                dialog.dismiss();
            }
        });

        FrameLayout enter_button = (FrameLayout) dialog.findViewById(R.id.layout_entercompo);
        enter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                {
                    listener.userPressedEnter();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }
}
