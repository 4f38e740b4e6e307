/*
 * Shows the Blinds results screen in one of two modes, preview or during, picked from the
 * EXTRA_IS_PREVIEW argument when attachView runs. attachView picks the list adapter for that mode,
 * sets the title from the game config and wires the share, restart, leaderboard, avatar and score
 * controls. Server events arrive through safeServerUpdate, which fills the adapter and keeps the
 * event so shareResult can later build a share message from the user's turn decisions. attachView
 * has to run before safeServerUpdate, because it sets the mode and creates the adapter that
 * updates are sent to.
 */
package com.drarivex.homecoach.blinds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.utils.HomeCoachUtils;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.utils.CircleTransform;

import java.util.ArrayList;

public class BlindsSummary extends GameSubViewBase {

    /**
     * Boolean argument key; when it is absent or false the screen runs in during mode.
     */
    public static final String EXTRA_IS_PREVIEW = "EXTRA_IS_PREVIEW";
    private boolean mIsPreview = false;

    /**
     * Only one of these two adapters is created, the one that matches mIsPreview.
     */
    private BlindsDuringSummaryListAdapter mDuringListAdapter;
    private BlindsPreviewSummaryListAdapter mPreviewListAdapter;

    private GameConfigJson mGameConfig;
    /**
     * Last non-null server event; shareResult builds its message from it and does nothing while it
     * is null.
     */
    private EventJson mServerData;
    private TextView mScore;

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_blinds_summary;
    }

    @Override
    public void attachView(View view) {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the screen stays in during mode.
            mIsPreview = args.getBoolean(EXTRA_IS_PREVIEW, false);
        }
        if (mIsPreview) {
            EchoAnalytics.getInstance().logBlindsResults();
        } else {
            EchoAnalytics.getInstance().logBlindsDuringResults();
        }

        ListView listView = (ListView) view.findViewById(R.id.list_results);
        if (mIsPreview) {
            mPreviewListAdapter = new BlindsPreviewSummaryListAdapter(view.getContext());
            listView.setAdapter(mPreviewListAdapter);

        } else {
            mDuringListAdapter = new BlindsDuringSummaryListAdapter(view.getContext());
            listView.setAdapter(mDuringListAdapter);
        }

        TextView title = (TextView) view.findViewById(R.id.homecoach_title);

        // Kept in a field because shareResult later reads the share message formats from it.
        mGameConfig = GameConfig.getInstance().getGameConfigJson();
        // title on preview or during summary screen
        if (title != null) {
            if (mIsPreview) {
                title.setText(mGameConfig.voiceTitleBlindsPreviewSummary);
            } else {
                title.setText(mGameConfig.voiceTitleBlindsDuringSummary);
            }
        }

        // share button
        LinearLayout share = (LinearLayout) view.findViewById(R.id.share_button);
        if (share != null) {
            // During mode shows the share button only on tablets; the click listener is attached
            // whether or not the button is visible.
            if (Utils.isTablet() || mIsPreview) {
                share.setVisibility(View.VISIBLE);
            } else {
                share.setVisibility(View.GONE);
            }
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareResult();
                }
            });
        }

        if (mIsPreview) {
            // The restart control is only wired up in preview mode, which is the only path that
            // reaches doRestartGame.
            LinearLayout restartGame = (LinearLayout) view.findViewById(R.id.restart_game_tablet);
            if (restartGame != null) {
                restartGame.setVisibility(View.VISIBLE);
                restartGame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doRestartGame();
                    }
                });
            }

        } else {
            // Leaderboard button
            LinearLayout leaderboard = (LinearLayout) view.findViewById(R.id.leaderboard_button);
            if (leaderboard != null) {
                leaderboard.setVisibility(View.VISIBLE);
                leaderboard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the scoreboard with the REQUEST_PLAY_NOW code, the same request
                        // the score area below uses.
                        int request_code = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();

                        Activity act = mParent.getActivity();
                        Intent intent = new Intent(act, ScoreboardActivity.class);
                        act.startActivityForResult(intent, request_code);
                    }
                });
            }
        }

        // set player profile image
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        if (avatar != null) {
            String av = GameUtils.getDrarivexUserAvatarUrl();
            if (av != null && !av.isEmpty()) {
                // getDimension returns pixels as a float, and the cast drops the fraction; the
                // same value is used for both width and height.
                int min_avatar_size = (int) AppContextProvider.getContext().getResources().
                        getDimension(R.dimen.avatar_size);

                String avatarUrl = ParamStringUtils.createParamUrl(av,
                        min_avatar_size, min_avatar_size);
                // The URL is sized twice: createParamUrl adds the size parameters, then
                // getSizedAvatarUrl adjusts the result for the same square size.
                avatarUrl = GameUtils.getSizedAvatarUrl(avatarUrl, true, min_avatar_size, min_avatar_size);

                Picasso.with(AppContextProvider.getContext()).load(avatarUrl)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(avatar);
            }
            // The click handler is attached even when there is no avatar URL, so the profile can
            // still be opened from the placeholder.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int request_code = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();

                    Activity act = mParent.getActivity();
                    if (act != null) {
                        Intent intent = new Intent(act, PlayerProfileActivity.class);
                        act.startActivityForResult(intent, request_code);
                    }
                }
            });
        }

        TextView pname = (TextView) view.findViewById(R.id.text_player_name);
        if (pname != null) {
            pname.setText(GameUtils.getDrarivexUserName(""));
        }

        FrameLayout your_team_cta = (FrameLayout) view.findViewById(R.id.cta_your_team);
        if (your_team_cta != null) {
            // The team call-to-action appears only in during mode.
            your_team_cta.setVisibility(mIsPreview ? View.GONE : View.VISIBLE);
        }

        mScore = (TextView) view.findViewById(R.id.text_playerscore);
        
        LinearLayout score_layout = (LinearLayout) view
				.findViewById(R.id.layout_score);
		if (score_layout != null) {
			score_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// moving to the scoreboard
					int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();

					Activity activity = mParent.getActivity();
					Intent intent = new Intent(activity, ScoreboardActivity.class);
					activity.startActivityForResult(intent, requestCode);
				}
			});
		}
    }

    /**
     * Assumes mParent is a BlindsPreviewController; this is reached only from the restart button,
     * which exists only in preview mode.
     */
    private void doRestartGame() {
        ((BlindsPreviewController)mParent).showRestartGamePopup();
    }

    @Override
	public void onDestroyView() {
        mPreviewListAdapter = null;
    }

    @Override
	public void safeServerUpdate(EventJson result) {
        // A null result is ignored, so the list and the stored share data keep the previous event.
        if (result != null) {
            mServerData = result;
            // The mode decides which adapter receives the event, matching the single adapter
            // attachView created.
            if (mIsPreview) {
                mPreviewListAdapter.setData(result);
                mPreviewListAdapter.notifyDataSetChanged();
            } else {
                mDuringListAdapter.setData(result);
                mDuringListAdapter.notifyDataSetChanged();
            }

            // Refreshes the score view through the shared helper after every accepted update.
            GameUtils.getAnimatedScoreIfNew(mScore);
        }
    }

    @Override
	public void doAnimateViewIn() {
    }

    public void shareResult() {
        if (mServerData == null) {
            return;
        }
        ArrayList<String> turned = new ArrayList<String>();
        ArrayList<String> didnt_turn = new ArrayList<String>();

        if (mIsPreview) {
            // The analytics call is made before the message is built, so it is logged even when no
            // message comes out of it.
            EchoAnalytics.getInstance().logUserSharedBlindsPreviewResults();
        } else {
            EchoAnalytics.getInstance().logUserSharedBlindsDuringResults();
        }

        if (mIsPreview) {
            // Preview mode reads the event's polls and the stored preview decision for each
            // contestant; a decision of 0 counts as turned, and any other value counts as not
            // turned.
            for (EventPollJson poll : mServerData.data.polls) {
                int contestant_id = poll.data.contestant.id;
                int userTurned = HomeCoachUtils.getBlindPreviewDecision(contestant_id, 1);

                if (userTurned == 0) { // The user turned this on
                    turned.add(poll.data.contestant.short_name);
                } else { // user did not turn on
                    didnt_turn.add(poll.data.contestant.short_name);
                }
            }
        } else {
            // During mode reads the event's results instead, and looks up each decision by event
            // id as well as contestant id.
            for (EventJson.EventResult result : mServerData.data.results) {
                int contestant_id = result.data.contestant.id;
                int userTurned = HomeCoachUtils.getBlindDuringDecision(mServerData.eventid, contestant_id, 1);

                if (userTurned == 0) { // The user turned this on
                    turned.add(result.data.contestant.short_name);
                } else { // user did not turn on
                    didnt_turn.add(result.data.contestant.short_name);
                }
            }
        }

        String shareMessage = null;
        String and = AppContextProvider.getContext().getResources().getString(R.string.and);
        String turnedList = null;
        String didntTurnList = null;
        if (turned.size() > 0) {
            // ArrayList.toString gives "[Ann, Bo, Cy]"; removing the brackets leaves "Ann, Bo,
            // Cy".
            turnedList = turned.toString();
            turnedList = turnedList.replace("[", "");
            turnedList = turnedList.replace("]", "");

            if (turned.size() > 1) {
                String substrToReplace = ",";
                // Only the last comma is replaced by the localized "and" text, and the space after
                // it stays, so "Ann, Bo, Cy" becomes "Ann, Bo" + and + " Cy". A single name has no
                // comma and is left as it is.
                int index = turnedList.lastIndexOf(substrToReplace);
                if (index != -1) {
                    turnedList = turnedList.substring(0, index) + and + turnedList.substring(index+1);
                }
            }
        }
        if (didnt_turn.size() > 0) {
            didntTurnList = didnt_turn.toString();
            didntTurnList = didntTurnList.replace("[", "");
            didntTurnList = didntTurnList.replace("]", "");

            if (didnt_turn.size() > 1) {
                String substrToReplace = ",";
                int index = didntTurnList.lastIndexOf(substrToReplace);
                if (index != -1) {
                    didntTurnList = didntTurnList.substring(0, index) + and + didntTurnList.substring(index+1);
                }
            }
        }

        // The format is chosen by which lists are non-empty: both lists use the two-argument share
        // text, otherwise the yes or no variant is used. If both lists are empty, no message is
        // built and nothing is shared.
        if (turnedList != null && didntTurnList != null) {
            shareMessage = String.format(mGameConfig.voiceBlindsShare, turnedList, didntTurnList);
        } else if (turnedList != null) {
            shareMessage = String.format(mGameConfig.voiceBlindsShareYes, turnedList);
        } else if (didntTurnList != null) {
            shareMessage = String.format(mGameConfig.voiceBlindsShareNo, didntTurnList);
        }

        // Sharing needs a live activity for its resources and as the host of the share, so nothing
        // happens once the parent is detached.
        if (shareMessage != null && mParent.getActivity() != null) {
            ShareHelper.share(mParent.getActivity().getResources().getString(R.string.share), shareMessage, mParent.getActivity());
        }
    }

}
