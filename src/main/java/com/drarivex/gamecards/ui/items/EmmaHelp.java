package com.drarivex.gamecards.ui.items;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.gamecards.R;

/***
 * EmmaHelp class helps out coach Emma (or Marvin) with her little speech slideshow
 *
 * The view provided should contain the help text view and the Emma and Marvin images.
 */

public class EmmaHelp {

    /**
     * Any value other than EMMA shows the Marvin image.
     */
    public enum TipPresenter {
        EMMA,
        MARVIN
    }

    public enum AnimateDir {
        FROM_TOP,
        FROM_BOTTOM,
        FROM_LEFT,
        FROM_RIGHT
    }

    // Set up member control widgets
    private TextView mTextHelp;
    private FrameLayout mEmmaView = null;
    private ImageView mImageEmma;
    private ImageView mImageMarvin;
    /**
     * Replaced by a new set in the constructor.
     */
    private AnimatorSet mAnimatorSet = new AnimatorSet();

    /**
     * With a null view every widget stays null. setHelpText then does nothing, but hide and show
     * throw.
     */
    public EmmaHelp(FrameLayout view) {

        // If view is valid, set our control objects from our helpful guide, coach Emma
        if (view != null) {
            mEmmaView = view;
            mTextHelp = (TextView) view.findViewById(R.id.text_help);
            mImageEmma = (ImageView) view.findViewById(R.id.image_emma);
            mImageMarvin = (ImageView) view.findViewById(R.id.image_marvin);
        }

        // Create our animation
        mAnimatorSet = new AnimatorSet();
        // The duration set on the AnimatorSet applies to every animation later added to it.
        mAnimatorSet.setDuration(500);
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void setHelpText(String help_text, TipPresenter presenter) {

        // Set our on-screen message
        if (mTextHelp != null) {
            mTextHelp.setText(help_text);
        }

        // Set mascot animation item
        if (mImageEmma != null && mImageMarvin != null) {
            mImageEmma.setVisibility(View.GONE);
            mImageMarvin.setVisibility(View.GONE);
            // A null presenter also shows Marvin.
            if (presenter == TipPresenter.EMMA) {
                mImageEmma.setVisibility(View.VISIBLE);
            } else {
                mImageMarvin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The animator set is not stopped here. hide and show throw after this.
     */
    public void destroy() {
        mTextHelp = null;
        mEmmaView = null;
        mImageEmma = null;
        mImageMarvin = null;
    }

    public void hide() {
        mEmmaView.setVisibility(View.GONE);
    }

    /**
     * The alpha starts at 0 so the view does not flash at its final place before the 100 ms start
     * delay ends. Slide offsets use the Emma image's size even when Marvin is shown. Before that
     * image has been measured the size is 0, so the view only fades in.
     */
    public void show(boolean animate_in, AnimateDir dir) {

        // Set visibility of coach Emma / coach Marvin view
        mEmmaView.setVisibility(View.VISIBLE);
        mEmmaView.setAlpha(0.0f);

        // Fade and move the help view in
        ObjectAnimator alpha_in = ObjectAnimator.ofFloat(mEmmaView, "alpha", 0.0f, 1.0f);
        ObjectAnimator move_in;
        switch (dir) {
            case FROM_LEFT:
                move_in = ObjectAnimator.ofFloat(mEmmaView, "translationX", -mImageEmma.getWidth(), 0);
                break;
            case FROM_BOTTOM:
                move_in = ObjectAnimator.ofFloat(mEmmaView, "translationY", -mImageEmma.getHeight(), 0);
                break;
            case FROM_TOP:
                move_in = ObjectAnimator.ofFloat(mEmmaView, "translationY", mImageEmma.getHeight(), 0);
                break;
            case FROM_RIGHT:
            default:
                move_in = ObjectAnimator.ofFloat(mEmmaView, "translationX", mImageEmma.getWidth(), 0);
                break;
        }
        // A copy of the constructor's empty set, so animators from an earlier show do not play again.
        final AnimatorSet animatorSet = mAnimatorSet.clone();
        animatorSet.play(alpha_in).with(move_in).after(100);

        // ...and bring it on!
        animatorSet.start();
    }

}
