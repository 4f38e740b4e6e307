/*
 * Shows the round counter and the chosen card category in a match sub-header. The constructor
 * finds four text views in the given view. setRoundDetails writes the current round and the round
 * total, and setDetails maps a CardItem category to its label string. After destroy nulls every
 * reference, setRoundDetails writes nothing and setDetails returns early.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;

public class PlayMatchCommonSubHeader {

    private TextView mTextCategory = null;
    private TextView mTextCategoryName = null;
    private TextView mTextRoundN = null;
    private TextView mTextRoundOfN = null;
    private View     mView = null;

    /**
     * Constructor
     * @param view View
     */
    public PlayMatchCommonSubHeader(View view) {
        mView = view;

        mTextCategory = (TextView)view.findViewById(R.id.text_category);
        mTextCategoryName = (TextView)view.findViewById(R.id.text_category_name);
        mTextRoundN = (TextView)view.findViewById(R.id.text_round_n);
        mTextRoundOfN = (TextView)view.findViewById(R.id.text_round_of_n);
    }

    /**
     * Set RoundDetails info
     * @param round_details RoundDetails
     */
    public void setRoundDetails(PlayMatchActivity.RoundDetails round_details) {
        if (round_details != null) {
            if (mTextRoundN != null) {
                mTextRoundN.setText(String.valueOf(round_details.mCurRound));
            }
            if (mTextRoundOfN != null) {
                // The total gets a leading slash so the two views read together: current round 3
                // of 5 shows as 3 and /5.
                mTextRoundOfN.setText("/" + String.valueOf(round_details.mMaxRounds));
            }
        }
    }

    /**
     * Set the CardItem details
     * @param context Context
     * @param category CardCategory
     */
    public void setDetails(Context context, CardItem.CardCategory category) {
        // Only the name view is tested for null, so the layout must also contain text_category,
        // which is used without a check.
        if (mTextCategoryName != null) {

            // The category label is shown first and hidden again only for NONE, where the name
            // view becomes a prompt to choose a category.
            mTextCategory.setVisibility(View.VISIBLE);

            // A null category throws NullPointerException at this switch.
            switch(category) {
                case COACH_TURNS:
                    mTextCategoryName.setText(context.getResources().getString(R.string.category_coach_turns));
                    break;
                case HOMECOACH_TURNS:
                    mTextCategoryName.setText(context.getResources().getString(R.string.category_homecoach_turns));
                    break;
                case RATING:
                    mTextCategoryName.setText(context.getResources().getString(R.string.category_rating));
                    break;
                case FOLLOWING:
                    mTextCategoryName.setText(context.getResources().getString(R.string.category_following));
                    break;
                case NONE:
                    mTextCategory.setVisibility(View.GONE);
                    mTextCategoryName.setText(context.getResources().getString(R.string.select_category));
                    break;
            }
        }
    }

    /**
     * Destroy
     */
    public void destroy() {
        // With all five references null, later calls write nothing.
        mTextCategory = null;
        mTextCategoryName = null;
        mTextRoundN = null;
        mTextRoundOfN = null;
        mView = null;
    }
}
