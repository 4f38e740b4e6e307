/*
 * Runs the category spinner before a round, where the category is fixed in advance by
 * setCategoryToSelect and the spin only presents it. The setters must all be called before
 * onCreateView, which reads the players and round details. Tapping the spinner or the button
 * disables both and plays the spinner sound. It then starts a frame animation chosen for the
 * category and polls every 100 ms until the last frame is showing. At that point the spin bar
 * appears, the sounds switch, and 500 ms later the listener receives the category and its name.
 */
package com.drarivex.gamecards.ui.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.engine.utils.GameCardDJ;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.items.PlayMatchCommonHeader;
import com.drarivex.gamecards.ui.items.PlayMatchCommonSubHeader;
import com.drarivex.gamecards.ui.listeners.PlayMatchListener;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

public class PlayMatchSelectCategoryFragment extends Fragment {

    private PlayMatchCommonHeader mCommonHeader;
    private PlayMatchCommonSubHeader mCommonSubHeader;
    private PlayMatchActivity.RoundDetails mRoundDetails;

    private PlayMatchListener mPlayMatchListener = null;
    private RelativeLayout mButtonSelectCategory;
    private GameUserJson mPlayingOpponent = null;
    private GameUserJson mPlayer = null;

    private FrameLayout mAnimLayout;
    private FrameLayout mSpinBarLayout;
    private FrameLayout mSpinnerFrontLayout;

    /**
     * Replaced by a new Handler on every poll and on completion, so only the latest one has a
     * pending runnable. That is the one onDestroyView clears.
     */
    private Handler mHandler = null;
    private CardItem.CardCategory mCategory;
    private String mCategoryName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler = null;
        }
        // Clearing the listener makes the completion runnable skip its callback if it fires after
        // destruction.
        mPlayMatchListener = null;
        mPlayingOpponent = null;
        mPlayer = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mCommonHeader = new PlayMatchCommonHeader(getActivity(), view);
        mCommonSubHeader = new PlayMatchCommonSubHeader(view);
        // The sub-header starts with no category, because the result is only revealed after the
        // spin.
        mCommonSubHeader.setDetails(getActivity(), CardItem.CardCategory.NONE);
        mCommonSubHeader.setRoundDetails(mRoundDetails);
        mCommonHeader.setPlayer(0, mPlayer.name, mPlayer.avatar_url);
        mCommonHeader.setPlayer(1, mPlayingOpponent.name, mPlayingOpponent.avatar_url);
        mCommonHeader.setRoundDetails(mRoundDetails);

        mAnimLayout = (FrameLayout)view.findViewById(R.id.layout_spinner_anim);
        mSpinBarLayout = (FrameLayout)view.findViewById(R.id.layout_spin_bar);
        // The spin bar stays hidden until spinAnimationCompleted shows it.
        mSpinBarLayout.setVisibility(View.GONE);
        mSpinnerFrontLayout = (FrameLayout)view.findViewById(R.id.layout_spinner_front);
        mSpinnerFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinSelected();
            }
        });

        mButtonSelectCategory = (RelativeLayout)view.findViewById(R.id.button_select_category);
        mButtonSelectCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinSelected();
            }
        });

        return view;
    }

    private void spinSelected() {

        // Logs the category name that was preset, not one chosen by the spin.
        EchoAnalytics.getInstance().logYourTeamCategorySpinner(mCategoryName);
        // Disabling both tap targets stops a second spin from restarting the animation and the
        // polling.
        mButtonSelectCategory.setEnabled(false);
        mButtonSelectCategory.setAlpha(0.5f);

        mSpinnerFrontLayout.setEnabled(false);
        GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.CATEGORY_SPINNER);
        startSpinAnimation();
    }

    protected int getLayoutId() {
        return R.layout.fragment_play_match_select_category;
    }

    public void setPlayingOpponent(GameUserJson playing_opponent) {
        mPlayingOpponent = playing_opponent;
    }

    public void setPlayer(GameUserJson player) {
        mPlayer = player;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mButtonSelectCategory = null;
        mAnimLayout = null;
        mSpinBarLayout = null;
        mCommonHeader = null;
        mCommonSubHeader = null;
        super.onDestroyView();
    }

    public void setPlayMatchListener(PlayMatchListener playMatchListener) {
        mPlayMatchListener = playMatchListener;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    public void setRoundDetails(PlayMatchActivity.RoundDetails round_details) {
        mRoundDetails = round_details;
    }

    public void setCategoryToSelect(CardItem.CardCategory category, String category_name) {
        mCategory = category;
        mCategoryName = category_name;
    }

    /**
     * Any category other than the four listed leaves the background unchanged. The cast below
     * still requires that background to be an AnimationDrawable.
     */
    private void startSpinAnimation() {
        // based on the category received, select the correct animation
        switch (mCategory) {
            case COACH_TURNS:
                mAnimLayout.setBackgroundResource(R.drawable.animate_to_coachturns);
                break;
            case HOMECOACH_TURNS:
                mAnimLayout.setBackgroundResource(R.drawable.animate_to_homecoachturns);
                break;
            case RATING:
                mAnimLayout.setBackgroundResource(R.drawable.animate_to_rating);
                break;
            case FOLLOWING:
                mAnimLayout.setBackgroundResource(R.drawable.animate_to_following);
                break;
        }

        // hide the spin bar, then restart the spin animation
        mSpinBarLayout.setVisibility(View.GONE);
        final AnimationDrawable frameAnimation = (AnimationDrawable) mAnimLayout.getBackground();
        // Stopping before starting makes the animation play again from its first frame.
        frameAnimation.stop();
        frameAnimation.start();

        checkIfAnimationDone(frameAnimation);
    }

    private void checkIfAnimationDone(final AnimationDrawable anim) {
        int timeBetweenChecks = 100;

        mHandler = new Handler();
        mHandler.postDelayed(new Runnable(){
            public void run(){
                // Compares the currently shown drawable with the final frame. With 20 frames it
                // waits for index 19, and until then it reschedules itself.
                if (anim.getCurrent() != anim.getFrame(anim.getNumberOfFrames() - 1)) {
                    checkIfAnimationDone(anim);
                } else {
                    spinAnimationCompleted();
                }
            }
        }, timeBetweenChecks);
    }

    private void spinAnimationCompleted() {
        mSpinBarLayout.setVisibility(View.VISIBLE);
        // Stops the looping spinner sound before playing the chair-turn effect.
        GameCardDJ.getDJ().stopSoundFX(GameCardDJ.SFX.CATEGORY_SPINNER);

        GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.CHAIR_TURN);

        // notify the listener of the selected category after 0.5s
        int timeToWait = 500;

        mHandler = new Handler();
        mHandler.postDelayed(new Runnable(){
            public void run(){
                if (mPlayMatchListener != null) {
                    // The listener gets the category and name stored by setCategoryToSelect.
                    mPlayMatchListener.userSelectedCategory(mCategory, mCategoryName);
                }
            }
        }, timeToWait);
    }
}
