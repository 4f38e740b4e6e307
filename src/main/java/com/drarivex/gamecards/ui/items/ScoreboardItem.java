/*
 * Custom row view for one scoreboard rank. It shows the rank's first player with avatar and name,
 * how many others share the rank, the score and the rank. Tapping the avatar toggles an options
 * panel, but only while the game is enabled and that player can be challenged; the panel's
 * challenge option passes the player to the ChallengeBackListener. setDetails stores the item and
 * enabled flag that these handlers read, and fills views only after onFinishInflate has run
 * outside edit mode.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class ScoreboardItem extends FrameLayout {

    private ImageView mAvatarImage;

    private TextView mTextScore;
    private TextView mTextRank;
    private TextView mTextName;
    private TextView mTextWithNOther;

    private RelativeLayout mLayoutAvatarOptions;
    private FrameLayout mLayoutOptionReport;
    private FrameLayout mLayoutOptionChallenge;

    private Context mContext;

    private ChallengeBackListener mListener = null;

    /**
     * Last bound rank; its first player is the one shown and challenged.
     */
    private GameScoreboardJson.GameScoreboardRankJson mItemData = null;

    /**
     * Replaced on each setDetails call; gates the avatar tap.
     */
    private boolean mGameEnabled = false;

    public ScoreboardItem(Context context) {
        this(context, null);
    }

    public ScoreboardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreboardItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setListener(ChallengeBackListener l) {
        mListener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {

            mAvatarImage = (ImageView)findViewById(R.id.avatar);

            mAvatarImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // All of these conditions must hold; otherwise the tap does nothing and the
                    // panel keeps its current state.
                    if (mGameEnabled && mItemData != null && mItemData.players != null &&
                            mItemData.players.length > 0 &&
                            mItemData.players[0].challenge_available) {

                        if (mLayoutAvatarOptions.getVisibility() == GONE) {
                            mLayoutAvatarOptions.setVisibility(VISIBLE);
                        }
                        else {
                            mLayoutAvatarOptions.setVisibility(GONE);
                        }
                    }
                }
            });

            mTextScore = (TextView)findViewById(R.id.text_score);
            mTextRank = (TextView)findViewById(R.id.text_rank);
            mTextName = (TextView)findViewById(R.id.text_name);
            mTextWithNOther = (TextView)findViewById(R.id.text_with_n_other);

            mLayoutAvatarOptions = (RelativeLayout)findViewById(R.id.layout_avatar_options);

            mLayoutOptionReport = (FrameLayout)findViewById(R.id.layout_option_report);
            mLayoutOptionReport.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The report option only disables and dims itself here, and it starts hidden
                    // just below.
                    mLayoutOptionReport.setEnabled(false);
                    mLayoutOptionReport.setAlpha(0.3f);
                }
            });
            mLayoutOptionReport.setVisibility(GONE);

            mLayoutOptionChallenge = (FrameLayout)findViewById(R.id.layout_option_challenge);
            mLayoutOptionChallenge.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Disabled before the listener runs, so further taps do nothing until a later
                    // setDetails enables it again.
                    mLayoutOptionChallenge.setEnabled(false);

                    if (mListener != null && mItemData != null &&
                            mItemData.players.length > 0) {
                        mListener.userChallengeBackOpponent(mItemData.players[0]);
                    }
                }
            });

            // The panel starts hidden; only the avatar tap can show it.
            mLayoutAvatarOptions.setVisibility(View.GONE);
        }
    }

    public void setDetails(GameScoreboardJson.GameScoreboardRankJson item, boolean game_enabled) {

        // The flag and item are stored before the view check, so the click handlers see them even
        // if the views were never found.
        mGameEnabled = game_enabled;

        mItemData = item;

        // mTextRank marks that inflation has finished.
        if (mTextRank != null && item != null) {

            // Enabled only when the first player can be challenged; the player's own row is
            // disabled again just below.
            if (item.players != null && item.players.length > 0 &&
                    item.players[0].challenge_available) {
                mLayoutOptionChallenge.setEnabled(true);
            }
            else {
                mLayoutOptionChallenge.setEnabled(false);
            }

            if (item.players != null && item.players.length > 0) {

                GameUserJson user = item.players[0];

                // The player's own row always gets a dimmed, disabled challenge option. Other rows
                // are fully opaque, though the check above may still leave the option disabled.
                if (user.me) {
                    mLayoutOptionChallenge.setEnabled(false);
                    mLayoutOptionChallenge.setAlpha(0.3f);
                }
                else {
                    mLayoutOptionChallenge.setAlpha(1f);
                }

                if (user.avatar_url != null && !user.avatar_url.isEmpty()) {

                    int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
                    String resized_url = ParamStringUtils.createParamUrl(user.avatar_url, avatar_size, avatar_size);
                    resized_url = GameUtils.getSizedAvatarUrl(resized_url, false, avatar_size, avatar_size);

                    Picasso.with(mContext)
                            .load(resized_url)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mAvatarImage);
                }
                else {
                    Picasso.with(mContext)
                            .load(R.drawable.player_generic_avatar)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mAvatarImage);
                }

                if (user.name == null || user.name.isEmpty()) {
                    mTextName.setText(getResources().getString(R.string.default_player_name));
                }
                else {
                    mTextName.setText(user.name);
                }

                // count includes the shown player, so a count of 4 shows +3 and the
                // other-homecoaches text; a count of 1 or less hides it.
                if (item.count > 1) {
                    int num_other = item.count - 1;

                    mTextWithNOther.setVisibility(VISIBLE);
                    mTextWithNOther.setText("+" + num_other + " " + getResources().getString(R.string.other_homecoaches));
                }
                else {
                    mTextWithNOther.setVisibility(GONE);
                }
            }
            else {
                // With no players, the pending avatar load is cancelled so an earlier binding's
                // image cannot arrive after the clear; the name and extra count are cleared too.
                Picasso.with(mContext).cancelRequest(mAvatarImage);
                mAvatarImage.setImageDrawable(null);
                mTextName.setText("");
                mTextWithNOther.setVisibility(GONE);
            }

            // GameUtils formats both values; the rank uses the variant with a suffix.
            mTextScore.setText(GameUtils.createFormattedOrdinalNumber(item.score));
            mTextRank.setText(GameUtils.createFormattedOrdinalNumberWithSuffix(item.rank));
        }
    }
}
