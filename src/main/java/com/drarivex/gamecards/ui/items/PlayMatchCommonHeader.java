/*
 * Fills a two-player match header. The constructor finds the avatar, name and score views for each
 * slot and stores them in lists, so index 0 is slot one and index 1 is slot two. setPlayer loads a
 * round avatar with Picasso and sets the name for one slot. setRoundDetails writes both sides' win
 * counts into the score views. After destroy empties the lists, setPlayer and setRoundDetails do
 * nothing, because their size and index checks fail.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

import java.util.ArrayList;

public class PlayMatchCommonHeader {

    /**
     * Used by showPlayerProfile to start the profile screen for a result; when it is null, nothing
     * is launched.
     */
    private FragmentActivity mActivity = null;

    /**
     * After construction each list holds two entries, slot one then slot two; an entry is null if
     * the layout lacks that id.
     */
    private final ArrayList<ImageView> mImageAvatar = new ArrayList<>();
    private final ArrayList<TextView>  mTextName = new ArrayList<>();
    private final ArrayList<TextView>  mTextScore = new ArrayList<>();

    /**
     * Constructor
     * @param activity FragmentActivity
     * @param view View
     */
    public PlayMatchCommonHeader(FragmentActivity activity, View view) {
        mActivity = activity;

        mImageAvatar.add((ImageView)view.findViewById(R.id.avatar_one));
        mImageAvatar.add((ImageView)view.findViewById(R.id.avatar_two));

        mTextName.add((TextView)view.findViewById(R.id.text_name_one));
        mTextName.add((TextView)view.findViewById(R.id.text_name_two));

        mTextScore.add((TextView)view.findViewById(R.id.text_score_one));
        mTextScore.add((TextView)view.findViewById(R.id.text_score_two));
    }

    /**
     * Set RoundDetails info
     * @param round_details RoundDetails
     */
    public void setRoundDetails(PlayMatchActivity.RoundDetails round_details) {

        // Requires exactly two score views, so the call is ignored after destroy. The player's
        // wins go to slot one and the opponent's wins go to slot two.
        if (mTextScore.size() == 2 && round_details != null) {
            mTextScore.get(0).setText(String.valueOf(round_details.mPlayerWins));
            mTextScore.get(1).setText(String.valueOf(round_details.mOpponentWins));
        }
    }

    /**
     * Set the details for one of the two players
     * @param index Integer
     * @param name String
     * @param avatar_url String
     */
    public void setPlayer(int index, String name, String avatar_url) {
        // Nothing happens unless the index is 0 or 1 and both views exist.
        // Without a URL the generic avatar is shown.
        if (index >= 0 && index < mImageAvatar.size() && mImageAvatar.get(index) != null &&
                mTextName.get(index) != null) {
            if (avatar_url != null && !avatar_url.isEmpty()) {

                // getDimension returns pixels as a float, and the cast truncates it, so 47.9
                // becomes 47. The same value is used for both width and height.
                int avatar_size = (int) AppContextProvider.getContext().getResources().getDimension(R.dimen.avatar_size);
                // The size is put into the URL by two helpers in turn; this header passes true as
                // the flag, where RecentChallengesItem and ScoreboardItem pass false.
                String resized_url = ParamStringUtils.createParamUrl(avatar_url, avatar_size, avatar_size);
                resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);

                // fit() scales the image to the view's measured size and CircleTransform crops it
                // round; the black circle shows until the load finishes.
                Picasso.with(AppContextProvider.getContext())
                        .load(resized_url)
                        .placeholder(R.drawable.circle_black)
                        .fit()
                        .transform(new CircleTransform())
                        .into(mImageAvatar.get(index));
            }
            else {
                Picasso.with(AppContextProvider.getContext())
                        .load(R.drawable.player_generic_avatar)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mImageAvatar.get(index));
            }

            // A null or empty name falls back to the default player name string, so the slot's
            // text is always replaced.
            if (name != null && !name.isEmpty()) {
                mTextName.get(index).setText(name);
            }
            else {
                mTextName.get(index).setText(AppContextProvider.getContext().getResources().
                        getString(R.string.default_player_name));
            }

            if (mImageAvatar.size() > 1 && mImageAvatar.get(0) != null) {
                mImageAvatar.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        }
    }

    /**
     * Opens the player profile for a result, using the leaderboard value as the request code, so
     * the result returns to the activity under that code.
     */
    private void showPlayerProfile() {
        if (mActivity != null) {
            int value = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
            Intent intent = new Intent(mActivity, PlayerProfileActivity.class);
            mActivity.startActivityForResult(intent, value);
        }
    }

    /**
     * Destroy
     */
    public void destroy() {
        // Clearing drops the stored view references but leaves the views themselves as they are.
        mImageAvatar.clear();
        mTextName.clear();
        mTextScore.clear();
    }
}
