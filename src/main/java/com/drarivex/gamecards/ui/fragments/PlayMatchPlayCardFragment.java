/*
 * Runs one round of a card match: the player picks a card from a paged hand, the listener is told
 * which card was picked, and userPlayedCardCallback later supplies the played card and the
 * opponent's card id for a face-off reveal. The two cards are compared on the round's category, a
 * scripted flip animation plays, and a win, lose or draw ribbon is placed on the result. Match
 * data (player, opponent, round details, category, hand) must be set through the public setters
 * before the view is created, because onCreateView and setupInitialState read it at once. In
 * replay mode the selection pager and buttons are skipped, the stored replay round is revealed
 * directly, round counts are updated locally and the listener is told after a pause to move on.
 */
package com.drarivex.gamecards.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.engine.utils.GameCardDJ;
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.adapters.CardAdapter;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.items.PlayMatchCommonHeader;
import com.drarivex.gamecards.ui.items.PlayMatchCommonSubHeader;
import com.drarivex.gamecards.ui.listeners.CardClickListener;
import com.drarivex.gamecards.ui.listeners.PlayMatchListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

/**
 * Receives taps on cards in the pager through CardClickListener, so tapping a card can scroll to
 * it or select it just like the action button.
 */
public class PlayMatchPlayCardFragment extends Fragment implements CardClickListener {

    /**
     * Receives selection, advance, quit and replay-completed events; most call sites check it for
     * null, so an unset listener mostly silences events.
     */
    private PlayMatchListener mPlayMatchListener = null;

    //NOTE: Pass in most of this data in outside of initial creation/setup just like PlayMatchSplashFragment
    private CardItem.CardCategory mPlayingCategory = CardItem.CardCategory.NONE;
    private String mPlayingCategoryName;
    private GameUserJson mPlayingOpponent = null;
    private GameUserJson mPlayer = null;
    private GameCardJson [] mPlayerHand = null;
    /**
     * Ids of cards already used this match, kept from setPlayersHand; hasCardBeenPlayed compares
     * against the same array there.
     */
    private Integer [] mPlayedCards = null;
    /**
     * Set to SELECT_CARD by setupInitialState; the reveal step switches layouts directly rather
     * than through this value.
     */
    private PlayCardState mPlayCardState = PlayCardState.NONE;

    private PlayMatchCommonHeader mCommonHeader;
    private PlayMatchCommonSubHeader mCommonSubHeader;

    RelativeLayout mLayoutSelectCard;
    RelativeLayout mLayoutRevealCard;
    private ViewPager mCardPager;
    CirclePageIndicator mCircleIndicator = null;

    private RelativeLayout mLayoutButtonQuit = null;

    private CardAdapter mCardAdapter;

    private CardItem mCardPlayer; //At this point we don't know user vs opponent stats
    private CardItem mCardOpponent;
    private TextView mTextButtonAction;
    private RelativeLayout mButtonAction;
    private ImageView mImageActionCard;
    private ImageView mImageActionNext;

    private ImageView mImageRibbonWin;
    private ImageView mImageRibbonLose;
    private ImageView mImageRibbonDraw;
    private FrameLayout mLayoutRibbon;
    private TextView mTextRibbon;

    /**
     * Guards the global-layout listener in userPlayedCardCallback so positioning and the animation
     * start only once per view; reset to false in onCreateView.
     */
    private boolean mCardLayoutComplete = false;

    /**
     * Stays null until userPlayedCardCallback runs, and the action button uses that to tell
     * "select a card" presses from "continue" presses.
     */
    private GameCardJson mPlayerPlayedCard;
    private GameCardJson mOpponentPlayedCard;

    private PlayMatchActivity.RoundDetails mRoundDetails;
    /**
     * Result of the current reveal, read by every animation step and by finishAnim to choose
     * ribbon, sounds and which card is on top.
     */
    private WinState mWinState = WinState.NONE;
    /**
     * Latches after the first selection, so later button presses or taps cannot send a second
     * userSelectedCard to the listener.
     */
    private boolean mCardSelected = false;

    /**
     * Only setForShowReplay turns this on, and it must happen before onCreateView because that
     * method builds a different layout for replays.
     */
    private Boolean mIsReplay = false;
    private GameRecentChallengesJson.GameRoundJson mReplayRoundDetails;

    /**
     * Tracks which of the two layouts (hand pager or reveal area) the round is in.
     */
    public enum PlayCardState {
        NONE,
        SELECT_CARD,
        REVEAL_CARD
    }

    /**
     * Named slots in the reveal area; calculateXPos and calculateCenterYPos turn each into pixel
     * coordinates from measured sizes.
     */
    public enum PlayCardPosition {
        CENTER_LEFT,
        CENTER,
        CENTER_RIGHT,
        TOP_RIGHT
    }

    /**
     * Outcome of comparing two cards; calculateWinState itself only ever returns NONE, WIN, LOSE
     * or DRAW.
     */
    public enum WinState {
        NONE,
        WIN,
        LOSE,
        DRAW,
        CLEANSWEEP
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the fragment takes part in the options menu; the
        // title is cleared so the activity bar shows nothing for this screen.
        this.setHasOptionsMenu(true);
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
        // Drops data references so a destroyed instance holds no match state; delayed callbacks
        // check the listener for null before using it.
        mPlayMatchListener = null;

        mPlayingOpponent = null;
        mPlayer = null;
        mPlayerPlayedCard = null;
        mOpponentPlayedCard = null;
        mPlayerHand = null;
        mPlayedCards = null;

        mRoundDetails = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Depends on setPlayer, setPlayingOpponent and setRoundDetails having been called, since
        // setupInitialState dereferences their values before this returns.
        View view = inflater.inflate(getLayoutId(), container, false /* attachToRoot */);

        mCommonHeader = new PlayMatchCommonHeader(getActivity(), view);
        mCommonSubHeader = new PlayMatchCommonSubHeader(view);

        mLayoutSelectCard = (RelativeLayout) view.findViewById(R.id.layout_play_card);

        // Replays never build the adapter, pager or indicator, so those stay null and later code
        // checks mIsReplay or null before touching them.
        if (!mIsReplay) {
            mCardAdapter = new CardAdapter(getActivity());
            mCardAdapter.setHighlightCategory(mPlayingCategory);
            mCardAdapter.setListener(this);

            // The hand may arrive either before or after the view exists; this covers the before
            // case and setPlayersHand covers the after case.
            if (mPlayerHand != null) mCardAdapter.setCards(mPlayerHand);

            mCardPager = (ViewPager) view.findViewById(R.id.card_pager);
            mCardPager.setAdapter(mCardAdapter);
            // How many cards are kept alive on each side of the current one comes from an integer
            // resource, so it can differ per screen configuration.
            mCardPager.setOffscreenPageLimit(getResources().getInteger(R.integer.num_off_screen_cards));

            mCircleIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            mCircleIndicator.setViewPager(mCardPager);

            mCircleIndicator.setSnap(true);
            mCircleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        mButtonAction = (RelativeLayout) view.findViewById(R.id.button_action);
        if (mIsReplay) {
            mButtonAction.setVisibility(View.GONE);
        }
        else {
            // The one button serves two roles, selecting the centred card before a reveal and
            // advancing the match after it.
            mButtonAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mPlayerPlayedCard == null) {
                        GameCardJson card = mCardAdapter.getItem(mCardPager.getCurrentItem());
                        // Logged for the centred card even when it is not playable, so analytics
                        // sees attempts on used cards too.
                        EchoAnalytics.getInstance().logYourTeamUserPlayedCard(card.id, mPlayingCategoryName);
                        if (card.playable) {
                            selectCard(card);
                            mButtonAction.setVisibility(View.GONE);
                        }
                    } else {
                        // After the reveal, pressing the button hands control back to the activity
                        // to start the next round or show results.
                        if (mPlayMatchListener != null) {
                            mPlayMatchListener.userPlayedCard();
                        }
                    }

                }
            });

            mTextButtonAction = (TextView) view.findViewById(R.id.text_action);
            mTextButtonAction.setText(getActivity().getResources().getString(R.string.select_card));
        }

        mImageActionCard = (ImageView) view.findViewById(R.id.image_action_cards);
        mImageActionNext = (ImageView) view.findViewById(R.id.image_action_next);
        mImageActionNext.setVisibility(View.GONE);

        mImageRibbonWin = (ImageView) view.findViewById(R.id.image_ribbon_win);
        mImageRibbonLose = (ImageView) view.findViewById(R.id.image_ribbon_lose);
        mImageRibbonDraw = (ImageView) view.findViewById(R.id.image_ribbon_draw);

        mImageRibbonWin.setVisibility(View.GONE);
        mImageRibbonLose.setVisibility(View.GONE);
        mImageRibbonDraw.setVisibility(View.GONE);

        mTextRibbon = (TextView) view.findViewById(R.id.text_ribbon);

        mLayoutRibbon = (FrameLayout) view.findViewById(R.id.layout_ribbon);
        // INVISIBLE rather than GONE keeps the ribbon measured, so finishAnim can read its width
        // and height when positioning it.
        mLayoutRibbon.setVisibility(View.INVISIBLE);

        mLayoutRevealCard = (RelativeLayout) view.findViewById(R.id.layout_reveal_card);
        mCardLayoutComplete = false;

        // Inflated without attaching, then added to the reveal layout by hand; onDestroyView
        // removes and destroys these same two views.
        mCardPlayer = (CardItem) getActivity().getLayoutInflater().inflate(R.layout.game_card, container, false);
        mCardOpponent = (CardItem) getActivity().getLayoutInflater().inflate(R.layout.game_card, container, false);

        mLayoutRevealCard.addView(mCardPlayer);
        mLayoutRevealCard.addView(mCardOpponent);

        // The quit button is looked up only on tablets, so mLayoutButtonQuit stays null on phones.
        if (Utils.isTablet()) {
            mLayoutButtonQuit = (RelativeLayout) view.findViewById(R.id.layout_button_quit);

            if (mIsReplay) {
                mLayoutButtonQuit.setVisibility(View.GONE);
            }
            else {
                mLayoutButtonQuit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mIsReplay) {
                            mPlayMatchListener.userSelectedQuitGame();
                        }
                    }
                });
            }
        }

        // Runs before the replay reveal so headers are filled and the select layout is reset
        // before setupForNextReplayRound switches to the reveal layout.
        setupInitialState();

        if (mIsReplay) {
            setupForNextReplayRound();
        }

        return view;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replays are skipped because mCardPager is null when no hand pager was built.
        if (view != null && !mIsReplay) {
            //Force viewpager padding correctly
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;

            int card_width = getResources().getDimensionPixelSize(R.dimen.card_width);
            int margin_width = getResources().getDimensionPixelSize(R.dimen.card_pager_margin);

            // Example: a 1080 px screen, 600 px card and 60 px pager margin give 420, and a page
            // margin of -420 makes neighbouring pages overlap the current one by that much so the
            // cards beside it show.
            int margin = screenWidth - card_width - margin_width;

            mCardPager.setPageMargin(-margin);
        }
    }

    @Override
    public void onDestroyView() {
        mCommonHeader = null;
        mCommonSubHeader = null;

        // The two card views were added by hand in onCreateView, so they are detached and
        // destroyed here before the reveal layout is released.
        mLayoutRevealCard.removeView(mCardPlayer);
        mLayoutRevealCard.removeView(mCardOpponent);

        mLayoutSelectCard = null;
        mLayoutRevealCard = null;

        mCardPager = null;
        mCardAdapter = null;
        mCircleIndicator = null;
        mButtonAction = null;
        mTextButtonAction = null;

        // Nulling the card fields is what the delayed animation runnables and listeners check, so
        // pending callbacks stop once the view is gone.
        mCardPlayer.destroy();
        mCardPlayer = null;
        mCardOpponent.destroy();
        mCardOpponent = null;

        mImageActionCard = null;
        mImageActionNext = null;

        mImageRibbonWin = null;
        mImageRibbonLose = null;
        mImageRibbonDraw = null;

        mTextRibbon = null;
        mLayoutRibbon = null;

        super.onDestroyView();
    }

    /**
     * Protected so a subclass can inflate another layout, which must still contain every view id
     * looked up in onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.fragment_play_match_play_card;
    }

    public void setPlayMatchListener(PlayMatchListener l) {
        mPlayMatchListener = l;
    }

    /**
     * Must be called before the view is created; only the round data is stored and the round
     * number is not kept.
     */
    public void setForShowReplay(GameRecentChallengesJson.GameRoundJson replay_round, int round) {
        mIsReplay = true;

        //Setup replay data for corresponding round
        mReplayRoundDetails = replay_round;
    }

    /**
     * The replay's opponent_card is looked up and shown on the player side, and challenger_card is
     * passed as the opponent id, reusing the live reveal path.
     */
    private void setupForNextReplayRound() {
        //Set data into our presenter
        //We discovered the challengers/user card and a card and the opponent like it was a previous match

        GameCardJson played_card = GameCardsController.getInstance().findCardById(mReplayRoundDetails.opponent_card);
        int opponent_played_card_id = mReplayRoundDetails.challenger_card;
        userPlayedCardCallback(played_card, opponent_played_card_id);

    }

    /**
     * Linear scan by value using equals, so boxed ids compare correctly; a null list counts as
     * nothing played and returns false.
     */
    private boolean hasCardBeenPlayed(Integer card_played, Integer [] played_cards) {
        boolean found = false;
        if (played_cards != null) {
            for (Integer id : played_cards) {
                if (id.equals(card_played)) { found = true; break; }
            }
        }

        return found;
    }

    /**
     * Builds the display hand from the cards inside the hand object and marks each card's playable
     * flag in place, for example ids {4, 9} played makes cards 4 and 9 unplayable and every other
     * card playable.
     */
    public void setPlayersHand(GameHandJson hand, Integer [] user_played) {
        //NOTE: Since we get our hand from a hand object it contains stats but we don't use them now
        //We pull them from the master card list as we need complete state data
        mPlayerHand = new GameCardJson[hand.cards.length];
        mPlayedCards = user_played;
        int idx = 0;
        for (GameHandJson.GameCardWithStatsJson card: hand.cards) {
            mPlayerHand[idx] = card.card;
            // The flag is written on the card object taken from the hand, so it stays set on that
            // shared object after this call.
            if (hasCardBeenPlayed(card.card.id, user_played)) {
                card.card.playable = false;
            } else {
                card.card.playable = true;
            }
            idx++;
        }

        // Sorts by GameCardJson's natural ordering, so the pager order follows that comparison and
        // not the order the hand was received in.
        Arrays.sort(mPlayerHand);

        // Pushes the new hand straight to the pager if the view already exists; otherwise
        // onCreateView picks it up from mPlayerHand.
        if (mCardAdapter != null) {
            mCardAdapter.setCards(mPlayerHand);
        }
    }

    public void setPlayingCategory(CardItem.CardCategory category, String categoryName) {
        mPlayingCategory = category;
        mPlayingCategoryName = categoryName;
    }

    public void setPlayingOpponent(GameUserJson opponent) {
        mPlayingOpponent = opponent;
    }

    public void setPlayer(GameUserJson player) {
        mPlayer = player;
    }

    /**
     * Shows the hand layout, hides the reveal layout and fills both headers; slot 0 of the header
     * is the player and slot 1 the opponent.
     */
    private void setupInitialState() {
        mPlayCardState = PlayCardState.SELECT_CARD;
        mLayoutSelectCard.setVisibility(View.VISIBLE);
        mLayoutRevealCard.setVisibility(View.GONE);

        if (mCircleIndicator != null) {
            mCircleIndicator.setVisibility(View.VISIBLE);
        }

        mCommonHeader.setRoundDetails(mRoundDetails);
        mCommonSubHeader.setRoundDetails(mRoundDetails);
        mCommonSubHeader.setDetails(getActivity(), mPlayingCategory);
        mCommonHeader.setPlayer(0, mPlayer.name, mPlayer.avatar_url);
        mCommonHeader.setPlayer(1, mPlayingOpponent.name, mPlayingOpponent.avatar_url);

        //Activity analytics rounds starts with 0 in actual data
        if (!mIsReplay) {
            // Logged only for live play, with the round number as kept in the round details.
            EchoAnalytics.getInstance().logYourTeamPlayRoundPage(mRoundDetails.mCurRound);
        }
    }

    public void setRoundDetails(PlayMatchActivity.RoundDetails round_details) {
        mRoundDetails = round_details;
    }


    /**
     * Both the action button and a tap on the centred card come here; the listener gets only the
     * card id and answers later through userPlayedCardCallback.
     */
    private void selectCard(GameCardJson card) {
        if (!mCardSelected) {
            mCardSelected = true;
            if (mPlayMatchListener != null) {
                mPlayMatchListener.userSelectedCard(card.id);
            }
        }
    }


    /**
     * Called by the activity once both cards are known; swaps to the reveal layout, fills the two
     * card views, decides the winner and waits for layout before animating.
     */
    public void userPlayedCardCallback(GameCardJson card, Integer opponent_played) {
        mLayoutSelectCard.setVisibility(View.GONE);
        mLayoutRevealCard.setVisibility(View.VISIBLE);

        if (mCircleIndicator != null) {
            mCircleIndicator.setVisibility(View.GONE);
        }

        //NOTE: Setup Player.. this has to match CardAdapter.java for now.. kind of bad
        mPlayerPlayedCard = card;
        mCardPlayer.setCard(mPlayerPlayedCard);
        mCardPlayer.updateUI();

        //NOTE: Setup Opponent
        mOpponentPlayedCard = GameCardsController.getInstance().findCardById(opponent_played);
        mCardOpponent.setCard(mOpponentPlayedCard);
        mCardOpponent.updateUI();
        // The opponent card starts face down so the flip in continueAnimAfterDelay can reveal it.
        mCardOpponent.setCardOnBack();

        //NOTE: Analytics Card wins and loses durring gameplay :(
        mWinState = calculateWinState(mPlayerPlayedCard, mOpponentPlayedCard, mPlayingCategory);

        // Analytics is sent once per reveal, with winner id before loser id for wins and losses;
        // NONE sends nothing.
        switch (mWinState) {
            case WIN:
                EchoAnalytics.getInstance().logUserWonCardGame(mPlayingCategoryName, mPlayerPlayedCard.id, mOpponentPlayedCard.id);
                break;
            case LOSE:
                EchoAnalytics.getInstance().logUserLostCardGame(mPlayingCategoryName, mOpponentPlayedCard.id, mPlayerPlayedCard.id);
                break;
            case DRAW:
                EchoAnalytics.getInstance().logUserDrewCardGame(mPlayingCategoryName, mPlayerPlayedCard.id);
                break;
            default:
                break;
        }

        // Positions depend on measured sizes, which exist only after a layout pass, so placement
        // and the animation start wait for the opponent card's next global layout.
        mCardOpponent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The listener is not removed and global layout can fire many times, so this flag
                // keeps it to a single run.
                if (!mCardLayoutComplete) {
                    mCardLayoutComplete = true;
                    setCardPosition(PlayCardPosition.CENTER, mCardPlayer, mLayoutRevealCard);
                    setCardPosition(PlayCardPosition.TOP_RIGHT, mCardOpponent, mLayoutRevealCard);

                    mCardPlayer.setCardHighlight(mPlayingCategory);
                    mCardOpponent.setCardHighlight(mPlayingCategory);
                    startAnim();
                }
            }

        });
    }

    /**
     * Picks the stat named by the round's category from each card and compares the two integers.
     */
    private WinState calculateWinState(GameCardJson player_card, GameCardJson opponent_card, CardItem.CardCategory category) {
        WinState state;
        int player_value;
        int opponent_value;

        // Missing cards give NONE, and so does any category not listed in the switch.
        if (player_card == null || opponent_card == null) {
            return WinState.NONE;
        }

        switch (category) {
            case COACH_TURNS:
                player_value = player_card.turns;
                opponent_value = opponent_card.turns;
                break;
            case HOMECOACH_TURNS:
                player_value = player_card.homecoach_turns;
                opponent_value = opponent_card.homecoach_turns;
                break;
            case RATING:
                player_value = player_card.rating;
                opponent_value = opponent_card.rating;
                break;
            case FOLLOWING:
                player_value = player_card.following;
                opponent_value = opponent_card.following;
                break;
            default:
                return WinState.NONE;
        }

        // Example: RATING 85 against 70 gives WIN, 70 against 85 gives LOSE, and 80 against 80
        // gives DRAW.
        state = (player_value > opponent_value) ? WinState.WIN : ((opponent_value > player_value) ? WinState.LOSE : WinState.DRAW);

        return state;
    }

    /**
     * Sets the starting look for the reveal and schedules the animated part after one second.
     */
    private void startAnim() {
        // The winning card is raised so it overlaps the loser when the cards meet; a draw leaves
        // the stacking as it was.
        if (mWinState == WinState.WIN) {
            //Make sure players card is on top
            mCardPlayer.bringToFront();
        } else if (mWinState == WinState.LOSE) {
            //Make sure opponenet card is on top
            mCardOpponent.bringToFront();
        }

        //Setup initial state for animation
        mCardOpponent.setCardShadowed(true);
        // The opponent card and both shadows start fully transparent; the opponent fades in and
        // the loser's shadow fades up later.
        mCardOpponent.getShadow().setAlpha(0f);
        mCardOpponent.setAlpha(0f);
        mCardOpponent.setCardOnBack();

        mCardPlayer.setCardShadowed(true);
        mCardPlayer.getShadow().setAlpha(0f);

        //Start after delay
        android.os.Handler handler = new android.os.Handler();
        // A Handler made here posts to the thread running this code, so the delayed step runs on
        // the UI thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                // If the view was destroyed during the delay, mCardOpponent is null and nothing
                // more runs.
                if (mCardOpponent != null) continueAnimAfterDelay();
            }
        }, 1000 /*delay MS*/);

    }

    /**
     * Chains the reveal in order: player card slides left, then the opponent slides in and fades
     * up, then the back turns away and the front turns in, then win or lose steps follow.
     */
    private void continueAnimAfterDelay() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        // A large camera distance keeps the Y-axis rotation from looking strongly skewed during
        // the flip.
        int distance = 96 * 100; //For camera right? Sort of helps speed/animation

        // Each slide needs separate x and y animators because animateCardToPosition builds one
        // property at a time.
        ObjectAnimator a1x = animateCardToPosition(PlayCardPosition.CENTER, PlayCardPosition.CENTER_LEFT, mCardPlayer, mLayoutRevealCard, "x");
        ObjectAnimator a1y = animateCardToPosition(PlayCardPosition.CENTER, PlayCardPosition.CENTER_LEFT, mCardPlayer, mLayoutRevealCard, "y");

        // The opponent moves from its parked top-right slot to the right-centre slot while a2a
        // fades it from invisible to visible.
        ObjectAnimator a2x = animateCardToPosition(PlayCardPosition.TOP_RIGHT, PlayCardPosition.CENTER_RIGHT, mCardOpponent, mLayoutRevealCard, "x");
        ObjectAnimator a2y = animateCardToPosition(PlayCardPosition.TOP_RIGHT, PlayCardPosition.CENTER_RIGHT, mCardOpponent, mLayoutRevealCard, "y");
        ObjectAnimator a2a = animateProperty(mCardOpponent, "alpha", 0f, 1f);
        // When the slide ends both faces are made visible, with the front kept transparent, so the
        // flip can cross-fade the two faces.
        a2x.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCardOpponent != null) {
                    mCardOpponent.setCardFrontBackVisible();
                }
                if (mCardOpponent != null) mCardOpponent.getCardFront().setAlpha(0f);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Turning the back edge-on to -90 degrees hides it; at that point the faces swap alpha and
        // the flip sound plays.
        ObjectAnimator a3bry = animateProperty(mCardOpponent.getCardBack(), "rotationY", 0, -90);
        mCardOpponent.getCardBack().setCameraDistance(distance);
        a3bry.setDuration(100);
        a3bry.setInterpolator(new AccelerateInterpolator());
        a3bry.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCardOpponent != null) {
                    mCardOpponent.getCardBack().setAlpha(0f);
                    mCardOpponent.getCardFront().setAlpha(1f);
                    GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.CARD_FLIP);
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // The front starts edge-on at 90 degrees and turns flat to 0, finishing the flip begun by
        // a3bry.
        ObjectAnimator a4fry = animateProperty(mCardOpponent.getCardFront(), "rotationY", 90, 0);
        mCardOpponent.getCardFront().setCameraDistance(distance);
        a4fry.setDuration(100);
        a4fry.setInterpolator(new DecelerateInterpolator());

        // Builder order sets the sequence: a1 pair together, a2 group after a1x, a3bry after a2x,
        // and a4fry after a3bry.
        animatorSet.play(a1x).with(a1y);
        // a2y and a2a are tied to a2x, so all three start together once the player slide ends.
        animatorSet.play(a2x).after(a1x).with(a2y).with(a2a);
        animatorSet.play(a3bry).after(a2x);
        animatorSet.play(a4fry).after(a3bry);

        a4fry.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The draw ribbon is finished here because draws have no later step; win and lose
                // reach finishAnim through the shadow animator instead.
                if (mWinState == WinState.DRAW && mImageRibbonDraw != null) {
                    mImageRibbonDraw.setVisibility(View.VISIBLE);
                    mTextRibbon.setText(getActivity().getResources().getString(R.string.result_draw));
                    finishAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        ObjectAnimator a5sh = null;


        // The ribbon image and text are chosen now, while the ribbon layout is still invisible,
        // and finishAnim later places and shows it.
        if (mWinState == WinState.WIN) {
            mImageRibbonWin.setVisibility(View.VISIBLE);
            mTextRibbon.setText(getActivity().getResources().getString(R.string.result_winner));

            // Tablets only fade in the loser's shadow; phones also slide the winner back to centre
            // and shrink the loser to 90%.
            if (Utils.isTablet()) { //No walking on tablets
                a5sh = animateProperty(mCardOpponent.getShadow(), "alpha", 0f, .6f);
                animatorSet.play(a5sh).after(a4fry).after(2000);
            } else {
                ObjectAnimator a5x = animateCardToPosition(PlayCardPosition.CENTER_LEFT, PlayCardPosition.CENTER, mCardPlayer, mLayoutRevealCard, "x");
                ObjectAnimator a5y = animateCardToPosition(PlayCardPosition.CENTER_LEFT, PlayCardPosition.CENTER, mCardPlayer, mLayoutRevealCard, "y");
                ObjectAnimator a5sx = animateProperty(mCardOpponent, "scaleX", 1.0f, .9f);
                ObjectAnimator a5sy = animateProperty(mCardOpponent, "scaleY", 1.0f, .9f);
                a5sh = animateProperty(mCardOpponent.getShadow(), "alpha", 0f, .6f);
                animatorSet.play(a5x).after(a4fry).after(2000).with(a5y).with(a5sx).with(a5sy).with(a5sh);
            }
        } else if (mWinState == WinState.LOSE) {
            mImageRibbonLose.setVisibility(View.VISIBLE);
            mTextRibbon.setText(getActivity().getResources().getString(R.string.result_loser));

            if (Utils.isTablet()) { //No walking on tablets
                a5sh = animateProperty(mCardPlayer.getShadow(), "alpha", 0f, .6f);
                animatorSet.play(a5sh).after(a4fry).after(2000);
            } else {
                ObjectAnimator a5x = animateCardToPosition(PlayCardPosition.CENTER_RIGHT, PlayCardPosition.CENTER, mCardOpponent, mLayoutRevealCard, "x");
                ObjectAnimator a5y = animateCardToPosition(PlayCardPosition.CENTER_RIGHT, PlayCardPosition.CENTER, mCardOpponent, mLayoutRevealCard, "y");
                ObjectAnimator a5sx = animateProperty(mCardPlayer, "scaleX", 1.0f, .9f);
                ObjectAnimator a5sy = animateProperty(mCardPlayer, "scaleY", 1.0f, .9f);
                a5sh = animateProperty(mCardPlayer.getShadow(), "alpha", 0f, .6f);
                animatorSet.play(a5x).after(a4fry).after(2000).with(a5y).with(a5sx).with(a5sy).with(a5sh);
            }

        }

        // a5sh exists only for WIN or LOSE, and its end is the cue for finishAnim in those cases.
        if (a5sh != null ) {
            a5sh.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    finishAnim();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }

        // Nothing in the set starts until this call, so every builder link and listener above is
        // already in place.
        animatorSet.start();
    }

    private void finishAnim() {
        // This can run from animator callbacks after the fragment has left its activity. Without
        // an activity or its cards it does nothing.
        if (getActivity() != null && mCardPlayer != null) {
            // The ribbon, button and sound work is posted to the UI thread because it touches
            // views and can be reached from animator callbacks.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    CardItem card = mCardPlayer;
                    // The ribbon sits on the winning card, which is the player's card unless the
                    // round was lost.
                    if (mWinState == WinState.LOSE) card = mCardOpponent;

                    // Replays keep their own score in the shared round details, and a draw adds a
                    // point to both sides.
                    if (mIsReplay) {
                        switch (mWinState) {
                            case WIN:
                                mRoundDetails.mPlayerWins++;
                                break;
                            case LOSE:
                                mRoundDetails.mOpponentWins++;
                                break;
                            case DRAW:
                                mRoundDetails.mOpponentWins++;
                                mRoundDetails.mPlayerWins++;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Example: round 3 of 5 shows the next-round label, while a current round
                        // past the maximum shows the results label.
                        if (mRoundDetails.mCurRound <= mRoundDetails.mMaxRounds) {
                            mTextButtonAction.setText(getActivity().getResources().getString(R.string.next_round));
                        } else { //End of the round
                            mTextButtonAction.setText(getActivity().getResources().getString(R.string.show_results));
                        }
                        mButtonAction.setVisibility(View.VISIBLE);
                    }
                    mImageActionCard.setVisibility(View.GONE);
                    mImageActionNext.setVisibility(View.VISIBLE);

                    float new_x;
                    int anchor_x = (int) card.getAnchor().getX();
                    int anchor_y = (int) card.getAnchor().getY();

                    // A draw centres the ribbon across the whole fragment view; width 1000 with a
                    // 300 px ribbon gives x = 350.
                    if (mWinState == WinState.DRAW) {
                        new_x = (getView().getWidth() / 2) - (mLayoutRibbon.getWidth() / 2);
                    } else {
                        // Otherwise the ribbon centres on the card's anchor: card x 150, anchor x
                        // 120 and ribbon width 300 give 150 + 120 - 150 = 120.
                        new_x = card.getX() + (anchor_x - (mLayoutRibbon.getWidth() / 2));
                    }

                    // The ribbon top sits 3 dp above the anchor's y, measured from the card's y.
                    float new_y = card.getY() + anchor_y - GameUtils.DpToPx(3);
                    // Clamps the ribbon inside the reveal area: with height 800, ribbon 100 and a
                    // computed y of 750, the bottom would be 850, so y becomes 700.
                    if ((new_y + mLayoutRibbon.getHeight()) > mLayoutRevealCard.getHeight()) {
                        new_y = mLayoutRevealCard.getHeight() - mLayoutRibbon.getHeight();
                    }

                    mLayoutRibbon.setY(new_y);
                    mLayoutRibbon.setX(new_x);

                    mLayoutRibbon.bringToFront();
                    mLayoutRibbon.setVisibility(View.VISIBLE);

                    // Refreshed after any replay score change above, so the header shows the
                    // updated counts.
                    mCommonHeader.setRoundDetails(mRoundDetails); //Setup according to new win/loss

                    //Handle sound on delay
                    switch (mWinState) {
                        case WIN:
                            GameCardDJ.getDJ().playMediaSound(GameCardDJ.SFX.ROUND_WINNER, false);
                            break;
                        case LOSE:
                        case DRAW:
                            GameCardDJ.getDJ().playMediaSound(GameCardDJ.SFX.ROUND_LOSS_DRAW, false);
                            break;
                        default:
                            break;
                    }

                    // The config delay is in seconds, so 1.5 becomes 1500 ms before the second
                    // result sound plays.
                    int delay = (int) (GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxRoundDelay * 1000);
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            switch (mWinState) {
                                case WIN:
                                    GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.DURING_GAME_WON);
                                    break;
                                case LOSE:
                                    GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.DURING_GAME_LOST);
                                    break;
                                case DRAW:
                                    GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.DURING_GAME_DRAW);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, delay);

                    //If we are viewing a replay we need contniue on after a short delay to next round
                    if (mIsReplay) {
                        // Replays advance on their own two seconds after the ribbon appears, by
                        // telling the listener the round is done.
                        android.os.Handler replayHandler = new android.os.Handler();
                        replayHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (mPlayMatchListener != null) mPlayMatchListener.replayRoundCompleted();
                            }
                        }, 2000); //Give user two seconds to check things out
                    }
                }
            });
        }
    }

    /**
     * Every slot except TOP_RIGHT is centred vertically; height 800 with a 300 px card gives 400 -
     * 150 = 250, and TOP_RIGHT gives 0.
     */
    private int calculateCenterYPos(PlayCardPosition position, CardItem card, RelativeLayout container) {
        int y = 0;
        if (card != null && container != null) {
            int view_height = container.getMeasuredHeight();
            int card_height = card.getMeasuredHeight();

            //NOTE: These positions are set through x/y rather than computed from the top left like android does
            y = (position == PlayCardPosition.TOP_RIGHT) ? y : ((view_height / 2) - (card_height / 2));
        }
        return y;
    }

    /**
     * Splits the width into quarters: width 1000 with a 200 px card gives CENTER_LEFT 150, CENTER
     * 400, and CENTER_RIGHT or TOP_RIGHT 650.
     */
    private int calculateXPos(PlayCardPosition position, CardItem card, RelativeLayout container) {
        int x = 0;
        if (card != null && container != null) {
            int view_width = container.getMeasuredWidth();
            int card_width = card.getMeasuredWidth();

            //NOTE: These positions are set through x/y rather than computed from the top left like android does
            x = (position == PlayCardPosition.CENTER_LEFT) ? ((view_width / 4) - (card_width / 2)) :
                (((position == PlayCardPosition.CENTER_RIGHT) || (position == PlayCardPosition.TOP_RIGHT)) ?
                    (view_width / 2) + ((view_width / 4) - (card_width / 2)) : ((view_width / 2) - (card_width / 2)));
        }

        return x;
    }

    /**
     * Uses measured sizes, so it gives useful positions only after a layout pass, which is why it
     * is called from the global-layout listener.
     */
    private void setCardPosition(PlayCardPosition position, CardItem card, RelativeLayout container) {
        if (card != null && container != null) {

            //TODO: This is set before reveal card is drawn so sizing is funky
            card.setX(calculateXPos(position, card, container));
            card.setY(calculateCenterYPos(position, card, container));
        }
    }

    /**
     * Returns an x or y animator between two slots; it returns null when a view is missing or the
     * property is neither "x" nor "y", compared ignoring case.
     */
    private ObjectAnimator animateCardToPosition(PlayCardPosition from_position, PlayCardPosition to_position, CardItem card, RelativeLayout container, String property) {
        ObjectAnimator animator = null;
        if (card != null && container != null) {
            int old_x = calculateXPos(from_position, card, container);
            int old_y = calculateCenterYPos(from_position, card, container);
            int new_x = calculateXPos(to_position, card, container);
            int new_y = calculateCenterYPos(to_position, card, container);
            if (property.equalsIgnoreCase("x")) {
                animator = ObjectAnimator.ofFloat(card, "x", old_x, new_x);
            } else if (property.equalsIgnoreCase("y")) {
                animator = ObjectAnimator.ofFloat(card, "y", old_y, new_y);
            }
        }

        return animator;
    }

    /**
     * Property names are resolved by reflection, so the target must have a matching float setter
     * such as setAlpha or setScaleX.
     */
    private ObjectAnimator animateProperty(Object object, String property, float from, float to) {
        return ObjectAnimator.ofFloat(object, property, from, to);
    }

    /**
     * Ignored in replays and after the view is gone, when the pager and adapter are null.
     */
    @Override
    public void onClickCard(int position) {
        if (!mIsReplay && mCardPager != null && mCardAdapter != null) {
            // The first tap on a side card scrolls it to the centre; a tap on the centred card
            // selects it if it is playable.
            if (mCardPager.getCurrentItem() != position) {
                mCardPager.setCurrentItem(position, true);
            } else {
                GameCardJson card = mCardAdapter.getItem(position);
                if (card != null && card.playable) {
                    if (mButtonAction != null) {
                        selectCard(card);
                        mButtonAction.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
