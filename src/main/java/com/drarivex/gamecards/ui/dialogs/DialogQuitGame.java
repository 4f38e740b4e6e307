package com.drarivex.gamecards.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;

/**
 * Asks the player to confirm leaving a match. It uses the two-button layout of DialogErrorMessage,
 * with cancel and quit buttons.
 */
public class DialogQuitGame
{
    public static interface DialogQuitGameListener
    {
        public void userPressedCancel();
        public void userPressedQuit();
    }

    /**
     * Shows the dialog at once. A null listener is allowed, and each button then just dismisses.
     */
    public static void showQuitDialog(Activity activity, String title, String text, final DialogQuitGameListener listener)
    {
        final Dialog dialog = new Dialog(activity);

        // This must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        TextView text_title = (TextView)dialog.findViewById(R.id.text_title);
        text_title.setText(title);

        TextView text_body = (TextView)dialog.findViewById(R.id.text_body);
        text_body.setText(text);

        TextView text_cancel = (TextView)dialog.findViewById(R.id.dialog_text_cancel);
        text_cancel.setText(activity.getResources().getString(R.string.error_cancel));

        TextView text_quit = (TextView)dialog.findViewById(R.id.dialog_text_confirm);
        text_quit.setText(activity.getResources().getString(R.string.quit_game_button));

        RelativeLayout cancelbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_button_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // The callback runs before dismiss, for both buttons.
                    listener.userPressedCancel();
                }
                dialog.dismiss();
            }
        });

        RelativeLayout quitbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_button_confirm);
        quitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.userPressedQuit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
