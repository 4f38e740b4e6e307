/*
 * Shows the player's card team and lets them fill or change it before saving or starting a game.
 * It asks the shared GameCardsController singleton for game state and the player's hand, and the
 * controller answers through the listener callbacks below. The screen moves between the ViewStage
 * modes by sliding two card pagers and switching layout visibility, and every card tap is routed
 * through onClickCard according to the current stage. Edits go into the mPlayerHandCards slot
 * array and set mChangesMade. The back and play-now buttons then either close at once or post the
 * hand and wait for the post callback to close the activity.
 */
package com.drarivex.gamecards.ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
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
import com.drarivex.gamecards.ui.activities.ManageTeamActivity;
import com.drarivex.gamecards.ui.adapters.CardAdapter;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.items.EmmaHelp;
import com.drarivex.gamecards.ui.items.ThrobberItem;
import com.drarivex.gamecards.ui.listeners.CardClickListener;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as the controller listener for hand and state results, and as the click listener for both
 * card adapters.
 */
public class ManageTeamFragment
    extends Fragment
    implements GameCardsController.GameCardsControllerListener, CardClickListener {

  /**
   * The screen's current mode. It decides how onClickCard handles a tap, which help tip appears
   * and whether the pick-team button shows. LOADING lasts only until the hand arrives.
   */
  public enum ViewStage {
    LOADING,
    MY_TEAM,
    AVAILABLE_CARDS,
    REPLACE_CARD
  }

  /**
   * Starts at LOADING, where onClickCard falls to its default branch and ignores taps.
   */
  private ManageTeamFragment.ViewStage mViewStage = ViewStage.LOADING;
  private RelativeLayout mLayoutLoading;
  /**
   * Looked up only on tablets and left null on phones, so every use sits behind Utils.isTablet().
   */
  private RelativeLayout mLayoutButtonBack = null;

  private ImageView mPlayerImage;
  private TextView mPlayerName;
  private TextView mPlayerScore;
  private RelativeLayout mButtonPlayNow;
  private RelativeLayout mLayoutMyTeam;

  private RelativeLayout mLayoutPlayerInfo;
  /**
   * Tablet-only views, also null on phones.
   */
  private FrameLayout mLayoutPlayerInfoLeft;
  private FrameLayout mLayoutPlayerInfoRight;

  private FrameLayout mLayoutMyTeamSpacer;
  private FrameLayout mLayoutMyTeamHeader;
  private CardAdapter mCardAdapterMyTeam;
  private ViewPager mCardPagerMyTeam;
  private CirclePageIndicator mCircleIndicator;
  private LinearLayout mLayoutMyTeamContainer;
  private FrameLayout mLayoutMyTeamFooter;
  private FrameLayout mLayoutCardInfoBar;
  private TextView mTextCardInfoPlays;
  private TextView mTextCardInfoWins;
  private TextView mTextCardInfoDraws;
  private TextView mTextCardInfoLosses;

  private RelativeLayout mLayoutAvailableCards;
  private ViewPager mCardPagerAvailableCards;
  private CardAdapter mCardAdapterAvailableCards;
  private RelativeLayout mButtonSeeMyTeam;
  private RelativeLayout mButtonAddToMyTeam;
  private RelativeLayout mButtonReplaceThisCard;
  private SeekBar mSeekBarAvailableCards;

  private RelativeLayout mLayoutMyTeamActions;

  private RelativeLayout mButtonAvailableCards;
  private RelativeLayout mButtonPickTeam;
  private EmmaHelp mEmmaHelp;
  private EmmaHelp mEmmaHelpHi;
  private ThrobberItem mThrobberPickMyTeam;
  private ThrobberItem mThrobberPlayNow;
  private GameUserJson mUser;
  private RelativeLayout mLayoutSavingTeamOverlay;
  private boolean mHelpSeen = false;
  /**
   * Floating card view added over the team layout. It shows the card waiting to be placed during
   * REPLACE_CARD and is positioned once after its first layout.
   */
  private CardItem mCardNewCardToAdd;
  /**
   * Hand from the server. Its min_hand_size sets the number of slots, and several methods
   * dereference it, so they assume handleGameHandGetSuccess has already run.
   */
  private GameHandJson mPlayerHand = null;
  /**
   * Fixed-length slot array in which null marks an empty slot. For example, min_hand_size 5 with
   * three server cards gives [a, b, c, null, null].
   */
  private GameCardJson[] mPlayerHandCards = null;

  /**
   * Page index of the available-cards pager. The pager and seek bar listeners both compare against
   * it, so a change made by one does not make the other set it again.
   */
  private int mCurrentAvailableCard = -1;
  /**
   * Card chosen from the available list and waiting for a slot. replacePlayersCard clears it after
   * placing it.
   */
  private GameCardJson mCardForReplace = null;
  /**
   * Set whenever a slot changes. pushPlayersHandToServer uses it to choose between posting the
   * hand and simply closing.
   */
  private boolean mChangesMade = false;
  /**
   * Records which button started the save, so the post success callback knows whether to return
   * the "play_now" result.
   */
  private boolean mPlayNowAfterSave = false;

  /**
   * Makes the full-team sound play at most once. setPlayNowVisible also sets it whenever the team
   * is full, so a hand that arrives already full never plays it.
   */
  private boolean mEmmaFullTeamNotification = false;

  /**
   * Target Y positions for the two pagers, measured from marker views after the first layout. The
   * slide animations move the pagers back to these values.
   */
  private float mCardPagerMyTeamYPos = 0;
  private float mCardPagerAvailableCardsYPos = 0;
  /**
   * False until the first slideAvailableCardsDownAndOff call, which hides the available pager
   * instead of animating it away.
   */
  private boolean mInitialTransitionCompleted = false;
  /**
   * Each animator set is reused by its slide methods, which play a fresh animator on it every
   * call.
   */
  AnimatorSet mMyTeamAnimatorSet = new AnimatorSet();
  AnimatorSet mAvailableCardsAnimatorSet = new AnimatorSet();

  private Random mRandom = new Random();
  /**
   * Final list refilled in place by createAvailableCardsArray. The available adapter and the seek
   * bar are updated from it after each refill.
   */
  private final ArrayList<GameCardJson> mAvailableCards = new ArrayList<GameCardJson>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The listener registers before any view exists, so callbacks that touch views first check
    // mLayoutLoading.
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);

    // Animations
    mMyTeamAnimatorSet.setInterpolator(new DecelerateInterpolator());
    mAvailableCardsAnimatorSet.setInterpolator(new DecelerateInterpolator());

    // Paired with removeCardListener in onDestroy, so callbacks arrive for the whole fragment
    // lifetime, including while no view exists.
    GameCardsController.getInstance().addCardListener(this);
    // Read once here. Saving the preference later does not change this field within the same
    // fragment instance.
    mHelpSeen = GameUtils.getBooleanPref("help_shown_manage_team", false);
    getActivity().setTitle("");
  }

  @Override
  public void onResume() {
    super.onResume();
    EchoAnalytics.getInstance().logManageYourTeamPage();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    GameCardsController.getInstance().removeCardListener(this);
    super.onDestroy();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(getLayoutId(), container, false);

    final int card_width = getResources().getDimensionPixelSize(R.dimen.card_width);
    final int card_height = getResources().getDimensionPixelSize(R.dimen.card_height);
    final int screenWidth;
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenWidth = size.x;

    int margin_width = getResources().getDimensionPixelSize(R.dimen.card_pager_margin);
    // The negative page margin pulls neighbouring pages in so side cards peek beside the centred
    // one. For example, screen 1080, card 600 and margin dimen 80 give margin 400 and a page
    // margin of -400.
    int margin = screenWidth - card_width - margin_width;

    mLayoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);

    if (Utils.isTablet()) {
      mLayoutButtonBack = (RelativeLayout) view.findViewById(R.id.layout_button_back);
      mLayoutButtonBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Back saves the hand, or just closes if nothing changed, without starting a game.
          pushPlayersHandToServer(false);
        }
      });
      mLayoutButtonBack.setVisibility(View.GONE);
    }

    mLayoutPlayerInfo = (RelativeLayout) view.findViewById(R.id.layout_player_details);
    mLayoutPlayerInfo.setVisibility(View.GONE);

    mPlayerImage = (ImageView) view.findViewById(R.id.avatar);
    mPlayerName = (TextView) view.findViewById(R.id.text_player_name);
    mPlayerScore = (TextView) view.findViewById(R.id.text_playerscore);

    if (Utils.isTablet()) {
      mLayoutPlayerInfoLeft = (FrameLayout) view.findViewById(R.id.layout_player_details_left);
      mLayoutPlayerInfoLeft.setVisibility(View.GONE);

      mLayoutPlayerInfoRight = (FrameLayout) view.findViewById(R.id.layout_player_details_right);
      mLayoutPlayerInfoRight.setVisibility(View.GONE);
    }

    mButtonPlayNow = (RelativeLayout) view.findViewById(R.id.button_play_game_now);
    mButtonPlayNow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Saves the hand, or skips saving if unchanged, then asks the activity to close with the
        // "play_now" result.
        pushPlayersHandToServer(true);
      }
    });
    mButtonPlayNow.setVisibility(View.GONE);

    mLayoutSavingTeamOverlay = (RelativeLayout) view.findViewById(R.id.layout_saving_team);
    mLayoutSavingTeamOverlay.setVisibility(View.GONE);

    mLayoutMyTeam = (RelativeLayout) view.findViewById(R.id.layout_my_team);
    mLayoutMyTeam.setVisibility(View.GONE);

    // Artists pager and indicator
    mCardAdapterMyTeam = new CardAdapter(getActivity());
    mCardAdapterMyTeam.setListener(this);

    mLayoutMyTeamActions = (RelativeLayout) view.findViewById(R.id.layout_my_team_actions);
    mLayoutMyTeamActions.setVisibility(View.GONE);

    mButtonAvailableCards = (RelativeLayout) view.findViewById(R.id.button_available_artists);
    mButtonAvailableCards.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchViewToAvailableCards();
      }
    });

    mButtonPickTeam = (RelativeLayout) view.findViewById(R.id.button_pick_my_team);
    mButtonPickTeam.setEnabled(true);
    mButtonPickTeam.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Disabled as soon as it is tapped, before the random fill runs.
        mButtonPickTeam.setEnabled(false);
        pickRemainingCardsAtRandom();
      }
    });

    mCardPagerMyTeam = (ViewPager) view.findViewById(R.id.card_pager_my_team);
    mCardPagerMyTeam.setAdapter(mCardAdapterMyTeam);
    mCardPagerMyTeam.setPageMargin(-margin);
    mCardPagerMyTeam.setOffscreenPageLimit(
        getResources().getInteger(R.integer.num_off_screen_cards));
    mCircleIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator_my_team);
    mCircleIndicator.setViewPager(mCardPagerMyTeam);
    mCircleIndicator.setSnap(true);
    // Selecting another team page refreshes the stats bar for the card now centred.
    mCircleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Do nothing
      }

      @Override
      public void onPageSelected(int arg0) {
        updateCardInfoBar();
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
        // Do nothing
      }

    });

    mButtonReplaceThisCard = (RelativeLayout) view.findViewById(R.id.button_replace_card);
    mButtonReplaceThisCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Puts the waiting card into whichever team slot is centred, then returns to the team
        // view. This is the path for users who have seen the help, or when no slot is empty.
        int new_index = mCardPagerMyTeam.getCurrentItem();
        replacePlayersCard(new_index, mCardForReplace, false);
        switchViewToMyHand();
      }
    });

    mLayoutMyTeamSpacer = (FrameLayout) view.findViewById(R.id.layout_my_team_spacer);
    mLayoutMyTeamHeader = (FrameLayout) view.findViewById(R.id.layout_my_team_header);
    mLayoutMyTeamContainer = (LinearLayout) view.findViewById(R.id.layout_my_team_container);
    mLayoutMyTeamFooter = (FrameLayout) view.findViewById(R.id.layout_my_team_footer);
    mLayoutCardInfoBar = (FrameLayout) view.findViewById(R.id.layout_card_info_bar);
    mTextCardInfoPlays = (TextView) view.findViewById(R.id.text_card_info_plays);
    mTextCardInfoWins = (TextView) view.findViewById(R.id.text_card_info_wins);
    mTextCardInfoDraws = (TextView) view.findViewById(R.id.text_card_info_draws);
    mTextCardInfoLosses = (TextView) view.findViewById(R.id.text_card_info_losses);

    //noinspection ConstantConditions
    mCardNewCardToAdd = (CardItem) getActivity().getLayoutInflater()
        .inflate(R.layout.game_card, container, false);
    mLayoutMyTeam.addView(mCardNewCardToAdd);
    // One-shot layout listener. Once the root view is measured, it centres the card horizontally
    // and places it 4dp above the bottom, then removes itself so later layouts do not move it. For
    // example, width 1080 and card 600 give x = 540 - 300 = 240; the integer division drops any
    // half pixel.
    mCardNewCardToAdd.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
          @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
          @Override
          public void onGlobalLayout() {
            int view_width = view.getWidth();
            float new_x = (view_width / 2) - (card_width / 2);
            float new_y = view.getHeight() - card_height - GameUtils.DpToPx(4);
            mCardNewCardToAdd.setX(new_x);
            mCardNewCardToAdd.setY(new_y);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              mCardNewCardToAdd.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
              mCardNewCardToAdd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
          }
        });

    // Raises the team container and replace button above the floating card, which was added after
    // them and would otherwise draw on top.
    mLayoutMyTeamContainer.bringToFront();
    mButtonReplaceThisCard.bringToFront();

    mLayoutAvailableCards = (RelativeLayout) view.findViewById(R.id.layout_available_cards);
    mLayoutAvailableCards.setVisibility(View.GONE);

    mCardPagerAvailableCards = (ViewPager) view.findViewById(R.id.card_pager_available_cards);
    // A swipe updates the seek bar. The seek bar listener then sees progress equal to
    // mCurrentAvailableCard and does not move the pager again.
    mCardPagerAvailableCards.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i2) {
      }

      @Override
      public void onPageSelected(int i) {
        mCurrentAvailableCard = i;
        mSeekBarAvailableCards.setProgress(i);
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }
    });

    mCardAdapterAvailableCards = new CardAdapter(getActivity());
    mCardAdapterAvailableCards.setListener(this);
    mCardPagerAvailableCards.setAdapter(mCardAdapterAvailableCards);
    mCardPagerAvailableCards.setPageMargin(-margin);
    mCardPagerAvailableCards.setOffscreenPageLimit(
        getResources().getInteger(R.integer.num_off_screen_cards));

    mButtonSeeMyTeam = (RelativeLayout) view.findViewById(R.id.button_see_my_team);
    mButtonSeeMyTeam.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchViewToMyHand();
      }
    });

    mButtonAddToMyTeam = (RelativeLayout) view.findViewById(R.id.button_add_to_team);
    mButtonAddToMyTeam.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Takes the centred available card and enters the replace stage, so the user chooses which
        // slot it goes into.
        mCardForReplace = mCardAdapterAvailableCards
            .getItem(mCardPagerAvailableCards.getCurrentItem());
        switchViewToReplaceCard(mCardForReplace);
      }
    });

    mSeekBarAvailableCards = (SeekBar) view.findViewById(R.id.seekbar_available_cards);
    mSeekBarAvailableCards.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seek bar max is set to the list size, so progress can reach one past the last index. The
        // range check ignores that value, and the equality check skips changes that came from the
        // pager.
        if (progress >= 0 && progress < mAvailableCards.size()) {
          if (progress != mCurrentAvailableCard) {
            mCurrentAvailableCard = progress;
            mCardPagerAvailableCards.setCurrentItem(progress, true);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // Two help presenters are used: showNextEmmaHelp picks one per tip and always hides both
    // first.
    mEmmaHelp = new EmmaHelp((FrameLayout) view.findViewById(R.id.frag_help_emma));
    mEmmaHelpHi = new EmmaHelp((FrameLayout) view.findViewById(R.id.frag_help_emma_hi));
    mEmmaHelp.hide();
    mEmmaHelpHi.hide();

    mThrobberPickMyTeam = (ThrobberItem) view.findViewById(R.id.layout_throbber_pick_my_team);
    mThrobberPickMyTeam.setVisibility(View.GONE);

    mThrobberPlayNow = (ThrobberItem) view.findViewById(R.id.layout_throbber_play_now);
    mThrobberPlayNow.setVisibility(View.GONE);

    // Both requests fire on every view creation. Results arrive through handleGameStateUpdated and
    // handleGameHandGetSuccess.
    GameCardsController.getInstance().doRequestGameState();
    GameCardsController.getInstance().doRequestMyHand();

    return view;
  }

  private void closeActivity() {
    getActivity().finish();
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    // After the first full layout, measures the marker views and places both pagers. The listener
    // is removed first, so later layouts leave the animated positions alone.
    if (view != null) {
      view.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              }
              else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }

              mCardPagerMyTeamYPos = calculateMyTeamYPos();
              mCardPagerMyTeam.setY(mCardPagerMyTeamYPos);

              mCardPagerAvailableCardsYPos = calculateAvailableCardsYPos();
              mCardPagerAvailableCards.setY(mCardPagerAvailableCardsYPos);
            }
          });
    }
  }

  /**
   * Adds each view's top offset while walking up parents until it reaches the child of the root
   * view. For example, top 20 inside a parent whose top is 100 under the root gives 120.
   */
  private int getRelativeTop(View myView) {
    if (myView.getParent() == myView.getRootView()) {
      return myView.getTop();
    }
    else {
      return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
  }

  /**
   * Screen Y of the team marker minus the player info bar height. For example, marker at 500 and
   * bar 120 give 380.
   */
  private float calculateMyTeamYPos() {
    FrameLayout pos_layout = (FrameLayout) getView()
        .findViewById(R.id.card_pager_my_team_position_marker);

    int[] loc = new int[2];
    pos_layout.getLocationOnScreen(loc);
    float player_info_h = getResources().getDimension(R.dimen.play_info_bar_height);
    getRelativeTop(pos_layout);
    return loc[1] - player_info_h;
  }

  /**
   * Screen Y of the available-cards marker, used as-is as the pager's target.
   */
  private float calculateAvailableCardsYPos() {
    FrameLayout pos_layout = (FrameLayout) getView()
        .findViewById(R.id.card_pager_available_cards_position_marker);

    int[] loc = new int[2];
    pos_layout.getLocationOnScreen(loc);
    getRelativeTop(pos_layout);
    return loc[1];
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // The callbacks use a null mLayoutLoading as the sign that the view is gone, so clearing it
    // here stops them touching views.
    mLayoutLoading = null;
    mLayoutButtonBack = null;

    if (mCardAdapterMyTeam != null)
      mCardAdapterMyTeam.setListener(null);
    mCardPagerMyTeam = null;
    mCardAdapterMyTeam = null;

    if (mCardAdapterAvailableCards != null)
      mCardAdapterAvailableCards.setListener(this);
    mCardPagerAvailableCards = null;
    mCardAdapterAvailableCards = null;

    super.onDestroyView();
  }

  protected int getLayoutId() {
    return R.layout.fragment_manage_team;
  }

  @Override
  public void handleGameCardsUpdated(GameCardJson[] gamecards) {
    // Do nothing
  }

  @Override
  public void handleGameCardsUpdateFailed() {
    // Do nothing
  }

  @Override
  public void handleGameHandPostSuccess(GameHandJson hand) {
    // The help flag is stored once a hand posts, so the tips do not return on later visits.
    GameUtils.saveBooleanPref("help_shown_manage_team", true);
    // Clears the flag before handing the "play_now" result to the activity; otherwise the activity
    // just finishes.
    if (mPlayNowAfterSave) {
      mPlayNowAfterSave = false;
      ((ManageTeamActivity) getActivity()).closeActivityWithResult("play_now", null);
    }
    else {
      getActivity().finish();
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void handleGameHandGetSuccess(GameHandJson hand) {
    // Ignore the hand if the view is gone
    if (mLayoutLoading != null) {
      mPlayerHand = hand;
      // Slots always number min_hand_size. Server cards beyond that are dropped by the break
      // below; for example, min 3 with four cards keeps the first three.
      mPlayerHandCards = new GameCardJson[mPlayerHand.min_hand_size];

      for (int h = 0; h < mPlayerHand.min_hand_size; h++) {
        mPlayerHandCards[h] = null;
      }

      int idx = 0;
      for (GameHandJson.GameCardWithStatsJson card : hand.cards) {
        mPlayerHandCards[idx] = card.card;
        idx++;
        if (idx >= mPlayerHand.min_hand_size)
          break;
      }

      // The available list holds active controller cards whose ids are not in any slot.
      createAvailableCardsArray(
          GameCardsController.getInstance().getGameCards(),
          mPlayerHandCards);
      mSeekBarAvailableCards.setMax(mAvailableCards.size());
      mCardAdapterAvailableCards.setCards(mAvailableCards);

      if (mCardAdapterMyTeam != null) {
        mCardAdapterMyTeam.setCards(mPlayerHandCards);
        mCardAdapterMyTeam.setEmptyCardsShowClickToAdd(true);
      }

      if (mLayoutLoading != null) {
        mLayoutLoading.setVisibility(View.GONE);
        if (Utils.isTablet())
          mLayoutButtonBack.setVisibility(View.VISIBLE);
        // Play now is shown here, then setPlayNowVisible makes it INVISIBLE again if the team is
        // not full.
        mButtonPlayNow.setVisibility(View.VISIBLE);
      }
      else
        return;

      setPlayNowVisible();
      // The first switch to MY_TEAM also performs the first slide and shows the first help tip.
      switchViewToMyHand();
    }
  }

  @Override
  public void handleGameHandPostFailed() {
    // Clears the play-now request and hides the saving overlay so the user can try again. The
    // overlay is touched only while the view exists.
    mPlayNowAfterSave = false;
    if (mLayoutLoading != null)
      mLayoutSavingTeamOverlay.setVisibility(View.GONE);
  }

  @Override
  public void handleGameHandGetFailed() {

  }

  @Override
  public void handleGameStateUpdated(GameStateJson state) {
    // Only the user part of the state is used, for the player bar.
    if (state == null)
      return;

    if (state.data != null) {
      setUserInfo(state.data.user);
    }
  }

  @Override
  public void handleGameStateUpdateFailed() {
    // Do nothing
  }

  @Override
  public void handleGameActionSuccess(GameStateJson state,
                                      GameActionRequest.GameActionType action,
                                      GameActionRequest.GamePostActionType post_action) {
    // Do nothing
  }

  @Override
  public void handleGameActionFailed(GameActionRequest.GameActionType action) {
    // Do nothing
  }

  @Override
  public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result) {
    // Do nothing
  }

  @Override
  public void handleGameRecentChallengesFailed() {
    // Do nothing
  }

  @Override
  public void handleGameScoreboardSuccess(GameScoreboardJson result) {
    // Do nothing
  }

  @Override
  public void handleGameScoreboardFailed() {
    // Do nothing
  }

  @Override
  public void handleGameAvatarsUpdated(GameAvatarJson[] avatars) {
    // Do nothing
  }

  @Override
  public void handleGameAvatarsUpdateFailed() {
    // Do nothing
  }

  @Override
  public void handleGameProfilePostSuccess(GameProfileJson profile) {
    // Do nothing
  }

  @Override
  public void handleGameProfileGetSuccess(GameProfileJson profile) {
    // Do nothing
  }

  @Override
  public void handleGameProfilePostFailed() {
    // Do nothing
  }

  @Override
  public void handleGameProfileGetFailed() {
    // Do nothing
  }

  @Override
  public void handleGameCompetitionPostSuccess(GameProfileJson competition) {
    // Do nothing
  }

  @Override
  public void handleGameCompetitionPostFailed() {
    // Do nothing
  }

  /**
   * May run before onCreateView. updateUserUI then returns early, and the stored user is not shown
   * until setUserInfo is called again.
   */
  public void setUserInfo(GameUserJson user) {
    mUser = user;
    updateUserUI();
  }

  @SuppressWarnings("ConstantConditions")
  private void updateUserUI() {
    Context ctx;
    String resized_url;

    // Returns early while the player views are unbound.
    if (mPlayerImage == null ||
        mPlayerName == null ||
        mPlayerScore == null)
      return;

    if (mUser != null) {
      ctx = AppContextProvider.getContext();

      // With a user present, avatar_url and name must be non-null. An empty URL falls back to the
      // generic avatar, and an empty name falls back to the default string.
      if (mUser.avatar_url.length() > 0) {
        int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
        // The URL is passed through both size helpers before Picasso loads it into a circular
        // crop.
        resized_url = ParamStringUtils.createParamUrl(mUser.avatar_url, avatar_size, avatar_size);
        resized_url =
            GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);
        Picasso.with(ctx)
            .load(resized_url)
            .placeholder(R.drawable.circle_black)
            .transform(new CircleTransform())
            .fit()
            .into(mPlayerImage);
      }
      else {
        Picasso.with(ctx)
            .load(R.drawable.player_generic_avatar)
            .placeholder(R.drawable.circle_black)
            .transform(new CircleTransform())
            .fit()
            .into(mPlayerImage);
      }

      if (mUser.name.length() > 0) {
        mPlayerName.setText(mUser.name);
      }
      else {
        String name = getActivity().getResources().getString(R.string.default_my_name);
        mPlayerName.setText(name);
      }

      mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(mUser.score));
    }
    else {
      // Not logged in, attempt to pull in avatar info from local storage

      String savedAvatarUrl = GameUtils.getDrarivexUserAvatarUrl();

      if (savedAvatarUrl != null && !savedAvatarUrl.isEmpty()) {
        int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
        resized_url =
            GameUtils.getSizedAvatarUrl(savedAvatarUrl, true, avatar_size, avatar_size);

        Picasso.with(mPlayerImage.getContext())
            .load(resized_url)
            .placeholder(R.drawable.circle_black)
            .transform(new CircleTransform())
            .fit()
            .into(mPlayerImage);
      }

      String defaultName = getActivity().getResources().getString(R.string.default_my_name);
      mPlayerName.setText(GameUtils.getDrarivexUserName(defaultName));
      GameUtils.getAnimatedScoreIfNew(mPlayerScore);
    }
  }

  private void switchViewToMyHand() {
    // Returns if called before onCreateView has bound the views.
    if (mLayoutMyTeam == null)
      return;

    // The stage must be set before setPickTeamVisible and showNextEmmaHelp, because both read it.
    mViewStage = ViewStage.MY_TEAM;
    // Passing true slides the team pager to its measured position below the player bar.
    slideMyTeamDownAndIn(true);
    slideAvailableCardsDownAndOff();
    mLayoutMyTeam.setVisibility(View.VISIBLE);
    mLayoutPlayerInfo.setVisibility(View.VISIBLE);
    mLayoutMyTeamActions.setVisibility(View.VISIBLE);
    if (Utils.isTablet()) {
      mLayoutPlayerInfoLeft.setVisibility(View.VISIBLE);
      mLayoutPlayerInfoRight.setVisibility(View.VISIBLE);
    }
    mLayoutAvailableCards.setVisibility(View.GONE);
    mCircleIndicator.setVisibility(View.VISIBLE);
    mButtonReplaceThisCard.setVisibility(View.GONE);
    // Shows or hides the stats bar for the centred slot. Unlike the other two views, which hide
    // the bar, this view leaves its visibility to the stats lookup.
    updateCardInfoBar();
    mLayoutMyTeamSpacer.setVisibility(View.VISIBLE);
    mLayoutMyTeamHeader.setVisibility(View.VISIBLE);
    mLayoutMyTeamFooter.setVisibility(View.VISIBLE);
    mCardNewCardToAdd.setVisibility(View.GONE);
    setPickTeamVisible();
    setPlayNowVisible();
    showNextEmmaHelp(mViewStage);
  }

  /**
   * Slides the team pager off the top and brings the available pager up. It hides everything tied
   * to the team view.
   */
  private void switchViewToAvailableCards() {
    if (mLayoutMyTeam == null)
      return;

    mViewStage = ViewStage.AVAILABLE_CARDS;
    slideMyTeamUpAndOff();
    slideAvailableCardsUpAndIn();
    mLayoutMyTeam.setVisibility(View.GONE);
    mLayoutPlayerInfo.setVisibility(View.GONE);
    mLayoutMyTeamActions.setVisibility(View.GONE);
    if (Utils.isTablet()) {
      mLayoutPlayerInfoLeft.setVisibility(View.GONE);
      mLayoutPlayerInfoRight.setVisibility(View.GONE);
    }
    mLayoutAvailableCards.setVisibility(View.VISIBLE);
    mCircleIndicator.setVisibility(View.GONE);
    mButtonReplaceThisCard.setVisibility(View.GONE);
    mLayoutCardInfoBar.setVisibility(View.GONE);
    mLayoutMyTeamSpacer.setVisibility(View.GONE);
    mLayoutMyTeamHeader.setVisibility(View.GONE);
    mLayoutMyTeamFooter.setVisibility(View.GONE);
    mCardNewCardToAdd.setVisibility(View.GONE);
    showNextEmmaHelp(mViewStage);
  }

  /**
   * Slides the team pager to 4dp from the top, with no player bar, and hides the available pager
   * at once without animating it. The floating card shows the card waiting to be placed, so the
   * user can tap a target slot.
   */
  private void switchViewToReplaceCard(GameCardJson new_card) {
    if (mLayoutMyTeam == null)
      return;

    mViewStage = ViewStage.REPLACE_CARD;
    slideMyTeamDownAndIn(false);
    mCardPagerAvailableCards.setVisibility(View.GONE);
    mLayoutMyTeam.setVisibility(View.VISIBLE);
    mLayoutPlayerInfo.setVisibility(View.GONE);
    mLayoutMyTeamActions.setVisibility(View.GONE);
    if (Utils.isTablet()) {
      mLayoutPlayerInfoLeft.setVisibility(View.GONE);
      mLayoutPlayerInfoRight.setVisibility(View.GONE);
    }
    mLayoutAvailableCards.setVisibility(View.GONE);
    mCircleIndicator.setVisibility(View.GONE);
    mButtonReplaceThisCard.setVisibility(View.VISIBLE);
    mLayoutCardInfoBar.setVisibility(View.GONE);
    mLayoutMyTeamSpacer.setVisibility(View.GONE);
    mLayoutMyTeamHeader.setVisibility(View.GONE);
    mLayoutMyTeamFooter.setVisibility(View.GONE);
    mCardNewCardToAdd.setVisibility(View.VISIBLE);
    mCardNewCardToAdd.setCard(new_card);
    mCardNewCardToAdd.updateUI();
    showNextEmmaHelp(mViewStage);
  }

  private void updateCardInfoBar() {
    // Starts INVISIBLE, keeping its space. It becomes visible only when the centred card's id
    // matches a card in the server hand, so cards added this session show no stats.
    GameCardJson selected_card = mCardAdapterMyTeam.getItem(mCardPagerMyTeam.getCurrentItem());
    mLayoutCardInfoBar.setVisibility(View.INVISIBLE);

    if (selected_card != null) {
      // Loop through the hand to find the correct stats
      for (GameHandJson.GameCardWithStatsJson card : mPlayerHand.cards) {
        if (selected_card.id == card.card.id) {
          mLayoutCardInfoBar.setVisibility(View.VISIBLE);
          mTextCardInfoPlays.setText(String.valueOf(card.plays));
          mTextCardInfoWins.setText(String.valueOf(card.wins));
          mTextCardInfoLosses.setText(String.valueOf(card.losses));
          mTextCardInfoDraws.setText(String.valueOf(card.draws));
          break;
        }
      }
    }
  }

  /**
   * A null or empty list returns false, and null slots are skipped while matching by id.
   */
  public boolean isCardInArray(Integer card_id, GameCardJson[] card_list) {
    if (card_list == null || card_list.length == 0)
      return false;

    for (GameCardJson card : card_list) {
      if (card != null) {
        if (card.id == card_id)
          return true;
      }
    }

    return false;
  }

  private void createAvailableCardsArray(GameCardJson[] base_list,
                                         GameCardJson[] players_hand) {
    // Cleared first, so a null base_list leaves the available list empty.
    mAvailableCards.clear();

    if (base_list == null)
      return;

    // For example, base cards [1, 2, 3, 4] with 4 inactive and slots holding 2 give an available
    // list of [1, 3].
    for (GameCardJson card : base_list) {
      // Keep only active cards that are not already in the hand
      if (!isCardInArray(card.id, players_hand) && card.active == true)
        mAvailableCards.add(card);
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void replacePlayersCard(Integer index_to_replace,
                                  GameCardJson new_card,
                                  boolean isRandom) {
    int old_card_id = -1;
    boolean isSwap = false;

    // An occupied slot makes this a swap, and its old id is logged.
    if (mPlayerHandCards[index_to_replace] != null) {
      isSwap = true;
      old_card_id = mPlayerHandCards[index_to_replace].id;
    }

    // Manual placements are logged as a swap or an add. Random fills skip this, because
    // pickRemainingCardsAtRandom logs them itself.
    if (!isRandom) {
      if (isSwap) {
        EchoAnalytics.getInstance().logManageYourTeamPageCardSwapped(old_card_id, new_card.id);
      }
      else {
        EchoAnalytics.getInstance().logManageYourTeamPageCardAdded(new_card.id);
      }
    }

    mPlayerHandCards[index_to_replace] = new_card;
    mChangesMade = true;
    // Rebuilding the list removes the placed card. A swapped-out card returns to it if the card is
    // active.
    createAvailableCardsArray(GameCardsController.getInstance().getGameCards(), mPlayerHandCards);

    mCardForReplace = null;
    mSeekBarAvailableCards.setMax(mAvailableCards.size());
    mCardAdapterAvailableCards.setCards(mAvailableCards);
    mCardAdapterMyTeam.setCards(mPlayerHandCards);

    // Show notification if the team is full
    if (countNumberOfCardsInHand() == mPlayerHand.min_hand_size &&
        mEmmaFullTeamNotification == false) {
      mEmmaFullTeamNotification = true;
      GameUtils.saveBooleanPref("help_shown_manage_team", true);
      GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.FULL_TEAM);
    }

    setPlayNowVisible();
  }

  /**
   * With no changes it closes at once, either with the "play_now" result or by finishing.
   * Otherwise it shows the saving overlay and submits the ids of the filled slots in slot order,
   * and a post callback closes or recovers the screen.
   */
  public void pushPlayersHandToServer(boolean play_now) {
    // Push the changed hand to the server
    mPlayNowAfterSave = play_now;

    if (!mChangesMade) {
      if (mPlayNowAfterSave) {
        mPlayNowAfterSave = false;
        ((ManageTeamActivity) getActivity()).closeActivityWithResult("play_now", null);
      }
      else {
        getActivity().finish();
      }
    }
    else {
      mLayoutSavingTeamOverlay.setVisibility(View.VISIBLE);
      ArrayList<Integer> hand_to_post = new ArrayList<Integer>();

      // Collect the card ids of the hand to submit
      for (GameCardJson card : mPlayerHandCards) {
        if (card != null)
          hand_to_post.add(card.id);
      }

      // When every slot is empty, no request is sent.
      if (hand_to_post.size() > 0) {
        int[] hand_to_post_int = new int[hand_to_post.size()];
        int idx = 0;

        for (Integer id : hand_to_post) {
          hand_to_post_int[idx] = id;
          idx++;
        }

        GameCardsController.getInstance().doSubmitMyHand(hand_to_post_int);
      }
    }
  }

  /**
   * Counts non-null slots; a null slot array counts as zero.
   */
  private int countNumberOfCardsInHand() {
    int count = 0;

    if (mPlayerHandCards != null && mPlayerHandCards.length > 0) {
      for (GameCardJson card : mPlayerHandCards) {
        if (card != null)
          count++;
      }
    }

    return count;
  }

  private void setPlayNowVisible() {
    // Play now button visibility
    if (countNumberOfCardsInHand() < mPlayerHand.min_hand_size) {
      mButtonPlayNow.setVisibility(View.INVISIBLE);
    }
    else {
      mEmmaFullTeamNotification = true;
      mButtonPlayNow.setVisibility(View.VISIBLE);
    }
  }

  private void setPickTeamVisible() {
    // Pick team visibility
    if (countNumberOfCardsInHand() < mPlayerHand.min_hand_size &&
        mViewStage == ViewStage.MY_TEAM) {
      mButtonPickTeam.setVisibility(View.VISIBLE);
    }
    else {
      mButtonPickTeam.setVisibility(View.GONE);
    }
  }

  /**
   * Routes a card tap by the current stage. In MY_TEAM, the tapped slot is centred and becomes the
   * target used later by the replace button. In AVAILABLE_CARDS, a null item goes back to the
   * team. Users who have seen the help choose a slot in the replace stage, while first-time users
   * fall through with the first empty slot.
   */
  @Override
  public void onClickCard(int position) {
    switch (mViewStage) {
      case MY_TEAM: {
        mCardPagerMyTeam.setCurrentItem(position, false);
        switchViewToAvailableCards();
      }
      break;
      case AVAILABLE_CARDS: {
        mCardForReplace = mCardAdapterAvailableCards.getItem(position);
        if (mCardForReplace == null) {
          switchViewToMyHand();
          break;
        }

        if (mHelpSeen) {
          switchViewToReplaceCard(mCardForReplace);
          break;
        }
        else {
          // First-time users skip choosing a slot. When no slot is empty, they go to the replace
          // stage instead.
          int new_position = positionOfNextEmptySlot();
          if (new_position == -1) {
            switchViewToReplaceCard(mCardForReplace);
            break;
          }
          position = new_position;
        }
      }
      // Fall through to put the card into the next empty slot
      case REPLACE_CARD: {
        // Here position is a team slot: the one tapped in REPLACE_CARD, or the empty slot found
        // above.
        replacePlayersCard(position, mCardForReplace, false);

        // After placing, the pager moves to the next empty slot, or stays on the filled one when
        // the team is full. For example, with slots [a, null, null], placing at 1 moves the pager
        // to 2.
        int empty_pos = positionOfNextEmptySlot();
        if (empty_pos == -1) {
          mCardPagerMyTeam.setCurrentItem(position, true);
        }
        else {
          mCardPagerMyTeam.setCurrentItem(empty_pos, true);
        }

        switchViewToMyHand();
      }
      break;
      default:
        break;
    }
  }

  /**
   * Index of the first null slot, for example [a, b, null] gives 2. A full or null slot array
   * gives -1.
   */
  private int positionOfNextEmptySlot() {
    int position = 0;
    boolean found = false;

    if (mPlayerHandCards != null) {
      for (GameCardJson card : mPlayerHandCards) {
        if (card == null) {
          found = true;
          break;

        }
        position++;
      }

      if (found)
        return position;
    }
    return -1;
  }

  private void pickRemainingCardsAtRandom() {
    GameCardJson random_card;
    int index = 0;
    int num_added = 0;

    // Each empty slot gets a random available card while any remain. replacePlayersCard rebuilds
    // the list after each placement, so no card is picked twice. For example, three empty slots
    // but two available cards fill two slots and log 2.
    for (GameCardJson card : mPlayerHandCards) {
      if (card == null && !mAvailableCards.isEmpty()) {
        random_card = pickRandomAvailableCard();
        EchoAnalytics.getInstance().logManageYourTeamPageCardAutoAdded(random_card.id);
        replacePlayersCard(index, random_card, true);
        num_added++;
      }

      index++;
    }

    EchoAnalytics.getInstance().logManageYourTeamAutoFill(num_added);
    switchViewToMyHand();
  }

  private GameCardJson pickRandomAvailableCard() {
    // The list must not be empty, since nextInt rejects zero. The caller checks this.
    int r = mRandom.nextInt(mAvailableCards.size());
    return mAvailableCards.get(r);
  }

  private void showNextEmmaHelp(ViewStage visible_stage) {
    // Hides both presenters first, so at most one tip shows. Once help has been seen, nothing more
    // happens.
    mEmmaHelp.hide();
    mEmmaHelpHi.hide();

    if (mHelpSeen == true)
      return;

    // Do basics
    mCardAdapterMyTeam.setThrobberEnabled(false);

    mThrobberPickMyTeam.setVisibility(View.GONE);
    mThrobberPickMyTeam.stopThrobberAnim();

    mThrobberPlayNow.setVisibility(View.GONE);
    mThrobberPlayNow.stopThrobberAnim();

    // Pick help to show
    int num_cards_in_hand = countNumberOfCardsInHand();

    switch (visible_stage) {
      case MY_TEAM: {
        // No card added, so get them to add one.
        if (!mChangesMade && num_cards_in_hand == 0) {
          mEmmaHelp.setHelpText(
              GameCardsConfig.getInstance().getGameConfigJson().helpManage1,
              EmmaHelp.TipPresenter.EMMA);
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_BOTTOM :
              EmmaHelp.AnimateDir.FROM_LEFT);
          mCardAdapterMyTeam.setThrobberEnabled(true);
        }
        // First card added, but can add more
        else if (mChangesMade && num_cards_in_hand == 1) {
          mEmmaHelp.setHelpText(
              GameCardsConfig.getInstance().getGameConfigJson().helpManage3,
              EmmaHelp.TipPresenter.EMMA);
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_BOTTOM :
              EmmaHelp.AnimateDir.FROM_LEFT);
          mCardAdapterMyTeam.setThrobberEnabled(true);
        }
        // Changes made, but not full team
        else if (mChangesMade &&
                 num_cards_in_hand > 1 &&
                 num_cards_in_hand < mPlayerHand.min_hand_size) {
          mEmmaHelpHi.setHelpText(
              GameCardsConfig.getInstance().getGameConfigJson().helpManage4,
              EmmaHelp.TipPresenter.EMMA);
          mEmmaHelpHi.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_BOTTOM :
              EmmaHelp.AnimateDir.FROM_LEFT);
          mThrobberPickMyTeam.setVisibility(View.VISIBLE);
          mThrobberPickMyTeam.startThrobberAnim();
        }
        // Full team selected
        else if (mChangesMade && num_cards_in_hand == mPlayerHand.min_hand_size) {
          mEmmaHelpHi.setHelpText(
              GameCardsConfig.getInstance().getGameConfigJson().helpManage5,
              EmmaHelp.TipPresenter.EMMA);
          mEmmaHelpHi.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_BOTTOM :
              EmmaHelp.AnimateDir.FROM_LEFT);
          mThrobberPlayNow.setVisibility(View.VISIBLE);
          mThrobberPlayNow.startThrobberAnim();
        }
      }
      break;
      case AVAILABLE_CARDS: {
        if (!mChangesMade && num_cards_in_hand == 0) {
          mEmmaHelp.setHelpText(
              GameCardsConfig.getInstance().getGameConfigJson().helpManage2,
              EmmaHelp.TipPresenter.EMMA);
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_BOTTOM :
              EmmaHelp.AnimateDir.FROM_LEFT);
        }
      }
      break;
      default:
        break;
    }
  }

  private void slideMyTeamUpAndOff() {
    float cur_pos, end_pos;
    // Slides the team pager up by its own height over 500ms.
    mMyTeamAnimatorSet.setDuration(500L);
    cur_pos = mCardPagerMyTeam.getY();

    end_pos = -mCardPagerMyTeam.getHeight();

    ObjectAnimator slide_my_team_up = ObjectAnimator.ofFloat(mCardPagerMyTeam, "translationY",
                                                             cur_pos,
                                                             end_pos);
    mMyTeamAnimatorSet.play(slide_my_team_up);

    mMyTeamAnimatorSet.start();
  }

  private void slideMyTeamDownAndIn(boolean include_player_bar) {
    float cur_pos, end_pos;

    // Without the player bar, the pager stops 4dp from the top for the replace stage.
    end_pos = mCardPagerMyTeamYPos;
    if (include_player_bar == false) {
      end_pos = GameUtils.DpToPx(4);
    }

    mMyTeamAnimatorSet.setDuration(500L);
    cur_pos = mCardPagerMyTeam.getY();

    ObjectAnimator slide_my_team_down = ObjectAnimator.ofFloat(mCardPagerMyTeam, "translationY",
                                                               cur_pos,
                                                               end_pos);
    mMyTeamAnimatorSet.play(slide_my_team_down);

    mMyTeamAnimatorSet.start();
  }

  private void slideAvailableCardsDownAndOff() {
    // The first call hides the pager outright, so entering the team view for the first time shows
    // no slide-off. Later calls keep it visible while it fades and slides to the bottom of the
    // fragment view.
    if (mInitialTransitionCompleted)
      mCardPagerAvailableCards.setVisibility(View.VISIBLE);
    else {
      mCardPagerAvailableCards.setVisibility(View.GONE);
      mInitialTransitionCompleted = true;
    }

    mAvailableCardsAnimatorSet.setDuration(500L);
    float cur_pos = mCardPagerAvailableCards.getY();
    float end_pos = getView().getHeight();

    ObjectAnimator slide_avail_cards_down =
        ObjectAnimator.ofFloat(mCardPagerAvailableCards, "translationY",
                               cur_pos,
                               end_pos);

    ObjectAnimator slide_avail_cards_alpha =
        ObjectAnimator.ofFloat(mCardPagerAvailableCards, "alpha",
                               1,
                               0);

    mAvailableCardsAnimatorSet.play(slide_avail_cards_down).with(slide_avail_cards_alpha);
    mAvailableCardsAnimatorSet.start();
  }

  private void slideAvailableCardsUpAndIn() {
    mCardPagerAvailableCards.setVisibility(View.VISIBLE);

    // Slides up and fades in over 750ms, towards the position measured after layout.
    mAvailableCardsAnimatorSet.setDuration(500 + 250);
    float cur_pos = mCardPagerAvailableCards.getY();

    ObjectAnimator slide_avail_cards_up =
        ObjectAnimator.ofFloat(mCardPagerAvailableCards, "translationY",
                               cur_pos,
                               mCardPagerAvailableCardsYPos);
    ObjectAnimator slide_avail_cards_alpha =
        ObjectAnimator.ofFloat(mCardPagerAvailableCards, "alpha",
                               0,
                               1);

    mAvailableCardsAnimatorSet.play(slide_avail_cards_up).with(slide_avail_cards_alpha);
    mAvailableCardsAnimatorSet.start();
  }

}
