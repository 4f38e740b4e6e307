/*
 * Runs one card match screen, showing a single fragment at a time in content_frame, chosen by the
 * state machine in switchGameState. For a live match it registers with the GameCardsController
 * singleton and requests both the game state and the player's hand. Whichever of the two callbacks
 * arrives second calls readyToStart, which picks the first screen from intent extras or the server
 * state string. Fragment actions come back through the PlayMatchListener methods and become
 * controller game actions. Their results arrive in handleGameActionSuccess, which refreshes the
 * cached player, opponent, category and round fields before moving to the next state. A replay
 * instead reads a recorded challenge from the intent and steps through its rounds locally, without
 * registering for controller callbacks.
 */
package com.drarivex.gamecards.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.requests.GameActionRequest;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.engine.utils.GameCardDJ;
import com.drarivex.gamecards.ui.dialogs.DialogQuitGame;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchChooseOpponentFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchGameSummaryFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchLoadingFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchPlayCardFragment;
import com.drarivex.gamecards.ui.fragments.PlayMatchSelectCategoryFragment;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.items.CardItem.CardCategory;
import com.drarivex.gamecards.ui.listeners.PlayMatchListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

/**
 * Listens both to its own fragments and to the controller. The fields below cache the match data
 * that is copied into each fragment when it is created, so they must be current before a state
 * switch.
 */
public class PlayMatchActivity extends AnalyticsActivity implements PlayMatchListener, GameCardsController.GameCardsControllerListener
{
    /**
     * The state of the main activity.
     */
    public static enum PlayMatchState
    {
        /**
         * Starting value, never tied to a fragment. replayNextRound also resets to it so that
         * switchGameState sees the next PLAY_CARD as a change.
         */
        NONE,

        LOADING,
        CHOOSE_OPPONENT,
        SELECT_CATEGORY,
        PLAY_CARD,
        GAME_SUMMARY
    }

    // Fragments and various other bits and bobs...
    private PlayMatchLoadingFragment mFragmentPlayMatchLoading = null;
    /**
     * At most one of these references is non-null at a time, because every creation path in
     * switchGameState calls destroyAllFragments before building its fragment.
     */
    private PlayMatchChooseOpponentFragment mFragmentChooseOpponent = null;
    private PlayMatchSelectCategoryFragment mFragmentSelectCategory = null;
    private PlayMatchPlayCardFragment mFragmentPlayCard = null;
    private PlayMatchGameSummaryFragment mFragmentGameSummary = null;

    /**
     * Points at whichever fragment was last put in content_frame. It is used to remove that
     * fragment and to forward state updates only while the opponent chooser is shown.
     */
    private Fragment mCurrentFragment = null;

    // Current state of the game.
    private PlayMatchState mPlayMatchState = PlayMatchState.NONE;
    // Currently playing opponent
    private GameUserJson mPlayingOpponent = null;
    // The game player (logged in user details)
    private GameUserJson mPlayer = null;

    // The category the player has selected or wants to play for this round
    private CardItem.CardCategory mPlayingCategory = CardItem.CardCategory.NONE;
    /**
     * Raw server category string, kept beside the enum and handed to fragments with it. It stays
     * null until a state carries next_category or the user selects a category.
     */
    private String mPlayingCategoryName;

    // Player status
    private RoundDetails mRoundDetails = new RoundDetails(0, 0, 1, 6);

    // Game state JSON object
    private GameStateJson mGameState = null;
    // Hand JSON
    private GameHandJson mPlayerHand = null;

    // Details of replay challenge
    private GameRecentChallengesJson mReplayChallenge;
    
    /**
     * Becomes true only in readyToStart, when the intent carries a "challenge" extra. Once set,
     * back presses and endGameAndCloseActivity skip the server quit request.
     */
    private Boolean mIsReplay = false;
    /**
     * Index into mReplayChallenge.game. readyToStart sets it to -1 so the first replayNextRound
     * increments it to 0.
     */
    private int mCurrentReplayRound = 0;

    /**
     * Makes the game-start sound play only on the first onResume of this instance, while the
     * background loop restarts on every resume.
     */
    private boolean mStarted = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The Activity's previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Landscape on tablets, portrait on phones
        if (Utils.isTablet()) {
            // Orientation is locked per device type before the layout is set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Setup activity layout
        if (Utils.isTablet()) {
            setContentView(R.layout.activity_play_match);
        } else {
            setContentView(R.layout.activity_play_match);
        }

        // Setup actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(null);
        }

        // See if we should start the match
        Boolean isreplay = getIntent().getBooleanExtra("replay", false);

        // The "replay" extra chooses the path. A replay goes straight to readyToStart and relies
        // on the intent's challenge extra. A live match must first fetch state and hand, and shows
        // LOADING until both arrive.
        if (isreplay) {
            readyToStart();
        } else {

            // Register to get game callbacks
            GameCardsController.getInstance().addCardListener(this);

            // Get updated game state...
            GameCardsController.getInstance().doRequestGameState();

            // Get hand
            GameCardsController.getInstance().doRequestMyHand();

            // Wait for updated game state and then enter game...
            switchGameState(PlayMatchState.LOADING);
        }
    }

    @Override
    protected void onResume() {
        // The looping background track starts on every resume and is stopped again in onPause, so
        // it only plays while the screen is in the foreground.
        GameCardDJ.getDJ().playMediaSound(GameCardDJ.SFX.BG_LOOP, true);
        if(!mStarted){
            GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.GAME_START);
            mStarted = true;
        }

        super.onResume();
    }
    @Override
    protected void onPause() {
        GameCardDJ.getDJ().stopMediaSound(GameCardDJ.SFX.BG_LOOP);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // A replay has no server game, so back simply closes the screen.
        if (mIsReplay) {
            finish();
        } else {
            // Leaving mid-game asks for confirmation before quitting
            if(mPlayMatchState == PlayMatchState.GAME_SUMMARY){
                // On the summary screen, back sends QUIT with the NOTIFY_WIN_LOSS_DRAW
                // post-action, then closes.
                endGameAndCloseActivity(GameActionRequest.GamePostActionType.NOTIFY_WIN_LOSS_DRAW);
            } else if ((mPlayMatchState == PlayMatchState.SELECT_CATEGORY) || (mPlayMatchState == PlayMatchState.PLAY_CARD)) {
                // During a round (category or card screen), quitting needs confirmation from the
                // dialog.
                showQuitGameDialog();
            } else {
                // NONE, LOADING and CHOOSE_OPPONENT close without sending any quit request.
                finish();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The action bar's up button follows the same state-dependent back logic; super is
            // still called and its result returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    private void showQuitGameDialog() {
        // Cancel leaves the match running. Quit logs the current round number and sends QUIT with
        // no post-action before finishing.
        DialogQuitGame.showQuitDialog(
                this,
                getResources().getString(R.string.quit_game_title),
                getResources().getString(R.string.quit_game_text),
                new DialogQuitGame.DialogQuitGameListener() {
                    public void userPressedCancel() {
                        // do nothing
                    }

                    public void userPressedQuit() {

                        EchoAnalytics.getInstance().logYourTeamQuitGameButton(mRoundDetails.mCurRound);

                        // Notify server we want to quit...
                        endGameAndCloseActivity(GameActionRequest.GamePostActionType.NOTHING);
                    }
                }
        );
    }

    @Override
    public void onDestroy() {

        // Destroy layout
        destroyAllFragments();

        // Unregistering after the fragments are removed stops later controller callbacks from
        // reaching a destroyed activity.
        GameCardsController.getInstance().removeCardListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the request code belongs to the Facebook helper, pass the results on to it
        if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE) {
            // The helper is looked up by its fragment tag and receives the result only when it is
            // still attached to this activity.
            FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
            if (facebookHelper != null) {
                facebookHelper.onActivityResult(requestCode, resultCode, data);
            }
        }

        // When the leaderboard screen returns RESULT_OK, the scoreboard screen is opened with the
        // play-now request code, so its result comes back through this method too.
        if ((requestCode == GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue()) && (resultCode == RESULT_OK)) {
            int request_code = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();

            Intent intent = new Intent(this, ScoreboardActivity.class);
            startActivityForResult(intent, request_code);
        }

        // super runs for every request code, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Remove the current fragment and drop all fragment references.
    private void destroyAllFragments() {
        removeCurrentFragment();

        mFragmentPlayMatchLoading = null;
        mFragmentChooseOpponent = null;
        mFragmentSelectCategory = null;
        mFragmentPlayCard = null;
        mFragmentGameSummary = null;
        mCurrentFragment = null;
    }

    private void removeCurrentFragment() {
        // getActivity() is null when the fragment is not attached, so no remove transaction is
        // attempted. The caller still drops the reference.
        if ((mCurrentFragment != null) && (mCurrentFragment.getActivity() != null)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mCurrentFragment);
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved; the change may then be lost if the activity is restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Switch the game state.
     *
     * @param state The state to switch to.
     */
    private void switchGameState(PlayMatchState state) {
        // Requests for the current state are ignored, so repeated state updates do not rebuild the
        // shown fragment.
        if (mPlayMatchState != state) {
            mPlayMatchState = state;

            // The transaction is begun for any state change but is committed only inside a case
            // that builds a fragment.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            switch (state) {
                case LOADING:
                    // Because destroyAllFragments nulls every reference, the target reference is
                    // non-null only when that fragment is already current. Each case therefore
                    // builds its fragment once per entry into the state.
                    if (mFragmentPlayMatchLoading == null) {
                        // Removes the old fragment in its own transaction; replace below then
                        // installs the new one in content_frame.
                        destroyAllFragments();
                        mFragmentPlayMatchLoading = new PlayMatchLoadingFragment();

                        mCurrentFragment = mFragmentPlayMatchLoading;
                        ft.replace(R.id.content_frame, mFragmentPlayMatchLoading);
                        ft.commitAllowingStateLoss();
                    }
                    break;

                case CHOOSE_OPPONENT:
                    if (mFragmentChooseOpponent == null) {
                        destroyAllFragments();

                        mFragmentChooseOpponent = new PlayMatchChooseOpponentFragment();
                        mCurrentFragment = mFragmentChooseOpponent;
                        mFragmentChooseOpponent.setPlayMatchListener(this);

                        ft.replace(R.id.content_frame, mFragmentChooseOpponent);
                        ft.commitAllowingStateLoss();
                    }
                    break;

                case SELECT_CATEGORY:
                    if (mFragmentSelectCategory == null) {
                        destroyAllFragments();

                        mFragmentSelectCategory = new PlayMatchSelectCategoryFragment();
                        mCurrentFragment = mFragmentSelectCategory;
                        mFragmentSelectCategory.setPlayMatchListener(this);
                        // Fragments are configured from the cached fields before being shown, so
                        // those fields must already be filled from state updates or user choices.
                        mFragmentSelectCategory.setPlayingOpponent(mPlayingOpponent);
                        mFragmentSelectCategory.setPlayer(mPlayer);
                        mFragmentSelectCategory.setRoundDetails(mRoundDetails);
                        // The category passed here comes from the server's next_category or the
                        // user's last choice.
                        mFragmentSelectCategory.setCategoryToSelect(mPlayingCategory, mPlayingCategoryName);

                        ft.replace(R.id.content_frame, mFragmentSelectCategory);
                        ft.commitAllowingStateLoss();
                    }
                    break;

                case PLAY_CARD:
                    if (mFragmentPlayCard == null) {
                        destroyAllFragments();

                        mFragmentPlayCard = new PlayMatchPlayCardFragment();
                        mCurrentFragment = mFragmentPlayCard;
                        mFragmentPlayCard.setPlayMatchListener(this);

                        if (isGameReplay()) {
                            mFragmentPlayCard.setRoundDetails(mRoundDetails);
                            mFragmentPlayCard.setPlayingCategory(mPlayingCategory, mPlayingCategoryName);
                            mFragmentPlayCard.setPlayingOpponent(mPlayingOpponent);
                            mFragmentPlayCard.setPlayer(mPlayer);
                            // Needs a valid round index. replayNextRound only switches here after
                            // checking that mCurrentReplayRound is below game.length.
                            mFragmentPlayCard.setForShowReplay(mReplayChallenge.game[mCurrentReplayRound], mCurrentReplayRound);
                        } else {
                            // A live match needs a loaded hand and a non-null mGameState with
                            // data, because user_played is read from it.
                            mFragmentPlayCard.setPlayersHand(mPlayerHand, mGameState.data.user_played);
                            mFragmentPlayCard.setPlayingCategory(mPlayingCategory, mPlayingCategoryName);
                            mFragmentPlayCard.setPlayingOpponent(mPlayingOpponent);
                            mFragmentPlayCard.setPlayer(mPlayer);
                            mFragmentPlayCard.setRoundDetails(mRoundDetails);
                        }

                        ft.replace(R.id.content_frame, mFragmentPlayCard);
                        ft.commitAllowingStateLoss();
                    }
                    break;

                case GAME_SUMMARY:
                    if (mFragmentGameSummary == null) {
                        destroyAllFragments();

                        mFragmentGameSummary = new PlayMatchGameSummaryFragment();
                        mCurrentFragment = mFragmentGameSummary;
                        mFragmentGameSummary.setPlayMatchListener(this);

                        if (isGameReplay()) {
                            mFragmentGameSummary.setPlayingOpponent(mPlayingOpponent);
                            mFragmentGameSummary.setPlayer(mPlayer);
                            mFragmentGameSummary.setRoundDetails(mRoundDetails);
                            // A replay summary is given the recorded challenge instead of the
                            // server game state.
                            mFragmentGameSummary.setIsReplay(true, mReplayChallenge);
                        } else {
                            mFragmentGameSummary.setPlayingOpponent(mPlayingOpponent);
                            mFragmentGameSummary.setPlayer(mPlayer);
                            mFragmentGameSummary.setGameState(mGameState);
                            mFragmentGameSummary.setRoundDetails(mRoundDetails);
                            mFragmentGameSummary.setIsReplay(false, null);
                        }

                        ft.replace(R.id.content_frame, mFragmentGameSummary);
                        ft.commitAllowingStateLoss();

                        // The flag is written every time a summary is built, replays included.
                        GameUtils.saveBooleanPref("played_first_game", true);
                    }
                    break;

            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implementation of PlayMatchListener
    //////////////////////////////////////////////////////////////////////////////
    private void setPlayer(GameUserJson player) {
        mPlayer = player;
    }

    public void userSelectedOpponent(GameUserJson opponent) {
        // A null opponent means the user asked for a random pick.
        if (opponent == null) {
            GameStateJson state = GameCardsController.getInstance().getGameState();

            // Auto-pick chosen!
            EchoAnalytics.getInstance().logYourTeamStartGame("", false);

            // The request is posted only when the controller's current state offers a
            // pick_opponent link; otherwise nothing happens and the chooser stays shown. The
            // success callback then moves to SELECT_CATEGORY.
            if ((state != null) && (state.links != null) && (state.links.pick_opponent != null)) {
                String url = GameCardsController.getInstance().getGameState().links.pick_opponent;
                GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.PICK_RANDOM_OPPONENT,
                                                               GameActionRequest.GamePostActionType.NOTHING,
                                                               "",
                                                               url);
            }
        } else {
            // The chosen opponent is stored before the request so the category screen can show
            // them. A later state carrying opponent_avatar overwrites these details.
            mPlayingOpponent = opponent;

            GameStateJson state = GameCardsController.getInstance().getGameState();

            // FriendPick: Manual pick!
            EchoAnalytics.getInstance().logYourTeamStartGame("", true);

            if ((state != null) && (state.links != null) && (state.links.pick_friend != null)) {
                String url = GameCardsController.getInstance().getGameState().links.pick_friend;
                // The opponent's id is sent as the action payload to the pick_friend link.
                GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.PICK_OPPONENT_BY_ID,
                                                               GameActionRequest.GamePostActionType.NOTHING,
                                                               mPlayingOpponent.id,
                                                               url);
            }
        }
    }

    @Override
    public void userSelectedCategory(CardCategory category, String categoryName) {
        // Both the enum and the raw name are kept, because switchGameState copies both into the
        // new card fragment.
        mPlayingCategory = category;
        mPlayingCategoryName = categoryName;

        // Move to the play card state
        switchGameState(PlayMatchState.PLAY_CARD);
    }

    @Override
    public void userSelectedCard(Integer card_id) {
        // The card id is sent as a decimal string. The result arrives in handleGameActionSuccess
        // under PLAY_CARD, which passes the played cards to the card fragment.
        if ((mGameState != null) && (mGameState.links != null) && (mGameState.links.play_card != null)) {
            String url = mGameState.links.play_card;
            GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.PLAY_CARD,
                                                           GameActionRequest.GamePostActionType.NOTHING,
                                                           String.valueOf(card_id),
                                                           url);
        }
    }

    @Override
    public void userPlayedCard() {
        // Decides the next screen from the last stored state: "usermove" starts another round at
        // category selection and "gameover" shows the summary. Any other state leaves the card
        // screen shown.
        if (mGameState.state.equalsIgnoreCase("usermove")) {
            // We're playing the next round so get the player to select a category
            EchoAnalytics.getInstance().logYourTeamNextRoundButton();
            switchGameState(PlayMatchState.SELECT_CATEGORY);

        } else if (mGameState.state.equalsIgnoreCase("gameover")) {
            // Game is over, we should see the summary of this game
            EchoAnalytics.getInstance().logYourTeamViewResultsButton();
            switchGameState(PlayMatchState.GAME_SUMMARY);
        }
    }

    public void userSelectedPlayAgain() {
        // Sends QUIT with the PLAY_GAME post-action and finishes at once without waiting for the
        // result. Any follow-up happens outside this activity.
        String url = mGameState.links.quit;
        GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.QUIT,
                GameActionRequest.GamePostActionType.PLAY_GAME,
                "",
                url);
        finish();
    }

    public void userSelectedManageTeam() {
        // Same as play-again but with the MANAGE_TEAM post-action.
        String url = mGameState.links.quit;
        GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.QUIT,
                                                       GameActionRequest.GamePostActionType.MANAGE_TEAM,
                                                       "",
                                                       url);
        finish();
    }

    public void userSelectedQuitGame() {
        showQuitGameDialog();
    }

    public void userSelectedCloseGame() {
        // Closing goes through the back logic, so a summary close still notifies the server and a
        // mid-round close asks first.
        onBackPressed();
    }

    public void replayRoundCompleted(){
        // The replay card fragment reports that a recorded round has been shown, which advances to
        // the next round or the summary.
        replayNextRound();
    }

    private void endGameAndCloseActivity(GameActionRequest.GamePostActionType post_action_value){
        // Notify server we want to quit...
        if (!mIsReplay) {
            // A live match needs mGameState and its quit link before this runs. The post-action is
            // passed through unchanged to the controller.
            String url = mGameState.links.quit;
            GameCardsController.getInstance().doGameAction(GameActionRequest.GameActionType.QUIT, post_action_value, "", url);
        }

        // Close activity
        finish();
    }

    public CardCategory getSelectedCategory() {
    	return mPlayingCategory;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    /////
    /////   GameCardsControllerListener callbacks
    /////
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void handleGameCardsUpdated(GameCardJson[] cards) {
    }

    @Override
    public void handleGameCardsUpdateFailed() {
    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand) {
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand) {
        // State and hand can arrive in either order; whichever arrives second triggers the start
        // check.
        mPlayerHand = hand;

        // Check if we can move into playing the game?
        if (mGameState != null) {
            StateAndHandReady();
        }
    }

    @Override
    public void handleGameHandPostFailed() {
    }

    @Override
    public void handleGameHandGetFailed() {
    }

    @Override
    public void handleGameStateUpdated(GameStateJson state){
        // Update game state/player
        mGameState = state;

        // The helpers copy player, opponent, category and round counts out of the new state, so
        // any fragment created after this sees them.
        updatePlayerDetailsFromState(state);
        updateOpponentDetailsFromState(state);
        updateSelectedCategoryFromState(state);
        updateRoundDetailsFromState(state);

        // The opponent chooser is the only fragment told about plain state updates, and only while
        // it is the one shown.
        if ((mCurrentFragment != null) && (mCurrentFragment == mFragmentChooseOpponent)) {
            mFragmentChooseOpponent.doHandleGameStateUpdated();
        }

        // Check if we can move into playing the game?
        if (mPlayerHand != null) {
            // Every later state update with a hand loaded runs readyToStart again. Because the
            // opponent extra has been removed and same-state switches are ignored, this only
            // changes the screen when the server state string has changed.
            StateAndHandReady();
        }
    }

    @Override
    public void handleGameStateUpdateFailed() {
    }

    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action) {
        if (state != null) {

            // The helpers read the passed state, so running them before mGameState is assigned is
            // fine; the switch below uses the new mGameState.
            updatePlayerDetailsFromState(state);
            updateOpponentDetailsFromState(state);
            updateSelectedCategoryFromState(state);
            updateRoundDetailsFromState(state);
            mGameState = state;

            switch (action) {

                // Both pick actions move to category selection, whatever opponent the server
                // returned.
                case PICK_RANDOM_OPPONENT:
                case PICK_OPPONENT_BY_ID:
                    // Dont really care about the result, just continue to player selects category...
                    switchGameState(PlayMatchState.SELECT_CATEGORY);

                    break;


                case PLAY_CARD:
                    // Call game_play card controller to handle callback
                    if ((mGameState.data != null) && (mGameState.data.opponent_move != null)) {
                        int played_card_id = -1;
                        int opponent_played_card_id = mGameState.data.opponent_move;

                        if ((mGameState.data.user_played != null) && (mGameState.data.last_played != null)) {
                            played_card_id = mGameState.data.last_played;
                        }

                        // Find the card that was played
                        GameCardJson played_card = GameCardsController.getInstance().findCardById(played_card_id);

                        if ((mFragmentPlayCard != null) && (played_card != null)) {
                            mFragmentPlayCard.userPlayedCardCallback(played_card, opponent_played_card_id);
                        }

                    }
                    break;

                // Quit results need no further handling here, since each quit path finishes the
                // activity itself.
                case QUIT: {
                    switch (post_action) {
                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;

            }
        }
    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action) {
        // Any failed action shows the same error alert. Its OK button sends a quit request for
        // live matches and closes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.play_game_error_title));
        alertDialog.setMessage(getResources().getString(R.string.play_game_error_messge));
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                endGameAndCloseActivity(GameActionRequest.GamePostActionType.NOTHING);
                dialog.dismiss();
            }
        });

        alertDialog.create();
        alertDialog.show();
    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result) {
    }

    @Override
    public void handleGameRecentChallengesFailed() {
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result) {
    }

    @Override
    public void handleGameScoreboardFailed() {
    }

    @Override
    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars) {
    }

    @Override
    public void handleGameAvatarsUpdateFailed() {
    }

    @Override
    public void handleGameProfilePostSuccess(GameProfileJson profile) {
    }

    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile) {
    }

    @Override
    public void handleGameProfilePostFailed() {
    }

    @Override
    public void handleGameProfileGetFailed() {
    }

    @Override
    public void handleGameCompetitionPostSuccess(GameProfileJson competition) {
    }

    @Override
    public void handleGameCompetitionPostFailed() {
    }


    /**
     * We have a state and a players hand, load next frag.
     */
    private void StateAndHandReady() {


        // check if we have state and hand...
        if ((mGameState != null) && (mPlayerHand != null)) {
            // Both pieces must be present; the callers already check one of them, and this check
            // covers the other.
            readyToStart();
        }
    }

    /**
     * We have everything, ready to start.
     */
    private void readyToStart() {
        // The two optional intent extras pick the start path: a recorded challenge, a preselected
        // opponent, or neither.
        GameUserJson opponent = (GameUserJson) getIntent().getSerializableExtra("opponent");
        GameRecentChallengesJson replaychallenge = (GameRecentChallengesJson) getIntent().getSerializableExtra("challenge");

        // A challenge takes priority over an opponent, and the server state string is used only
        // when neither extra is present.
        if (replaychallenge != null) {
            // Store replay bits
            mIsReplay = true;
            mReplayChallenge = replaychallenge;
            // The replay is shown from the challenge's opponent's side: the opponent becomes
            // mPlayer and the challenger becomes mPlayingOpponent.
            mPlayer = mReplayChallenge.opponent;
            mPlayingOpponent = mReplayChallenge.challenger;
            // The round total is the number of recorded rounds, so the summary follows the last
            // one.
            mRoundDetails.mMaxRounds = mReplayChallenge.game.length;
            // Starting at -1 lets replayNextRound's increment land on round index 0.
            mCurrentReplayRound = -1;

            replayNextRound();
        } else if (opponent != null) {
            // The opponent extra is used once, so later state updates do not pick again.
            getIntent().removeExtra("opponent");
            // The extra is used once and then removed; the pick request's success callback then
            // moves on to category selection.
            userSelectedOpponent(opponent);
        } else {
            // Maps the server state to a screen: "nogame" opens the opponent chooser, "usermove"
            // the card screen, and "gameover" the summary. Any other string leaves the loading
            // screen shown until a later state update.
            if (mGameState.state.equalsIgnoreCase("nogame")) {
                // Player needs to pick opponent
                switchGameState(PlayMatchState.CHOOSE_OPPONENT);

            } else if (mGameState.state.equalsIgnoreCase("usermove")) {
                // Player needs to play card
                switchGameState(PlayMatchState.PLAY_CARD);

            } else if (mGameState.state.equalsIgnoreCase("gameover")) {
                // We're over already, otherwise
                switchGameState(PlayMatchState.GAME_SUMMARY);

            }
        }
    }

    /**
     * Advance to the next replay round, or show the summary after the last one.
     */
    private void replayNextRound() {
        // Each call consumes one recorded round, starting from -1 set in readyToStart.
        mCurrentReplayRound++;

        // Reset layout
        destroyAllFragments();
        
        // Reset Playmatch state so it'll switch
        mPlayMatchState = PlayMatchState.NONE;
        
        // If we have another replay round play it...
        if (mCurrentReplayRound < mReplayChallenge.game.length) {
            // Round display is 1-based. With three recorded rounds, indexes 0, 1 and 2 show rounds
            // 1 to 3, and the fourth call reaches index 3 and shows the summary.
            mPlayingCategory = getCardCategoryFromString(mReplayChallenge.game[mCurrentReplayRound].category);

            mRoundDetails.mCurRound = mCurrentReplayRound+1;

            switchGameState(PlayMatchState.PLAY_CARD);
        } else {
            // We've played all the rounds so show summary
            switchGameState(PlayMatchState.GAME_SUMMARY);
        }

    }

    /**
     * Returns the replay flag set in readyToStart.
     */
    public boolean isGameReplay() {
        return mIsReplay;
    }

    private void updatePlayerDetailsFromState(GameStateJson state) {
        if ((state != null) && (state.data  != null) && (state.data.user != null)) {
            if (mPlayer == null) {
                mPlayer = new GameUserJson();
            }

            mPlayer.id = state.data.user.id;
            // An empty name is shown as "Player" and an empty avatar URL falls back to a fixed
            // default image. Both strings must be non-null, since length() is called on them. The
            // player object is created on first use and then updated in place.
            if (state.data.user.name.length() == 0) {
                mPlayer.name = "Player";
            } else {
                mPlayer.name = state.data.user.name;
            }

            if (state.data.user.avatar_url.length() == 0) {
                mPlayer.avatar_url = "http://abs.twimg.com/sticky/default_profile_images/default_profile_0_normal.png";
            } else {
                mPlayer.avatar_url = state.data.user.avatar_url;
            }
        }
    }

    private void updateOpponentDetailsFromState(GameStateJson state) {
        if ((state != null) && (state.data  != null) && (state.data.opponent_avatar != null)) {
            if (mPlayingOpponent == null) {
                mPlayingOpponent = new GameUserJson();
            }

            // Overwrites every opponent field in place, including one the user picked manually.
            mPlayingOpponent.id = state.data.opponent_avatar.id;
            mPlayingOpponent.avatar_url = state.data.opponent_avatar.avatar_url;
            mPlayingOpponent.name = state.data.opponent_avatar.name;
        }
    }

    private void updateSelectedCategoryFromState(GameStateJson state) {
        if ((state != null) && (state.data  != null) && (state.data.next_category != null)) {
            // A non-null next_category sets both the mapped enum and the raw string.
            mPlayingCategory = getCardCategoryFromString(state.data.next_category);
            mPlayingCategoryName = state.data.next_category;
        }
    }

    private CardCategory getCardCategoryFromString(String category) {
        // Compares case-insensitively with the four server category strings from resources. A
        // string matching none of them falls back to FOLLOWING. The argument must be non-null
        // because equalsIgnoreCase is called on it.
        CardCategory playcategory = CardCategory.FOLLOWING;

        if (category.equalsIgnoreCase(getResources().getString(R.string.server_category_following))) {
            playcategory = CardCategory.FOLLOWING;
        } else if (category.equalsIgnoreCase(getResources().getString(R.string.server_category_coach_turns))) {
            playcategory = CardCategory.COACH_TURNS;
        } else if (category.equalsIgnoreCase(getResources().getString(R.string.server_category_homecoach_turns))) {
            playcategory = CardCategory.HOMECOACH_TURNS;
        } else if (category.equalsIgnoreCase(getResources().getString(R.string.server_category_rating))) {
            playcategory = CardCategory.RATING;
        }
        
        return playcategory;
    }

    private void updateRoundDetailsFromState(GameStateJson state) {
        // Each count is copied only when the server sent it, so missing fields keep their previous
        // values.
        if (state.data != null) {
            if (state.data.user_wins != null) {
                mRoundDetails.mPlayerWins = state.data.user_wins;
            }
            
            if (state.data.opp_wins != null) {
                mRoundDetails.mOpponentWins = state.data.opp_wins;
            }
            
            if (state.data.round != null) {
                mRoundDetails.mCurRound = state.data.round;
            }
            
            if (state.data.rounds != null) {
                mRoundDetails.mMaxRounds = state.data.rounds;
            }
        }
    }

    /**
     * Round counters with public mutable fields. The activity keeps one instance and updates its
     * fields from server states or replay progress.
     */
    public static class RoundDetails {
        public int mMaxRounds = 6;
        public int mCurRound = 1;
        public int mPlayerWins = 0;
        public int mOpponentWins = 0;

        /**
         * Parameters run wins first, then round and total, unlike the field order.
         */
        public RoundDetails(int player_wins, int opponent_wins, int round, int num_rounds) {
            setRoundDetails(player_wins, opponent_wins, round, num_rounds);
        }

        public void setRoundDetails(int player_wins, int opponent_wins, int round, int num_rounds) {
            mMaxRounds = num_rounds;
            mCurRound = round;
            mPlayerWins = player_wins;
            mOpponentWins = opponent_wins;
        }
    }

}
