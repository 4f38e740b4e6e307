/*
 * Shows the player's weekly results summary: a list of contestant rows fed by a
 * ResultsSummaryListAdapter, plus the player's own name, score and circular avatar, with taps that
 * open the profile and scoreboard screens. attachView looks up the views, builds the adapter and
 * wires the click handlers, and it must run before safeServerUpdate, which dereferences the
 * adapter and text views it sets. Each server event refills the adapter, flagging live mode when
 * the state is "live_results" in any case, and reloads the player's name and avatar. An analytics
 * event is logged only when the incoming state differs from the last one recorded.
 */
package com.drarivex.homecoach.results;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.CircleTransform;

public class ResultsSummary extends GameSubViewBase
{
    /**
     * Created in attachView and refilled by every safeServerUpdate; the list's row views come from
     * it.
     */
    ResultsSummaryListAdapter mAdapter;
    ListView mListView;
    View mLeaderboardButton = null;
    GameConfigJson mGameConfig = null;

    private ImageView mPlayerAvatar;
    /**
     * Pixel size read in attachView and used to request a square avatar image of that size.
     */
    private int mAvatarSize;
    private TextView mPlayerName;
    private TextView mPlayerScore;

    /**
     * The event whose state was last logged; it is replaced only when the state changes, not on
     * every update.
     */
    private EventJson mLastEvent = null;

    @Override
    public void doAnimateViewIn()
    {

    }

    @Override
    public void safeServerUpdate(EventJson result)
    {

        if (result != null)
        {
            // State comparison ignores case: a first event logs once, a repeated "battle_results"
            // logs nothing, and a switch to "live_results" logs again.
            if (mLastEvent == null || !result.state.equalsIgnoreCase(mLastEvent.state))
            {
                EchoAnalytics.getInstance().logBattleWeeklyResults();
                mLastEvent = result;
            }
            // Live mode is passed to the adapter, which then hides the through-or-out label on
            // every row.
            mAdapter.setData(result, result.state.equalsIgnoreCase("live_results"));
            //animate the player score text
            GameUtils.getAnimatedScoreIfNew(mPlayerScore);

            // The name and avatar are refreshed on every event, not only on state changes.
            mPlayerName.setText(GameUtils.getDrarivexUserName(""));
            if (mPlayerAvatar != null) {
                String avatarUrl = GameUtils.getDrarivexUserAvatarUrl();
                // A null or empty URL falls back to the bundled generic avatar; both paths show a
                // black circle placeholder and crop the image to a circle.
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Picasso.with(AppContextProvider.getContext())
                            .load(GameUtils.getSizedAvatarUrl(avatarUrl, true, mAvatarSize, mAvatarSize))
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerAvatar);
                } else {
                    Picasso.with(AppContextProvider.getContext())
                            .load(R.drawable.player_generic_avatar)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerAvatar);
                }
            }
        }
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.homecoach_results_summary;
    }

    @Override
    public void attachView(View rootView)
    {
        // The adapter is created even when the list view is missing, because safeServerUpdate
        // always calls setData on it.
        mAdapter = new ResultsSummaryListAdapter(AppContextProvider.getContext());
        mListView = (ListView)rootView.findViewById(R.id.list_results);
        if (mListView != null && mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }

        mGameConfig = GameConfig.getInstance().getGameConfigJson();
        TextView titleView = (TextView)rootView.findViewById(R.id.homecoach_title);
        // The title comes from the shared game configuration, read once per attach.
        if (titleView != null)
            titleView.setText(mGameConfig.voiceWeekSummaryTitle);

        //player avatar image taking the user to the player profile
        mPlayerAvatar = (ImageView) rootView.findViewById(R.id.avatar);
        if (mPlayerAvatar != null)
        {
            mPlayerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile screen is started for a result through the parent controller's
                    // activity; nothing happens when no activity is available.
                    int requestCode = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
                    Activity currentActivity = mParent.getActivity();
                    if (currentActivity != null)
                    {
                        Intent profileIntent = new Intent(currentActivity, PlayerProfileActivity.class);
                        currentActivity.startActivityForResult(profileIntent, requestCode);
                    }
                }
            });
        }
        // Read before any update, because safeServerUpdate uses it to size the avatar URL.
        mAvatarSize = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.blinds_summary_avatar_size);

        mPlayerName = (TextView) rootView.findViewById(R.id.text_player_name);
        // These two views are used without null checks in safeServerUpdate, so the layout must
        // provide them.
        mPlayerScore = (TextView) rootView.findViewById(R.id.text_playerscore);

        //player score text taking the user to the scoreboard
        LinearLayout playerScoreButton = (LinearLayout) rootView.findViewById(R.id.layout_score);
        if (playerScoreButton != null)
        {
            // Tapping the score area opens the scoreboard screen for a result.
            playerScoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
                    Activity currentActivity = mParent.getActivity();
                    Intent leaderboardIntent = new Intent(currentActivity, ScoreboardActivity.class);
                    currentActivity.startActivityForResult(leaderboardIntent, requestCode);
                }
            });
        }

        mLeaderboardButton = rootView.findViewById(R.id.leaderboard_button);
        if (mLeaderboardButton != null)
        {
            // On tablets the phone button and its divider are hidden and the reference moves to
            // the button inside the tablet layout; if that layout is absent, the phone button
            // keeps the reference and is made visible again below.
            if (Utils.isTablet())
            {
                mLeaderboardButton.setVisibility(View.GONE);
                View divider = rootView.findViewById(R.id.leaderboard_button_divider);
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                View leaderboardLayout = rootView.findViewById(R.id.leaderboard_button_layout_tablet);
                if (leaderboardLayout != null)
                {
                    mLeaderboardButton = leaderboardLayout.findViewById(R.id.leaderboard_button);
                }
                if (mLeaderboardButton == null)
                {
                    // With no tablet button found there is nothing to wire, and attachView ends
                    // here, since this is its last step.
                    return;
                }
            }
            // Whichever button was chosen is forced visible and then opens the scoreboard, as the
            // score area does.
            mLeaderboardButton.setVisibility(View.VISIBLE);
            mLeaderboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
                    Activity currentActivity = mParent.getActivity();
                    Intent leaderboardIntent = new Intent(currentActivity, ScoreboardActivity.class);
                    currentActivity.startActivityForResult(leaderboardIntent, requestCode);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
    }
}
