/*
 * Shows a full-screen, title-less dialog with a caller-supplied title, body and two button labels.
 * It reports which button was pressed through an optional listener, then dismisses itself. The
 * dialog is returned after it has been shown.
 */
package com.drarivex.gamecards.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;

public class DialogErrorMessage
{
    /**
     * Only one of the two methods runs per dialog, because each button dismisses the dialog after
     * its callback.
     */
    public static interface DialogErrorMessageListener
    {
        public void userPressedConfirm();
        public void userPressedCancel();
    }

    /**
     * The strings are placed into the layout's text views exactly as given. The listener may be
     * null, and then the buttons only close the dialog.
     */
    public static Dialog showErrorDialog(Context context,
                                         String title, String body, String button_confirm, String button_cancel,
                                         final DialogErrorMessageListener listener)
    {
        final Dialog dialog = new Dialog(context);

        // The feature must be requested before setContentView, or Android rejects the request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // MATCH_PARENT on both axes stretches the window to the whole screen, so the transparent
        // area around the layout covers the content behind it.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        TextView text_title = (TextView)dialog.findViewById(R.id.text_title);
        text_title.setText(title);

        TextView text_body = (TextView)dialog.findViewById(R.id.text_body);
        text_body.setText(body);

        TextView text_cancel = (TextView)dialog.findViewById(R.id.dialog_text_cancel);
        text_cancel.setText(button_cancel);

        TextView text_confirm = (TextView)dialog.findViewById(R.id.dialog_text_confirm);
        text_confirm.setText(button_confirm);

        // The cancel text and confirm text sit inside these separate clickable layouts, and the
        // click handlers are attached to the layouts.
        RelativeLayout cancelbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_button_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.userPressedCancel();
                }
                dialog.dismiss();
            }
        });

        RelativeLayout quitbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_button_confirm);
        // This is the confirm button; it triggers userPressedConfirm.
        quitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.userPressedConfirm();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }
}
