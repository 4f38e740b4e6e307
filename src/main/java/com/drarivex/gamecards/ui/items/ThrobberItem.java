/*
 * Pulsing view that scales one child image up by a fifth and back, over and over, using an
 * AnimatorSet. Each startThrobberAnim call builds a fresh set, and a listener on the shrink step
 * restarts the set when it ends, which makes the loop. stopThrobberAnim cancels the set, marking
 * the listener so the loop does not restart. destroy, which also runs when the view leaves its
 * window, stops the set and nulls every reference.
 */
package com.drarivex.gamecards.ui.items;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.gamecards.R;

/**
 * Generic animating circle Item
 */
public class ThrobberItem extends FrameLayout {

    private ImageView mImageThrobber;
    /**
     * Replaced on every start; null after destroy.
     */
    private AnimatorSet mAnimatorSet = new AnimatorSet();
    private Context mContext;

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window runs destroy, so a view attached again needs startThrobberAnim to
        // pulse.
        destroy();
        super.onDetachedFromWindow();
    }

    /**
     * After this the set is null. stopThrobberAnim checks for that, and startThrobberAnim builds
     * a new one.
     */
    public void destroy() {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        mAnimatorSet = null;
        mImageThrobber = null;
        mContext = null;
    }

    public ThrobberItem(Context context) {
        this(context, null);
        mContext = context;
    }

    public ThrobberItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public ThrobberItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {

            mImageThrobber = (ImageView)findViewById(R.id.image_tap_outer);

            mAnimatorSet = new AnimatorSet();
            // This set is replaced by the first startThrobberAnim call, so these settings only
            // matter until then.
            mAnimatorSet.setDuration(500);
            mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    public void startThrobberAnim() {
        if (mAnimatorSet != null) {
            // Cancelling marks the old listener, which would otherwise restart whatever set the
            // field holds once its own run ended.
            mAnimatorSet.cancel();
        }
        if (mImageThrobber == null) {
            // Found again here because destroy nulls the reference.
            mImageThrobber = (ImageView)findViewById(R.id.image_tap_outer);
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(500);
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        // Scales from 1.0 to 1.2 on both axes and back again, with each step taking the set's 500
        // ms duration.
        ObjectAnimator scale_out_x = ObjectAnimator.ofFloat(mImageThrobber, "scaleX", 1.0f, 1.2f);
        ObjectAnimator scale_out_y = ObjectAnimator.ofFloat(mImageThrobber, "scaleY", 1.0f, 1.2f);

        ObjectAnimator scale_in_x = ObjectAnimator.ofFloat(mImageThrobber, "scaleX", 1.2f, 1.0f);
        ObjectAnimator scale_in_y = ObjectAnimator.ofFloat(mImageThrobber, "scaleY", 1.2f, 1.0f);

        // restart the set once the scale-in ends, unless it was cancelled
        scale_in_x.addListener(new Animator.AnimatorListener() {
            // Cleared on each start, so a cancel from an earlier run does not block later
            // restarts.
            private boolean mCancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
                mCancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts the set the field holds at this moment, and stops looping once destroy
                // has nulled it.
                if (!mCancelled && mAnimatorSet != null) {
                    mAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                mCancelled = false;
            }
        });

        // The grow step runs first with both axes together, then the shrink step follows, so one
        // pulse takes 1000 ms.
        mAnimatorSet.play(scale_out_x).with(scale_out_y);
        mAnimatorSet.play(scale_in_x).after(scale_out_x).with(scale_in_y);
        mAnimatorSet.start();
    }

    public void stopThrobberAnim() {
        // Only a running set is cancelled; the cancel reaches its children and sets the listener's
        // flag.
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
        }
    }
}
