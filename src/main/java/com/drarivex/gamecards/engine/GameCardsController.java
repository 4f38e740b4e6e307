/*
 * Singleton that sits between the game UI and a set of request objects, one per server endpoint,
 * each built with this controller as its listener. do* methods start requests. Responses come back
 * through the handle* callbacks, which update cached fields and then forward the same call to
 * every registered listener that is still reachable through its weak reference. Getters return
 * whatever was cached last. A state update can trigger a reload of the card list.
 * reloadBaseGameProperties clears the main caches and re-requests state, hand and profile when an
 * OAuth consumer exists.
 */
package com.drarivex.gamecards.engine;

import com.drarivex.gamecards.engine.requests.GameActionRequest;
import com.drarivex.gamecards.engine.requests.GameAvatarsRequest;
import com.drarivex.gamecards.engine.requests.GameCardsRequest;
import com.drarivex.gamecards.engine.requests.GameCompetitionRequest;
import com.drarivex.gamecards.engine.requests.GameHandRequest;
import com.drarivex.gamecards.engine.requests.GameProfileRequest;
import com.drarivex.gamecards.engine.requests.GameRecentChallengesRequest;
import com.drarivex.gamecards.engine.requests.GameScoreboardRequest;
import com.drarivex.gamecards.engine.requests.GameStateRequest;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.shared.engine.OAuthController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class GameCardsController implements
        GameCardsRequest.GameCardsListener,
        GameStateRequest.GameStateListener,
        GameActionRequest.GameActionListener,
        GameHandRequest.GameHandListener,
        GameRecentChallengesRequest.GameRecentChallengesListener,
        GameScoreboardRequest.GameScoreboardListener,
        GameAvatarsRequest.GameAvatarsListener,
        GameProfileRequest.GameProfileListener,
        GameCompetitionRequest.GameCompetitionListener
{
    /**
     * One constant for each kind of request the controller handles.
     */
    public enum ListenerType
    {
        CARDS, HAND, STATE, ACTION, CHALLENGES, SCOREBOARD, AVATARS, PROFILE, COMPETITION
    }

    //s i n g l e t o n
    private static GameCardsController sInstance = null;

    /**
     * Holder idiom: the controller, and with it every request object below, is created on the
     * first getInstance call.
     */
    private static class ContestantsControllerHolder
    {
        static GameCardsController sInstance = new GameCardsController();
    }

    public static GameCardsController getInstance()
    {
        return ContestantsControllerHolder.sInstance;
    }
    //r e q u e s t s
    private GameCardsRequest mGameCardsRequest = new GameCardsRequest(this);
    /**
     * Every request receives this controller as its listener, so each response lands in the
     * matching handle* method of this class.
     */
    private GameStateRequest mGameStateRequest = new GameStateRequest(this);
    private GameActionRequest mGameActionRequest = new GameActionRequest(this);
    private GameHandRequest mGameHandRequest = new GameHandRequest(this);
    private GameRecentChallengesRequest mGameRecentChallangesRequest = new GameRecentChallengesRequest(this);
    private GameScoreboardRequest mGameScoreboardRequest = new GameScoreboardRequest(this);
    private GameAvatarsRequest mGameAvatarsRequest = new GameAvatarsRequest(this);
    private GameProfileRequest mGameProfileRequest = new GameProfileRequest(this);
    private GameCompetitionRequest mGameCompetitionRequest = new GameCompetitionRequest(this);
    //v a r i a b l e s
    private GameCardJson[] mGameCards = null;
    /**
     * Caches of the last delivered results; each stays null until its first success, and some are
     * cleared again by a failure or a reload.
     */
    private GameStateJson mGameState = null;
    private GameHandJson mMyHand = null;
    private GameRecentChallengesJson[] mRecentChallenges = null;
    private GameScoreboardJson mScoreboard = null;
    private GameAvatarJson[] mAvatars = null;
    private GameProfileJson mProfile = null;

    //l i s t e n e r 
    public interface GameCompetitionListener
    {
        public void handleGameCompetitionPostFailed();
        public void handleGameCompetitionPostSuccess(GameProfileJson competition);
    }

    /**
     * Registered listeners receive every callback for every request kind, including results of
     * requests started by another listener.
     */
    public interface GameCardsControllerListener
    {
        public void handleGameCardsUpdated(GameCardJson[] gamecards);
        public void handleGameCardsUpdateFailed();
        public void handleGameStateUpdated(GameStateJson state);
        public void handleGameStateUpdateFailed();
        public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action);
        public void handleGameActionFailed(GameActionRequest.GameActionType action);
        public void handleGameHandPostSuccess(GameHandJson hand);
        public void handleGameHandGetSuccess(GameHandJson hand);
        public void handleGameHandPostFailed();
        public void handleGameHandGetFailed();
        public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result);
        public void handleGameRecentChallengesFailed();
        public void handleGameScoreboardSuccess(GameScoreboardJson result);
        public void handleGameScoreboardFailed();
        public void handleGameAvatarsUpdated(GameAvatarJson[] avatars);
        public void handleGameAvatarsUpdateFailed();
        public void handleGameProfilePostSuccess(GameProfileJson profile);
        public void handleGameProfileGetSuccess(GameProfileJson profile);
        public void handleGameProfilePostFailed();
        public void handleGameProfileGetFailed();
        public void handleGameCompetitionPostSuccess(GameProfileJson profile);
        public void handleGameCompetitionPostFailed();
    }
    //v a r i a b l e s
    private ArrayList<WeakReference<GameCardsControllerListener>> mCardListeners = new ArrayList<WeakReference<GameCardsControllerListener>>();
    //l i s t e n e r   r o u t i n e s
    public void addCardListener(GameCardsControllerListener l)
    {
        // Duplicates are rejected by identity against the live referents; entries whose listener
        // was collected are left in the list.
        for ( WeakReference<GameCardsControllerListener> listener : mCardListeners ) {
            if ( listener.get() == l )
                return;
        }
        mCardListeners.add(new WeakReference<GameCardsControllerListener>(l));
    }

    /**
     * Removes only the first entry whose referent is the given listener, then returns, so the
     * shifted indices after the removal are never read.
     */
    public void removeCardListener(GameCardsControllerListener l)
    {
        if (mCardListeners.size() == 0)
            return;

        for (int i = 0; i < mCardListeners.size(); i++) {
            WeakReference<GameCardsControllerListener> lc = mCardListeners.get(i);
            if (lc.get() == l) {
                mCardListeners.remove(i);
                return;
            }
        }
    }

    @Override
    public void handleGameCardsUpdated(GameCardJson[] gamecards) {
        // A null array leaves the previous cards in place.
        if ( gamecards != null ) {
            mGameCards = gamecards;
        }

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameCardsUpdated(mGameCards);
    }

    @Override
    public void handleGameCardsUpdateFailed() {
        // A failure clears the cache, so the next state update will request the cards again.
        mGameCards = null;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameCardsUpdateFailed();
    }

    @Override
    public void handleGameStateUpdated(GameStateJson state) {
        if ( state != null ) {
            // Checked before mGameState is overwritten: cards are reloaded when no state or cards
            // are cached yet, or when gameEnabled changes. For example, cached gameEnabled true
            // and incoming false triggers a reload, while true and true does not, provided cards
            // are already cached.
            if ( mGameState == null || mGameCards == null || ( mGameState != null && mGameState.gameEnabled != state.gameEnabled ) )
                this.doRequestUpdateGameCards();
            mGameState = state;
        }

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameStateUpdated(state);
    }

    @Override
    public void handleGameStateUpdateFailed() {
        // Clearing the state means the next successful update always triggers a card reload.
        mGameState = null;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameStateUpdateFailed();
    }

    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action) {
        // A successful action may return a new state; a null state keeps the cached one, and the
        // card-reload check above is not run here.
        if ( state != null )
            mGameState = state;

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameActionSuccess(state, action, post_action);
    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action) {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameActionFailed(action);
    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand) {
        // A null posted hand keeps the previous cached hand.
        if ( hand != null )
            mMyHand = hand;

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameHandPostSuccess(hand);
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand) {
        // Unlike a post, a successful get overwrites the cache even with null.
        mMyHand = hand;

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameHandGetSuccess(hand);
    }

    @Override
    public void handleGameHandPostFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameHandPostFailed();
    }

    @Override
    public void handleGameHandGetFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameHandGetFailed();
    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result) {

        // Overwritten without a null check, so a null result clears the cache.
        mRecentChallenges = result;

        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameRecentChallengesSuccess(result);
    }

    @Override
    public void handleGameRecentChallengesFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameRecentChallengesFailed();
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result) {
        // Overwritten without a null check, so a null result clears the cache.
        mScoreboard = result;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameScoreboardSuccess(result);
    }

    @Override
    public void handleGameScoreboardFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameScoreboardFailed();
    }

    @Override
    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars) {
        // Overwritten without a null check, so a null result clears the cache.
        mAvatars = avatars;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameAvatarsUpdated(avatars);
    }

    @Override
    public void handleGameAvatarsUpdateFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameAvatarsUpdateFailed();
    }

    @Override
    public void handleGameProfilePostSuccess(GameProfileJson profile) {
        // Overwritten without a null check, so a null result clears the cache.
        mProfile = profile;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameProfilePostSuccess(profile);
    }

    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile) {
        mProfile = profile;
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameProfileGetSuccess(profile);
    }

    @Override
    public void handleGameProfilePostFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameProfilePostFailed();
    }

    @Override
    public void handleGameProfileGetFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameProfileGetFailed();
    }

    @Override
    public void handleGameCompetitionPostSuccess(GameProfileJson competition) {
        // The competition result is forwarded but not cached.
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameCompetitionPostSuccess(competition);
    }

    @Override
    public void handleGameCompetitionPostFailed() {
        for ( WeakReference<GameCardsControllerListener> l : mCardListeners )
            if ( l.get() != null )
                l.get().handleGameCompetitionPostFailed();
    }

    //r o u t i n e s

    /*
    **
    ** REQUEST GAME STATE LOGIC
    **
    */

    public void doRequestUpdateGameCards()
    {
        // The result arrives later through handleGameCardsUpdated or handleGameCardsUpdateFailed.
        mGameCardsRequest.getGameCards();
    }

    public void doRequestGameState()
    {
        // The result arrives through handleGameStateUpdated, which may also request the cards.
        mGameStateRequest.getGameState();
    }

    public void doGameAction(GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action, String action_id, String url)
    {
        mGameActionRequest.postGameAction(action, post_action, action_id, url);
    }

    public GameStateJson getGameState()
    {
        return mGameState;
    }

    public GameUserJson[] getGameStateFriends()
    {
        // Each step of the chain is null-checked, so callers get null instead of an exception when
        // state or friends are missing.
        return ( mGameState != null && mGameState.data != null && mGameState.data.friends != null ) ? mGameState.data.friends : null;
    }

    public GameCardJson[] getGameCards()
    {
        return mGameCards;
    }

    public List<GameCardJson> getGameCardsAsList()
    {
        // Needs the cards to be loaded; the list is fixed-size and backed by the cached array.
        return Arrays.asList(mGameCards);
    }

    public GameHandJson getMyHand()
    {
        return mMyHand;
    }

    public void doSubmitMyHand(int[] hand)
    {
        mGameHandRequest.postGameHand( hand );
    }

    public void doRequestMyHand()
    {
        mGameHandRequest.getGameHand();
    }

    /**
     * Picks num_cards card ids at random with replacement, so duplicates are possible. With three
     * cached cards and num_cards 2, the result could be two copies of the same id. Cards must be
     * loaded and non-empty, because nextInt needs a positive bound.
     */
    public void doGenerateRandomHand(int num_cards)
    {
        Random random = new Random();

        int[] randomHand = new int[num_cards];

        for ( int i = 0; i < num_cards; i++ ) {
            int r = random.nextInt(mGameCards.length);
            if ( r < 0 ) r = 0;
            if ( r > mGameCards.length - 1 ) r = mGameCards.length - 1;
            randomHand[i] = mGameCards[r].id;
        }

        doSubmitMyHand(randomHand);
    }

    public void doRequstRecentChallanges()
    {
        mGameRecentChallangesRequest.getRecentChallenges();
    }

    public GameRecentChallengesJson[] getRecentChallanges()
    {
        return mRecentChallenges;
    }

    public void doRequstScoreboard()
    {
        mGameScoreboardRequest.getScoreboard();
    }

    public GameScoreboardJson getScoreboard()
    {
        return mScoreboard;
    }

    public void doRequstAvatars()
    {
        mGameAvatarsRequest.getGameAvatars();
    }

    public GameAvatarJson[] getAvatars()
    {
        return mAvatars;
    }

    public GameProfileJson getMyProfile()
    {
        return mProfile;
    }

    public void doSubmitProfile(String name, String avatar_url)
    {
        mGameProfileRequest.postGameProfile(name, avatar_url);
    }

    public void doRequestProfile()
    { mGameProfileRequest.getGameProfile(); }

    public void doSubmitCompetition(String name, String email)
    {
        mGameCompetitionRequest.postGameCompetition(name, email);
    }

    /**
     * Linear search over the cached cards; returns null both when nothing matches and when no
     * cards are loaded.
     */
    public GameCardJson findCardById(Integer id)
    {
        if ( mGameCards != null )
        {
            for ( GameCardJson json : mGameCards )
            {
                if ( json.id == id )
                    return json;
            }
            return null;
        }
        else
            return null;
    }
    /*
    ** After the user configuration changes that effect the game state
    ** re-query all of the base game properties
    */
    public void reloadBaseGameProperties() {
        // Clearing state and cards first makes the next handleGameStateUpdated see both as null,
        // so the card list is requested again.
        mGameCards = null;
        mGameState = null;
        mMyHand = null;
        mProfile = null;
        // Without an OAuth consumer nothing is requested, and the cleared caches stay null until
        // later requests fill them.
        if ( OAuthController.getInstance().Consumer() != null ) {
            doRequestGameState();
            doRequestMyHand();
            doRequestProfile();
        }
    }
}
