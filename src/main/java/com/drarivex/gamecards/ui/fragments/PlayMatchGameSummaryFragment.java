/*
 * Shows the end-of-match result screen and records the outcome of live games. The owner calls the
 * setters first: setIsReplay must come after setGameState, because it reads the game state
 * straight away to work out mWinState, and onCreateView reads the players, round details and state
 * without null checks. onCreateView fills the header, result image, bonus and score texts and the
 * share control. It then schedules an automatic close through the listener after the configured
 * results duration. Replays show values from the recent challenge, offer no sharing and leave the
 * stored counters untouched.
 */
package com.drarivex.gamecards.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.engine.utils.GameCardDJ;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.items.PlayMatchCommonHeader;
import com.drarivex.gamecards.ui.listeners.PlayMatchListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.social.ShareHelper;

public class PlayMatchGameSummaryFragment extends Fragment {
    private PlayMatchCommonHeader mCommonHeader;
    private PlayMatchActivity.RoundDetails mRoundDetails;

    private PlayMatchListener mPlayMatchListener = null;
    private GameUserJson mPlayingOpponent = null;
    private GameUserJson mPlayer = null;
    private GameStateJson mGameState = null;

    private TextView mTextGameStatus = null;
    private ImageView mImageYouWon = null;
    private ImageView mImageYouLost = null;
    private ImageView mImageYouDrew = null;
    private TextView mTextRoundBonus = null;
    private TextView mTextWinBonus = null;
    private TextView mTextCleanSweepBonus = null;
    private TextView mTextScore = null;
    private RelativeLayout mLayoutButtonShare = null;

    /**
     * Outcome decided by calculateResultValues. While it is still NONE, the screen shows the draw
     * text and image, and the delayed switch plays no result sound.
     */
    private PlayMatchPlayCardFragment.WinState mWinState = PlayMatchPlayCardFragment.WinState.NONE;
    /**
     * Sum of base score, clean-sweep bonus and win bonus, set only for live games; for example 100
     * + 50 + 25 gives 175.
     */
    private int mTotalScore = 0;

    /**
     * When true, values come from mReplayChallenge instead of mGameState, the share menu is not
     * inflated, the tablet share button is hidden and no preferences are written.
     */
    private boolean mIsReplay = false;
    private GameRecentChallengesJson mReplayChallenge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, so the share menu would not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        EchoAnalytics.getInstance().logYourTeamViewResultsView(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mPlayMatchListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mCommonHeader = new PlayMatchCommonHeader(getActivity(), view);
        mCommonHeader.setRoundDetails(mRoundDetails);
        mCommonHeader.setPlayer(0, mPlayer.name, mPlayer.avatar_url);
        mCommonHeader.setPlayer(1, mPlayingOpponent.name, mPlayingOpponent.avatar_url);

        mTextGameStatus = (TextView)view.findViewById(R.id.text_game_status);
        mImageYouWon = (ImageView)view.findViewById(R.id.image_you_won);
        mImageYouLost = (ImageView)view.findViewById(R.id.image_you_lost);
        mImageYouDrew = (ImageView)view.findViewById(R.id.image_you_drew);
        // Has to run after mTextGameStatus and the three images are looked up, because it writes
        // to them. It also relies on mWinState already being set by setIsReplay.
        showCorrectYouWinImage();
        mTextRoundBonus = (TextView)view.findViewById(R.id.text_round_bonus);
        mTextCleanSweepBonus = (TextView)view.findViewById(R.id.text_cleansweep_bonus);
        mTextWinBonus = (TextView)view.findViewById(R.id.text_win_bonus);
        // Replay bonuses come from the challenge record; live bonuses come from the current game
        // state data.
        if (mIsReplay) {
            showCategoryBonus(mTextRoundBonus, mReplayChallenge.base_score);
            showCategoryBonus(mTextCleanSweepBonus, mReplayChallenge.clean_sweep_bonus);
            showCategoryBonus(mTextWinBonus, mReplayChallenge.win_bonus);
        } else {
            showCategoryBonus(mTextRoundBonus, mGameState.data.base_score);
            showCategoryBonus(mTextCleanSweepBonus, mGameState.data.clean_sweep_bonus);
            showCategoryBonus(mTextWinBonus, mGameState.data.win_bonus);
        }

        mTextScore = (TextView)view.findViewById(R.id.text_score);
        if (mIsReplay) {
            // The replay shows the challenge's opponent_score. This matches calculateResultValues,
            // which treats the challenge's opp_wins as this player's wins.
            mTextScore.setText(String.valueOf(mReplayChallenge.opponent_score));
        } else {
            mTextScore.setText(String.valueOf(mGameState.data.user.score));
        }

        // The share button is only looked up on tablets. On other devices sharing goes only
        // through the options menu.
        if (Utils.isTablet()) {
            mLayoutButtonShare = (RelativeLayout)view.findViewById(R.id.layout_button_share);
            if (mIsReplay) {
                mLayoutButtonShare.setVisibility(View.GONE);
            } else {
                mLayoutButtonShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareScore();
                    }
                });
            }
        }

        // figure out how many milliseconds to display the results before closing the fragment
        int delay = (int) (GameCardsConfig.getInstance().getGameConfigJson().gamecardResultsDuration * 1000);

        // A Handler created here posts to the current thread's looper, normally the UI thread. A
        // configured duration of 2.5 gives 2500 ms, and the int cast drops any fraction of a
        // millisecond. The runnable does nothing if the fragment has lost its activity or
        // onDestroy has already cleared the listener.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    if (mPlayMatchListener != null) {
                        mPlayMatchListener.userSelectedCloseGame();
                    }
                }
            }
        }, delay);

        return view;
    }

    /**
     * Protected so a subclass can supply a different layout with the same view ids.
     */
    protected int getLayoutId() {
        return R.layout.fragment_play_match_game_summary;
    }

    public void setPlayingOpponent(GameUserJson playing_opponent) {
        mPlayingOpponent = playing_opponent;
    }

    public void setPlayer(GameUserJson player) {
        mPlayer = player;
    }

    public void setGameState(GameStateJson gameState) {
        mGameState = gameState;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        mCommonHeader = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replays get no share menu, so shareScore is not reachable from the menu in that mode.
        if (!mIsReplay) {
            inflater.inflate(R.menu.fragment_scoreboard, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            shareScore();
        }

        // Returns the superclass result even after handling share, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs calculateResultValues immediately. For a live game the game state must already be set,
     * and for a replay replay_data must not be null. Each call on a live game increments a stored
     * counter again.
     */
    public void setIsReplay(boolean isReplay, GameRecentChallengesJson replay_data) {
        mIsReplay = isReplay;
        mReplayChallenge = replay_data;
        calculateResultValues();
    }

    private void shareScore() {
        // Does nothing when no game state has been set.
        if (mGameState != null) {
            String share_text = "";
            // The win and lose templates get four arguments: user wins, opponent wins, opponent
            // name and score. The draw template gets three, leaving out opponent wins, because the
            // two counts are equal in a draw.
            if ((mWinState == PlayMatchPlayCardFragment.WinState.WIN) || (mWinState == PlayMatchPlayCardFragment.WinState.CLEANSWEEP)) {
                share_text = String.format(GameCardsConfig.getInstance().getGameConfigJson().gamecardShareWin, mGameState.data.user_wins, mGameState.data.opp_wins, mGameState.data.opponent_avatar.name, mGameState.data.user.score);
            } else if (mWinState == PlayMatchPlayCardFragment.WinState.LOSE) {
                share_text = String.format(GameCardsConfig.getInstance().getGameConfigJson().gamecardShareLost, mGameState.data.user_wins, mGameState.data.opp_wins, mGameState.data.opponent_avatar.name, mGameState.data.user.score);
            } else {
                share_text = String.format(GameCardsConfig.getInstance().getGameConfigJson().gamecardShareDraw, mGameState.data.user_wins, mGameState.data.opponent_avatar.name, mGameState.data.user.score);
            }
            // Shares with an empty subject and the formatted text, using the current activity as
            // context.
            ShareHelper.share("", share_text, getActivity());
        }
    }

    public void setPlayMatchListener(PlayMatchListener playMatchListener) {
        mPlayMatchListener = playMatchListener;
    }

    public void setRoundDetails(PlayMatchActivity.RoundDetails round_details) {
        mRoundDetails = round_details;
    }

    /**
     * Hides all three result images first so that exactly one ends up visible. Any state other
     * than win, clean sweep or lose falls through to the draw text and image.
     */
    private void showCorrectYouWinImage() {
        mImageYouWon.setVisibility(View.GONE);
        mImageYouLost.setVisibility(View.GONE);
        mImageYouDrew.setVisibility(View.GONE);
        if ((mWinState == PlayMatchPlayCardFragment.WinState.WIN) || (mWinState == PlayMatchPlayCardFragment.WinState.CLEANSWEEP)) {
            mTextGameStatus.setText(getString(R.string.summary_you_won));
            mImageYouWon.setVisibility(View.VISIBLE);
        } else if (mWinState == PlayMatchPlayCardFragment.WinState.LOSE) {
            mTextGameStatus.setText(getString(R.string.summary_you_lost));
            mImageYouLost.setVisibility(View.VISIBLE);
        } else {
            mTextGameStatus.setText(getString(R.string.summary_you_drew));
            mImageYouDrew.setVisibility(View.VISIBLE);
        }

        // play game over music, then the result audio below
        GameCardDJ.getDJ().playMediaSound(GameCardDJ.SFX.GAME_OVER, false);

        // wait for the configured delay before playing the result
        int delay = (int) (GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxResultsDelay * 1000);

        // This second delayed post does not check whether the fragment is still attached. The
        // sound plays even if the screen has closed in the meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                switch (mWinState) {
                    case WIN:
                        GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_WON);
                        break;
                    case LOSE:
                        // The very first loss ever plays SWAP_SINGERS once and stores the flag, so
                        // every later loss plays END_GAME_LOST instead.
                        if (!GameUtils.getBooleanPref("FIRST_LOSS_DONE", false)) {
                            GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.SWAP_SINGERS);
                            GameUtils.saveBooleanPref("FIRST_LOSS_DONE", true);
                        } else {
                            GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_LOST);
                        }
                        break;
                    case DRAW:
                        GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_DRAW);
                        break;
                    case CLEANSWEEP:
                        GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_CLEANSWEEP);
                        break;
                }
            }
        }, delay);
    }

    /**
     * Turns win counts into a WinState. In a replay the challenge's opp_wins and user_wins are
     * swapped into your_score and opp_score. For example, 3 to 0 gives CLEANSWEEP, 3 to 1 gives
     * WIN, 1 to 3 gives LOSE and 2 to 2 gives DRAW.
     */
    private void calculateResultValues() {
        int your_score = 0;
        int opp_score = 0;
        if (mIsReplay) {
            your_score = mReplayChallenge.opp_wins;
            opp_score = mReplayChallenge.user_wins;
        } else {
            if ((mGameState != null) && (mGameState.data != null)) {
                // The null check guards only this sum. The win counts read next come from the same
                // data.
                mTotalScore = mGameState.data.base_score + mGameState.data.clean_sweep_bonus + mGameState.data.win_bonus;
            }
            your_score = mGameState.data.user_wins;
            opp_score = mGameState.data.opp_wins;
        }

        // reset the stored result of the last game
        if (!mIsReplay) {
            GameUtils.saveStringPref("last_card_game_result", "");
        }

        if (your_score > opp_score) {
            // A clean sweep means the opponent won no rounds; any opponent score of zero or less
            // counts.
            if (opp_score <= 0) {
                mWinState = PlayMatchPlayCardFragment.WinState.CLEANSWEEP;
            } else {
                mWinState = PlayMatchPlayCardFragment.WinState.WIN;
            }
            if (!mIsReplay) {
                // Reads, increments and saves the lifetime win count, so a first win goes from 0
                // to 1.
                int num_won = GameUtils.getIntPref("num_card_games_won", 0);
                num_won++;
                GameUtils.saveIntPref("num_card_games_won", num_won);

                // save that the user has played a single game here as well
                if (num_won ==1) {
                    // "win" is stored only when this is the first win ever. Otherwise the value
                    // stays empty from the reset above.
                    GameUtils.saveStringPref("last_card_game_result", "win");
                }
            }
        } else if (your_score < opp_score) {
            mWinState = PlayMatchPlayCardFragment.WinState.LOSE;
            if (!mIsReplay) {
                // Same read-increment-save pattern as wins, using the lost counter.
                int num_lost = GameUtils.getIntPref("num_card_games_lost", 0);
                num_lost++;
                GameUtils.saveIntPref("num_card_games_lost", num_lost);

                // save that the user has played a single game here as well
                if (num_lost == 1) {
                    GameUtils.saveStringPref("last_card_game_result", "lost");
                }
            }
        } else {
            mWinState = PlayMatchPlayCardFragment.WinState.DRAW;
            if (!mIsReplay) {
                // Same read-increment-save pattern, using the drew counter.
                int num_drew = GameUtils.getIntPref("num_card_games_drew", 0);
                num_drew++;
                GameUtils.saveIntPref("num_card_games_drew", num_drew);

                // save that the user has played a single game here as well
                if (num_drew == 1) {
                    GameUtils.saveStringPref("last_card_game_result", "drew");
                }
            }
        }
    }

    /**
     * Skips null containers, so a layout without one of the bonus views still works.
     */
    private void showCategoryBonus(TextView category_container, int value) {
        if (category_container != null) {
            category_container.setText(String.valueOf(value));
        }
    }

    private void closeActivity() {
        getActivity().finish();
    }
}
