/*
 * Shows a short status message with a success or error icon as a popup centred over a given root
 * view. newInstance inflates the view and looks up its text view, setText and setIcon fill it, and
 * popup wraps it in a new PopupWindow sized to its measured content. Each popup posts a delayed
 * runnable that dismisses the window after a time read from resources. Detaching the view cancels
 * any dismissal still pending.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarivex.core.R;

public class SocialUpdatePopUp extends FrameLayout {
    /**
     * Assigned only in onFinishInflate, so it stays null if the view is built with a constructor
     * instead of being inflated.
     */
    private TextView mText;
    private PopupWindow mPopupWindow = null;
    /**
     * Dismisses whichever window the most recent popup call created; it is posted on this view's
     * message queue.
     */
    private final Runnable mPopupDismisser = new Runnable() {
        @Override
        public void run() {
            mPopupWindow.dismiss();
        }
    };
    private final long mPopupDisplayTime = getResources().getInteger(R.integer.social_popup_display_time);

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending dismissal so the runnable does not run after the view has left its
        // window.
        removeCallbacks(mPopupDismisser);
    }

    public SocialUpdatePopUp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SocialUpdatePopUp(Context context) {
        this(context, null);
    }

    public SocialUpdatePopUp(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setText(int resourceId) {
        mText.setText(resourceId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.social_popup_text);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Measured bounded by the screen size; popup() measures again so the current text and icon
        // set by setText and setIcon are sized.
        measure(MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST));
    }


    public void popup(View rootView) {
        mPopupWindow = new PopupWindow(getContext());
        mPopupWindow.setAnimationStyle(R.style.SocialPopupAnimationStyle);
        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setContentView(this);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        measure(MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST));
        int popupWidth = getMeasuredWidth();
        int popupHeight = getMeasuredHeight();
        mPopupWindow.setWidth(popupWidth);
        mPopupWindow.setHeight(popupHeight);
        // Offsets from the root's top-left corner centre the popup: a 1080-pixel-wide root and a
        // 400-pixel-wide popup give x = (1080 - 400) / 2 = 340.
        mPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT,
                (rootView.getMeasuredWidth() - popupWidth) / 2,
                (rootView.getMeasuredHeight() - popupHeight) / 2);
        postDelayed(mPopupDismisser, mPopupDisplayTime);
    }

    public static SocialUpdatePopUp newInstance(Context context) {
        // Inflates without a parent; the cast requires the layout's root element to be this class.
        return (SocialUpdatePopUp) LayoutInflater.from(context).inflate(R.layout.cv_social_update_popup, null);
    }

    public void setIcon(boolean success) {
        Drawable icon = success ? getResources().getDrawable(R.drawable.ic_action_accept)
                : getResources().getDrawable(R.drawable.ic_action_error);
        // Places the icon above the text at its intrinsic size.
        mText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
