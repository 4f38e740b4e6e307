/*
 * Adds a contestant avatar and name to the shared rater and draws ratings as coloured ribbons.
 * createRater inflates the battle layout and runs setupRater, which finds the avatar and name
 * views once and loads a circular background image. Each server update reads the contestant image
 * and name for mPollIndex. In the "battle_rater_reveal" state it reads them from the results
 * array, and otherwise from getPoll. onDestroyView clears the view references and the setup flag,
 * so the next setupRater looks them up again.
 */
package com.drarivex.homecoach.shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class BattleRater extends Rater {

    ImageView mAvatar = null;
    int mAvatarSize;
    TextView mContestantName = null;
    /**
     * Guards the one-time lookup and background image load in setupRater. It is reset in
     * onDestroyView so a re-created view is set up again.
     */
    Boolean mBattleViewSetup = false;

    @Override
    protected void setupRater() {
        super.setupRater();

        // Skipped when the view is rendered in the layout editor preview, and when this class's
        // setup has already run.
        if(mView != null && !mView.isInEditMode() && !mBattleViewSetup) {
            ImageView avatarBg = (ImageView)mView.findViewById(R.id.contestant_avatar_background);
            if(avatarBg != null) {
                Picasso.with(AppContextProvider.getContext())
                        .load(R.drawable.artist_background_avatar)
                        .transform(new CircleTransform())
                        .into(avatarBg);
            }

            mAvatar = (ImageView)mView.findViewById(R.id.contestant_avatar);
            // The pixel size is passed as both width and height to createParamUrl, so the
            // requested image is square before the circle transform.
            mAvatarSize = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.battle_rater_avatar_size );
            mContestantName = (TextView)mView.findViewById(R.id.battle_contestant_name);
            mBattleViewSetup = true;
        }
    }

    @Override
    public void createRater(LayoutInflater layoutInflater, ViewGroup parent) {
        mView = layoutInflater.inflate(R.layout.homecoach_shared_battle_rater_fragment, parent);
        // setupRater runs only when the base class has not marked its view as set up.
        if (! mView.isInEditMode() && !mViewSetup) setupRater();
    }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // Chooses the data source for both the avatar and the name below. Only this exact state
        // (case ignored) counts as reveal.
        Boolean revealMode = result.state.equalsIgnoreCase("battle_rater_reveal");

        if(mAvatar != null){
            String url;
            if(revealMode){
                // Reveal mode indexes the results array directly, so mPollIndex must be a valid
                // index there.
                url = result.data.results[mPollIndex].data.rater_image;
            }else {
                url = (result.getPoll(mPollIndex) != null) ? result.getPoll(mPollIndex).data.rater_image : null;
            }
            // A null or empty URL leaves whatever image the avatar already shows.
            if(url != null && !url.isEmpty()){
                Picasso.with(AppContextProvider.getContext())
                        .load(ParamStringUtils.createParamUrl(url, mAvatarSize, mAvatarSize))
                        .transform(new CircleTransform())
                        .into(mAvatar);
            }
        }

        if(mContestantName != null){
            String name;
            if(revealMode){
                name = result.data.results[mPollIndex].question;
            }else {
                name = (result.getPoll(mPollIndex) != null) ? result.getPoll(mPollIndex).question : null;
            }
            // As with the avatar, a missing or empty name keeps the previous text.
            if(name != null && !name.isEmpty()){
                mContestantName.setText(name);
            }
        }

    }

    @Override
    public void onDestroyView() {
        // The battle-specific references are dropped before the base class tears down its own view
        // state.
        mBattleViewSetup = false;
        mAvatar = null;
        mContestantName = null;
        super.onDestroyView();
    }

    @Override
    protected void setDisplayedYourRating(int rating) {
        // Returns without changing mDisplayedRating when there is no event, or when the entry for
        // mPollIndex is missing in the source the current mode uses.
        if (mLastEvent == null || (!mRevealMode && mLastEvent.getPoll(mPollIndex) == null)
                || (mRevealMode && mLastEvent.data.results[mPollIndex] == null)) {
            // Sanity check
            return;
        }
        mDisplayedRating = rating;

        if (mRevealMode) {
            mYourRatingTitle.setText(R.string.rater_your_rating_was);
        } else {
            mYourRatingTitle.setText(R.string.rater_your_rating);
        }

        // The labels come from the reveal results in reveal mode and from the live poll otherwise.
        // The rating is an index into them.
        String[] numericPollLabels;
        if(mRevealMode){
            numericPollLabels = mLastEvent.data.results[mPollIndex].data.choices;
        }else{
            numericPollLabels = mLastEvent.getNumericPollLabels(mPollIndex);
        }

        // -1 means no rating. An index past the labels is treated the same: with 4 labels, a
        // rating of 4 shows the hold-to-rate or you-didn't-rate text instead of a ribbon.
        if (mDisplayedRating == -1 || (mDisplayedRating >= numericPollLabels.length)) {
            // No rating or out of bounds
            if (mRevealMode) mHoldToRate.setText(R.string.rater_you_didnt_rate);
            else mHoldToRate.setText(R.string.battle_rater_hold_to_rate);
            mYourRatingLayout.setVisibility(View.VISIBLE);
            mHoldToRate.setVisibility(View.VISIBLE);
            mUserRatingBanner.setVisibility(View.GONE);
        } else {
            // Ratings 0 to 3 get half ribbons from red to green. Any higher valid index keeps the
            // full red ribbon, so a rating of 2 shows the label at index 2 on a yellow half
            // ribbon.
            int bannerResourceId = R.drawable.red_rater_ribbon;
            String userRating =  numericPollLabels[mDisplayedRating];
            switch (mDisplayedRating) {
                case 0:
                    bannerResourceId = R.drawable.half_red_rater_ribbon;
                    break;
                case 1:
                    bannerResourceId = R.drawable.half_orange_rater_ribbon;
                    break;
                case 2:
                    bannerResourceId = R.drawable.half_yellow_rater_ribbon;
                    break;
                case 3:
                    bannerResourceId = R.drawable.half_green_rater_ribbon;
                    break;
            }
            mUserRatingBanner.setText(userRating);
            mUserRatingBanner.setBackgroundResource(bannerResourceId);
            mUserRatingBanner.setVisibility(View.VISIBLE);
            mHoldToRate.setVisibility(View.GONE);
        }
    }


    @Override
    protected void setDisplayedOtherRating(int value, String choice, boolean playSfx, String[] customSfx) {
        int bannerResourceId;
        int sfxIndex;

        // Maps a percentage to a ribbon colour and a sound index in 25-point bands. For example,
        // 60 gives yellow and index 2, while 100 or more gives green and index 3, and negatives
        // fall to red and index 0.
        if (value < 25) {
            bannerResourceId = R.drawable.half_red_rater_ribbon;
            sfxIndex = 0;
        } else if (value < 50) {
            bannerResourceId = R.drawable.half_orange_rater_ribbon;
            sfxIndex = 1;
        } else if (value < 75) {
            bannerResourceId = R.drawable.half_yellow_rater_ribbon;
            sfxIndex = 2;
        } else {
            bannerResourceId = R.drawable.half_green_rater_ribbon;
            sfxIndex = 3;
        }

        if (mOtherRatingBanner != null) {
            mOtherRatingBanner.setBackgroundResource(bannerResourceId);
            mOtherRatingBanner.setText(choice);
        }

        if (mOtherRatingPercentage != null) {
            mOtherRatingPercentage.setVisibility(View.VISIBLE);
            mOtherRatingPercentage.setText(String.valueOf(value) + "%");
        }

        if (playSfx) {
            // A custom sound is used only when the array has an entry at sfxIndex. Otherwise null
            // is passed with the same index.
            if (customSfx != null && sfxIndex < customSfx.length && sfxIndex > -1) {
                playSFXForRating(sfxIndex, customSfx[sfxIndex]);
            } else {
                playSFXForRating(sfxIndex, null);
            }
        }
    }

}
