/*
 * Displays one answer button of a quiz, with a letter badge, a label, a selection frame, a fill, a
 * percentage bar and a correct or incorrect mark. createChoice must run first: it inflates the
 * layout, looks up every view and wires click and first-layout callbacks to the
 * GameQuizChoiceListener, reporting mChoiceIndex. setStyle and setColor then fix how the button
 * looks, and setChoiceSelected redraws it for each answering step, growing the percentage bar in
 * poll style through setFillPct. The views are built by createChoice rather than by the fragment
 * lifecycle, and getView returns that result.
 */
package com.drarivex.homecoach.quiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.ui.views.AutoResizeTextView;

public class GameQuizChoice extends Fragment {
    /**
     * Alpha values used by setChoiceSelected; dimmed choices are drawn at 60% opacity.
     */
    private static final float NORMAL = 1.0f;
    private static final float DIMMED = 0.6f;

    public enum ChoiceStyle {
        TRIVIA,
        POLL
    }

    public enum ChoiceColor {
        CHOICE_A,
        CHOICE_B,
        CHOICE_C,
        CHOICE_D
    }

    private View mView;
    private ImageView mChoiceBorder = null;
    private ImageView mChoiceFill = null;
    /**
     * A plain View used as a horizontal bar; its scaleX is the fraction shown, with 1.0 meaning
     * full width.
     */
    private View mChoicePercentageFill = null;
    /**
     * The scaleX that the bar's next animation starts from; it is set only when an animation ends
     * and is reset to 0 whenever the bar is hidden.
     */
    private float mCurrentPercentage = 0.0f;
    private ImageView mChoiceIcon = null;
    private ImageView mImageCorrectTick = null;
    private ImageView mImageIncorrectTick = null;
    private AutoResizeTextView mTextChoice = null;
    private TextView mTextChoicePct = null;
    /**
     * Read by setChoiceSelected to choose between the trivia and poll branches, so it must be set
     * before the redraws that depend on it.
     */
    private ChoiceStyle mChoiceStyle = ChoiceStyle.TRIVIA;
    /**
     * Reported back to the listener on click and on first layout, letting one listener tell the
     * buttons apart.
     */
    private int mChoiceIndex = 0;
    private GameQuizChoiceListener mListener = null;
    /**
     * Resolved when the fragment object is created, so AppContextProvider must already hold a
     * context at that point.
     */
    private Resources mResources = AppContextProvider.getContext().getResources();

    public GameQuizChoice() {
    }

    public void setListener(GameQuizChoiceListener listener) {
        mListener = listener;
    }

    public void setStyle(ChoiceStyle style) {
        mChoiceStyle = style;
    }

    public void setChoiceIndex(int choiceIndex) {
        mChoiceIndex = choiceIndex;
    }

    // Sets the text value and resizes the font size to fit inside the text view.
    public void setLabel(String text) {
        mTextChoice.setText(text);
    }

    public void setLabelPct(double pct) {
        // Appends a percent sign to GameUtils' formatting of pct; the text stays hidden until
        // setChoiceSelected shows it in poll style.
        String txt = GameUtils.percentAsString(pct) + "%";
        mTextChoicePct.setText(txt);
    }

    private void setFillPct(final float pct) {
        // Animate the fill from the current percentage to pct.
        mChoicePercentageFill.setPivotX(0.0f);
        mChoicePercentageFill.setVisibility(View.VISIBLE);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoicePercentageFill, "scaleX", mCurrentPercentage,
                pct);
        objectAnimator.setDuration(500);
        objectAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Recorded only at the end, so a new call made while an animation is still running
                // starts from the older value.
                mCurrentPercentage = pct;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

        });
        objectAnimator.start();
    }

    public float getLabelFontSize() {
        // Reports the size in pixels, as TextView.getTextSize does.
        return mTextChoice.getTextSize();
    }

    public void setLabelFontSize(float size) {
        // A bare float passed to setTextSize is read in scaled pixels.
        mTextChoice.setTextSize(size);
    }

    /**
     * Each letter sets a matching badge, spoken description, frame, selected fill and bar colour;
     * the views must exist, so call this after createChoice.
     */
    public void setColor(ChoiceColor color) {
        switch (color) {
            case CHOICE_A: {
                mChoiceIcon.setImageResource(R.drawable.btn_a_badge);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceA));
                mChoiceBorder.setImageResource(R.drawable.btn_a_selected_frame);
                mChoiceFill.setImageResource(R.drawable.btn_a_selected);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_pink);
                break;
            }
            case CHOICE_B: {
                mChoiceIcon.setImageResource(R.drawable.btn_b_badge);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceB));
                mChoiceBorder.setImageResource(R.drawable.btn_b_selected_frame);
                mChoiceFill.setImageResource(R.drawable.btn_b_selected);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_orange);
                break;
            }
            case CHOICE_C: {
                mChoiceIcon.setImageResource(R.drawable.btn_c_badge);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceC));
                mChoiceBorder.setImageResource(R.drawable.btn_c_selected_frame);
                mChoiceFill.setImageResource(R.drawable.btn_c_selected);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_green);
                break;
            }
            case CHOICE_D: {
                mChoiceIcon.setImageResource(R.drawable.btn_d_badge);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceD));
                mChoiceBorder.setImageResource(R.drawable.btn_d_selected_frame);
                mChoiceFill.setImageResource(R.drawable.btn_d_selected);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_blue);
                break;
            }
        }

        // The selected fill starts hidden but, being INVISIBLE rather than GONE, still takes its
        // layout space.
        mChoiceFill.setVisibility(View.INVISIBLE);
    }

    /** Set whether the choice button is selected in any way. This method also controls whether the choice is 'dimmed'
     * after answering, and whether its answer-correctness symbol is shown.
     *
     * @param selected          - true if the choice button is selected, or false otherwise.
     * @param hasBorder         - true if the choice button has a border, or false otherwise.
     * @param dimAfterAnswering - whether the button should be drawn at <100% opacity after answering.
     * @param isCorrect         - true if the choice represents the correct answer, or false otherwise.
     * @param isAnswering       - whether the user is still answering; currently unused.
     * @param answerWasSubmitted- has an answer been submitted
     * @param showCorrectSymbol - whether to show a tick or a cross for this choice
     * @param pct               - what percentage of people voted for this choice
     */
    public void setChoiceSelected(boolean selected,
                                  boolean hasBorder,
                                  boolean dimAfterAnswering,
                                  boolean isCorrect,
                                  boolean isAnswering,
                                  boolean answerWasSubmitted,
                                  boolean showCorrectSymbol,
                                  float pct) {

        // The frame shows only once an answer was submitted and this choice has a border; GONE
        // removes it from the layout.
        mChoiceBorder.setVisibility((answerWasSubmitted && hasBorder) ? View.VISIBLE : View.GONE);

        // Dimming applies only after submission; before that, everything is reset to full opacity
        // so earlier dimming does not persist.
        if (answerWasSubmitted) {
            mChoiceBorder.setAlpha(dimAfterAnswering ? DIMMED : NORMAL);
            mChoiceIcon.setAlpha(dimAfterAnswering ? DIMMED : NORMAL);
            mTextChoicePct.setAlpha(dimAfterAnswering ? DIMMED : NORMAL);
            mTextChoice.setAlpha(dimAfterAnswering ? DIMMED : NORMAL);
        } else {
            mChoiceBorder.setAlpha(NORMAL);
            mChoiceIcon.setAlpha(NORMAL);
            mTextChoicePct.setAlpha(NORMAL);
            mTextChoice.setAlpha(NORMAL);
        }

        // The marks and the percentage text are hidden on every call and shown again below only
        // when this call asks for them.
        mImageCorrectTick.setVisibility(View.GONE);
        mImageIncorrectTick.setVisibility(View.GONE);
        mTextChoicePct.setVisibility(View.GONE);

        if (mChoiceStyle == ChoiceStyle.TRIVIA) {
            // In trivia style the fill follows selection directly, and an unselected fill is
            // removed from the layout with GONE.
            mChoiceFill.setVisibility(selected ? View.VISIBLE : View.GONE);

            // True when dimAfterAnswering and isCorrect are both set, whatever answerWasSubmitted
            // is; such a choice gets the full-width bar at scaleX 1 in place of the selected fill.
            boolean correctAndAnswered = dimAfterAnswering && isCorrect;
            if( correctAndAnswered ) {
                mChoicePercentageFill.setVisibility(View.VISIBLE);
                mChoicePercentageFill.setScaleX(1.0f);
                mChoiceFill.setVisibility(View.INVISIBLE);
            } else {
                mChoicePercentageFill.setVisibility(View.INVISIBLE);
                // Resetting to 0 means a later animation grows from empty instead of from an old
                // width.
                mCurrentPercentage = 0.0f;
            }
        } else {    // ChoiceStyle.POLL
            // In poll style the selected fill is never shown. After submission, the label and the
            // animated bar both show pct; for example, pct 0.4 ends at scaleX 0.4, and the same
            // value goes to percentAsString for the text.
            if (answerWasSubmitted) {
                setLabelPct(pct);
                setFillPct(pct);
                mTextChoicePct.setVisibility(View.VISIBLE);
                mChoiceFill.setVisibility(View.INVISIBLE);
            } else {
                mChoicePercentageFill.setVisibility(View.INVISIBLE);
                mCurrentPercentage = 0.0f;
            }
        }

        if (showCorrectSymbol) {
            // Loaded on each call and attached with setAnimation to whichever mark isCorrect
            // selects.
            Animation zoomInAnimation = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
            if (isCorrect) {
                mImageCorrectTick.setVisibility(View.VISIBLE);
                mImageCorrectTick.setAnimation(zoomInAnimation);
            } else {
                mImageIncorrectTick.setVisibility(View.VISIBLE);
                mImageIncorrectTick.setAnimation(zoomInAnimation);
            }
        }

        // getView is null until createChoice has run; requestLayout makes the container re-measure
        // after the visibility changes above.
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    @Override
    public View getView() {
        // Returns the view stored by createChoice rather than one created through onCreateView,
        // and is null before createChoice.
        return mView;
    }

    public void createChoice(LayoutInflater layoutInflater, ViewGroup container) {
        // With a non-null container, inflate attaches the layout to it and returns the container
        // itself, so mView, the lookups below and the click listener all use the container.
        mView = layoutInflater.inflate(R.layout.game_quiz_choice, container);
        mChoiceBorder = (ImageView) mView.findViewById(R.id.choice_selected_border);
        mChoiceIcon = (ImageView) mView.findViewById(R.id.choice_icon);
        mChoiceFill = (ImageView) mView.findViewById(R.id.trivia_button);
        mChoicePercentageFill = mView.findViewById(R.id.percentage_fill);
        mImageCorrectTick = (ImageView) mView.findViewById(R.id.image_correct_tick);
        mImageIncorrectTick = (ImageView) mView.findViewById(R.id.image_incorrect_tick);
        mTextChoice = (AutoResizeTextView) mView.findViewById(R.id.text_choice);
        mTextChoicePct = (TextView) mView.findViewById(R.id.text_choice_pct);

        // Sets the smallest size, from a dimension resource, that AutoResizeTextView may shrink
        // the label to.
        mTextChoice.setMinTextSize(mTextChoice.getResources().getDimension(R.dimen.quiz_choice_label_min));

        // Initial reset: the style is still the TRIVIA default, so this hides the frame, fill,
        // bar, marks and percentage text and zeroes mCurrentPercentage; the NORMAL pct is unused
        // in that branch.
        setChoiceSelected(false, false, false, false, false, false, false, NORMAL);
        setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);

        // Pass clicks up to our listener.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setListener is called are dropped.
                if (mListener != null) {
                    mListener.userClickedQuizChoice(mChoiceIndex);
                }
            }
        });

        mTextChoice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // Reports after the first layout pass, once the label has been measured.
                if (mListener != null) {
                    mListener.choiceLayoutCompleted(mChoiceIndex);
                }
                // The listener removes itself immediately we get a layout - we only ever want the first one.
                if (mTextChoice != null) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16), so older
                    // versions use the deprecated removeGlobalOnLayoutListener.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mTextChoice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mTextChoice.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }
}
