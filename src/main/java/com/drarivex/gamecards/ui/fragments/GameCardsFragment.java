/*
 * A tab fragment that shows the player's avatar, name and score, a fanned hand of up to six team
 * cards, and buttons that open the match, team, challenge, scoreboard and profile screens. It
 * registers with the shared GameCardsController in onCreate and removes itself in onDestroy. Every
 * success callback from the controller goes through a check method that retests whether game
 * state, cards, hand and profile are all cached. Once all four are present, the controls are
 * enabled, the next onboarding help step is shown and any stored activity result is replayed.
 * Until then the loading overlay stays up and the buttons are dimmed.
 */
package com.drarivex.gamecards.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.drarivex.gamecards.ui.activities.PlayMatchActivity;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.activities.RecentChallengesActivity;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.items.EmmaHelp;
import com.drarivex.gamecards.ui.items.ThrobberItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

/**
 * Card Game fragment.
 */
public class GameCardsFragment extends TabFragment implements
    GameCardsController.GameCardsControllerListener
{
    // our controllers
    private MainActivityListener mMainActivityListener = null;

    // our UI
    private boolean mPaused;
    /**
     * Set in onCreateOptionsMenu and cleared in onDestroy.
     */
    private Menu mMenu;

    /**
     * Loading overlay: setGameControlsEnabled shows it when called with false and hides it when
     * called with true.
     */
    private FrameLayout mLayoutLoading;
    private RelativeLayout mLayoutPlayerDetails;
    private ImageView mPlayerImage;
    private TextView mPlayerName;
    private TextView mPlayerScore;
    /**
     * Pulsing markers beside the avatar and the pick-team area that point at the current
     * onboarding step. showNextEmmaHelp hides both before it decides whether to restart one.
     */
    private ThrobberItem mThrobberProfile;
    private ThrobberItem mThrobberPickTeam;

    private RelativeLayout mLayoutComingSoon;
    private TextView mTextComingSoonBody;
    private TextView mTextComingSoonFooter;
    /**
     * Shown by checkGameState whenever the server state reports gameEnabled as false.
     */
    private RelativeLayout mLayoutShowLive;
    private RelativeLayout mLayoutHandContainer;
    /**
     * Looked up only on tablets, where it supplies the width and lower edge that the hand
     * container is sized to.
     */
    private RelativeLayout mLayoutHandContainerPlaceholder;

    private FrameLayout mButtonPlayNow;
    private FrameLayout mButtonManageTeam;
    private RelativeLayout mButtonRecentChallenges;
    private RelativeLayout mButtonScoreboard;

    /**
     * Challenge count badge: it is set to 0 and hidden when the view is built.
     */
    private FrameLayout mLayoutNumChallenges;
    private TextView mTextNumChallenges;

    /**
     * Two glint images that spin for the life of the view, in opposite directions at different
     * speeds.
     */
    private ImageView mImageGlint1;
    private ImageView mImageGlint2;

    /**
     * Onboarding help overlay driven by showNextEmmaHelp.
     */
    private EmmaHelp mEmmaHelp;
    /**
     * Second help overlay, used only for the end-of-match message.
     */
    private EmmaHelp mEmmaHelpHi;

    /**
     * Six card frames and six card items, both filled in the order of ids 1 to 6. Pivots and
     * rotations go on the frames; card data goes on the items by index. Both lists are cleared in
     * onDestroyView, because the retained fragment rebuilds its views and onCreateView appends to
     * them.
     */
    private ArrayList<FrameLayout> mArrayCards = new ArrayList<FrameLayout>();
    private ArrayList<CardItem> mArrayCardItems = new ArrayList<CardItem>();

    /**
     * Cached copies of the "help_shown_create_profile" and "help_shown_manage_team" preferences,
     * reread on every resume. They gate which buttons setGameControlsEnabled allows and which help
     * step is shown.
     */
    private boolean mHelpCreateProfileSeen = false;
    private boolean mHelpCreateTeamSeen = false;

    /**
     * An activity result stored by doActivityResultDelayed. checkForPendingActivityRequest replays
     * it once all four data sets are loaded.
     */
    private boolean mPendingDelayedActivityRequest = false;
    private int mDelayedActivityResultRequestCode;
    private int mDelayedActivityResultResultCode;
    private Intent mDelayedActivityResultIntent = null;

    /**
     * Becomes true on the first global layout of the hand container and is reset in onDestroyView.
     * checkShouldShowHandGraphic changes nothing while it is false.
     */
    private boolean mHandLayoutComplete = false;

    /**
     * Set when a QUIT action asks to report the match result. It is consumed on the next onResume,
     * not at once.
     */
    private boolean mPendingCheckEndOfMatch = false;

    // request codes
    public enum GameRequestCode
    {
        /**
         * Request codes passed to startActivityForResult. doHandleActivityResult reacts only to
         * the value 911.
         */
        REQUEST_NONE(0),
        REQUEST_PLAY_NOW(911),
        REQUEST_SHOW_LEADERBOARD(999);

        private int mValue = 0;

        // constructor
        GameRequestCode(int v)
        {
            mValue = v;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public GameCardsFragment()
    {
        super();
    }

    /**
     * Layout resource for this tab. onCreateView dereferences several of its views without null
     * checks, so the layout must contain them.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_gamecards;
    }

    /**
     * Must be set before onCreateView for the tablet banner update there to run. A null listener
     * just skips that update.
     */
    public void setMainActivityListener(MainActivityListener l)
    {
        // set it
        mMainActivityListener = l;
    }

    /**
     * setRetainInstance keeps this object, its flags and its controller registration across
     * configuration changes while the views are rebuilt. The registration here is paired with
     * removeCardListener in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set properties
        this.setRetainInstance(true);
        setHasOptionsMenu(true);

        // listen for controller updates
        GameCardsController.getInstance().addCardListener(this);
    }

    /**
     * Delegates to createControllers, whose body is empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // controllers
        createControllers(savedInstanceState);
    }

    /**
     * Inflates the tab's menu into the given menu before the parent adds its own items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.tab_gamecards, menu);

        // keep a reference
        mMenu = menu;

        // do parent
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * No item is matched here, so every selection falls through to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    private void createControllers(Bundle savedInstanceState)
    {
    }

    /**
     * Wires the buttons, looks up the status bar and card views, fans the cards, starts the glints
     * and applies the coming-soon config. It then requests server data if any is missing. If the
     * parent returns no view, nothing is wired and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        // Every lookup below depends on the root view, so the whole setup is skipped when it is
        // null.
        if (rv != null)
        {
            // update the floating banner
            if (mMainActivityListener != null)
            {
                mMainActivityListener.updateTabletNextShowBanner();
            }

            // style our controls
            mButtonPlayNow = (FrameLayout) rv.findViewById(R.id.button_play_now);
            if (mButtonPlayNow != null)
            {
                mButtonPlayNow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        playGameNow(null);
                    }
                });
            }

            mButtonManageTeam = (FrameLayout) rv.findViewById(R.id.layout_manage_team);
            if (mButtonManageTeam != null)
            {
                mButtonManageTeam.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // only allow this if the game state has no game running
                        GameStateJson gs = GameCardsController.getInstance().getGameState();
                        // Team editing is allowed only when the state string is "nogame". A null
                        // game state also gives the in-progress error toast.
                        if (gs != null && gs.state.equalsIgnoreCase("nogame"))
                        {
                            // Started on the activity, so the result arrives at the activity's
                            // onActivityResult rather than at this fragment.
                            int requestCode = GameRequestCode.REQUEST_PLAY_NOW.getValue();
                            Intent settingsIntent = new Intent(getActivity(), ManageTeamActivity.class);
                            getActivity().startActivityForResult(settingsIntent, requestCode);
                        }
                        else
                        {
                            // error
                            Toast.makeText(getActivity(),
                                           getActivity().getResources().getString(R.string.error_game_in_progress),
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            mButtonRecentChallenges = (RelativeLayout) rv.findViewById(R.id.layout_recent_challenges);
            if (mButtonRecentChallenges != null)
            {
                mButtonRecentChallenges.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Uses the same 911 code as Play Now, so an "opponent" or "challenge"
                        // extra returned from the challenges screen can start a match through
                        // doHandleActivityResult.
                        int requestCode = GameRequestCode.REQUEST_PLAY_NOW.getValue();
                        Intent settingsIntent = new Intent(getActivity(), RecentChallengesActivity.class);
                        getActivity().startActivityForResult(settingsIntent, requestCode);
                    }
                });
            }

            mButtonScoreboard = (RelativeLayout) rv.findViewById(R.id.layout_scoreboard);
            if (mButtonScoreboard != null)
            {
                mButtonScoreboard.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showLeaderboard();
                    }
                });
            }

            // player "status bar"
            mLayoutPlayerDetails = (RelativeLayout) rv.findViewById(R.id.layout_player_details);
            // The avatar doubles as the button that opens the player profile.
            mPlayerImage = (ImageView) rv.findViewById(R.id.avatar);

            mPlayerImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showPlayerProfile();
                }
            });

            mPlayerName = (TextView) rv.findViewById(R.id.text_player_name);
            mPlayerScore = (TextView) rv.findViewById(R.id.text_playerscore);
            mThrobberProfile = (ThrobberItem) rv.findViewById(R.id.layout_throbber_avatar);
            mThrobberPickTeam = (ThrobberItem) rv.findViewById(R.id.layout_throbber_pick_team);

            mLayoutNumChallenges = (FrameLayout) rv.findViewById(R.id.layout_num_challenges);
            mTextNumChallenges = (TextView) rv.findViewById(R.id.text_num_challenges);
            // The badge starts at "0" and is hidden straight away.
            mTextNumChallenges.setText(String.valueOf(0));

            // the number of challenges is hidden
            mLayoutNumChallenges.setVisibility(View.GONE);

            mLayoutLoading = (FrameLayout) rv.findViewById(R.id.layout_main_loading_overlay);

            // coming soon layout
            mLayoutComingSoon = (RelativeLayout) rv.findViewById(R.id.layout_coming_soon);
            mTextComingSoonBody = (TextView) rv.findViewById(R.id.text_info);
            mTextComingSoonFooter = (TextView) rv.findViewById(R.id.text_start_info);

            // show live layout
            mLayoutShowLive = (RelativeLayout) rv.findViewById(R.id.layout_show_live);
            // Hidden until checkGameState sees that the game is disabled.
            mLayoutShowLive.setVisibility(View.GONE);

            // don't show the container until everything's laid out
            mLayoutHandContainer = (RelativeLayout) rv.findViewById(R.id.layout_hand_container);
            // Kept hidden so the hand is never drawn at an unmeasured size.
            // checkShouldShowHandGraphic reveals it after the first layout pass.
            mLayoutHandContainer.setVisibility(View.GONE);

            final View rootView = rv;
            if (mLayoutHandContainer != null)
            {
                ViewTreeObserver vto = mLayoutHandContainer.getViewTreeObserver();
                // The listener does its work once: the flag guards against repeat calls, and the
                // listener removes itself using the method name that matches the API level.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout()
                    {
                        if (!mHandLayoutComplete)
                        {
                            mHandLayoutComplete = true;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            {
                                mLayoutHandContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            else
                            {
                                mLayoutHandContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            // size this container to match the matching placeholder
                            if (getActivity() != null)
                            {
                                if (Utils.isTablet() == true)
                                {
                                    mLayoutHandContainerPlaceholder = (RelativeLayout) rootView.findViewById(R.id.layout_hand_container_placeholder);

                                    // scale cards (on tablet only)
                                    TypedValue tv = new TypedValue();
                                    // Reads the card scale as a float dimension resource through
                                    // TypedValue and applies it to every card item.
                                    getResources().getValue(R.dimen.your_team_card_scale, tv, true);
                                    float cardScale = tv.getFloat();

                                    for (CardItem ci : mArrayCardItems)
                                    {
                                        ci.setScaleX(cardScale);
                                        ci.setScaleY(cardScale);
                                    }

                                    // don't use "MATCH_PARENT" for the hand graphic, because we have text that overlaps it
                                    // instead, we measure the relative position of the surrounding text views and set the graphic size to
                                    // match that
                                    int playerDetailsTop = getRelativeTop(mLayoutPlayerDetails); // top of player info bar
                                    // Example: the placeholder is at y=400 on screen, 600 high,
                                    // and the info bar is 80. That gives handTop = 400 + 600 − 80
                                    // = 920. With the player details bar at a relative top of 200,
                                    // the new height is 720.
                                    int[] loc = new int[2];
                                    mLayoutHandContainerPlaceholder.getLocationOnScreen(loc);
                                    int playerInfoBarHeight = (int) getResources().getDimension(R.dimen.play_info_bar_height);
                                    int handTop = (loc[1] + mLayoutHandContainerPlaceholder.getHeight()) - playerInfoBarHeight;

                                    int newHeight = handTop - playerDetailsTop;

                                    // The container takes the placeholder's width and the computed
                                    // height. This happens before checkShouldShowHandGraphic makes
                                    // it visible.
                                    mLayoutHandContainer.getLayoutParams().width = mLayoutHandContainerPlaceholder.getWidth();
                                    mLayoutHandContainer.getLayoutParams().height = newHeight;
                                }
                                // Runs on phones too, now that mHandLayoutComplete is true, so the
                                // hand appears if the game state allows.
                                checkShouldShowHandGraphic();
                            }
                        }
                    }
                });
            }

            // calc x and y pivots for rotation
            int cardWidth = (int) getResources().getDimension(R.dimen.card_width);
            int cardHeight = (int) getResources().getDimension(R.dimen.card_height);

            // offset pivot for animations
            int cardPivotOffset = (int) getResources().getDimension(R.dimen.your_team_card_pivot_offset);

            int pivotX = 0;
            int pivotY = 0;

            if (Utils.isTablet())
            {
                pivotX = cardWidth / 4;
                pivotY = cardHeight;
            }
            else
            {
                // cards are three quarters size on phone
                cardWidth = cardWidth / 4;
                cardWidth *= 3;

                cardHeight = cardHeight / 4;
                cardHeight *= 3;

                // take it into account here
                pivotX = cardWidth / 4;
                pivotX *= 3;
                pivotY = cardHeight;
            }

            // adjust pivot for animation purposes
            pivotY -= cardPivotOffset;

            // cards
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_1));
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_2));
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_3));
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_4));
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_5));
            mArrayCardItems.add((CardItem) rv.findViewById(R.id.card_item_6));

            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_1));
            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_2));
            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_3));
            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_4));
            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_5));
            mArrayCards.add((FrameLayout) rv.findViewById(R.id.card_6));

            // set pivots
            for (FrameLayout fl : mArrayCards)
            {
                // Every frame shares the same pivot, so the angles below alone set the fan shape.
                fl.setPivotX(pivotX);
                fl.setPivotY(pivotY);
            }

            // hard-coded rotations for each card
            mArrayCards.get(0).setRotation(5.0f);
            mArrayCards.get(1).setRotation(-5.0f);
            mArrayCards.get(2).setRotation(-15.0f);
            mArrayCards.get(3).setRotation(-20.0f);
            mArrayCards.get(4).setRotation(-25.0f);
            mArrayCards.get(5).setRotation(-30.0f);

            // glints
            mImageGlint1 = (ImageView) rv.findViewById(R.id.image_glint_1);
            mImageGlint2 = (ImageView) rv.findViewById(R.id.image_glint_2);

            // Turns from 180 to 0 degrees around its centre every 2 seconds. The second glint
            // turns from 0 to 180 every 4 seconds, so the two move against each other.
            RotateAnimation glint1Rotation = new RotateAnimation(180.0f,
                                                      0.0f,
                                                      RotateAnimation.RELATIVE_TO_SELF,
                                                      0.5f,
                                                      RotateAnimation.RELATIVE_TO_SELF,
                                                      0.5f);
            glint1Rotation.setStartOffset(0);
            // The glint keeps rotating for as long as the view exists.
            glint1Rotation.setRepeatCount(RotateAnimation.INFINITE);
            glint1Rotation.setRepeatMode(-1);
            glint1Rotation.setDuration(2000);
            // With fill enabled and fillAfter set, the view keeps the animation's final transform
            // rather than snapping back.
            glint1Rotation.setFillAfter(true);
            glint1Rotation.setFillEnabled(true);
            mImageGlint1.startAnimation(glint1Rotation);

            RotateAnimation glint2Rotation = new RotateAnimation(0.0f,
                                                      180.0f,
                                                      RotateAnimation.RELATIVE_TO_SELF,
                                                      0.5f,
                                                      RotateAnimation.RELATIVE_TO_SELF,
                                                      0.5f);
            glint2Rotation.setStartOffset(0);
            glint2Rotation.setRepeatCount(RotateAnimation.INFINITE);
            glint2Rotation.setRepeatMode(-1);
            glint2Rotation.setDuration(4000);
            glint2Rotation.setFillAfter(true);
            glint2Rotation.setFillEnabled(true);
            mImageGlint2.startAnimation(glint2Rotation);

            // coming soon layout
            if (GameCardsConfig.getInstance().getGameConfigJson().gamecardYourTeamComingSoon)
            {
                // replace body and footer text
                mTextComingSoonBody.setText(GameCardsConfig.getInstance().getGameConfigJson().gamecardComingSoonPopupMessage);
                mTextComingSoonFooter.setText(GameCardsConfig.getInstance().getGameConfigJson().gamecardComingSoonPopupStarting);

                mLayoutComingSoon.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayoutComingSoon.setVisibility(View.GONE);
            }

            // mHandLayoutComplete is still false for a freshly built view, so this changes
            // nothing. The global layout callback repeats the call once sizes are known.
            checkShouldShowHandGraphic();

            // help
            mEmmaHelp = new EmmaHelp((FrameLayout) rv.findViewById(R.id.frag_help_emma));
            mEmmaHelp.hide();

            mEmmaHelpHi = new EmmaHelp((FrameLayout) rv.findViewById(R.id.frag_help_emma_hi));
            mEmmaHelpHi.hide();

            // preserve the controller state and instead of doing a hard refresh (destroying data)
            // do a soft refresh by requesting new data from the server where needed
            hardServerDataRefreshIfNeeded();
        }
        return rv;
    }

    /**
     * Decision order: before the first layout, nothing changes. A null state or gameEnabled false
     * hides the hand. Coming-soon mode also hides it. Otherwise the hand is made visible.
     */
    private void checkShouldShowHandGraphic()
    {
        boolean isComingSoon = GameCardsConfig.getInstance().getGameConfigJson().gamecardYourTeamComingSoon;

        // only show the hand graphic once we know the layout size
        if (mHandLayoutComplete == true)
        {
            if (GameCardsController.getInstance().getGameState() != null &&
                GameCardsController.getInstance().getGameState().gameEnabled == true)
            {
                if (isComingSoon == true)
                {
                    mLayoutHandContainer.setVisibility(View.GONE);
                }
                else
                {
                    if (mLayoutHandContainer.getVisibility() != View.VISIBLE)
                    {
                        mLayoutHandContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                mLayoutHandContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Ends the analytics view that onResume starts, so each resume and pause pair brackets one
     * view.
     */
    @Override
    public void onPause()
    {
        mPaused = true;

        AppAnalytics.getInstance().endYourTeamView();
        super.onPause();
    }

    /**
     * Order matters here. The help flags are reread before softServerDataRefresh because
     * setGameControlsEnabled gates on them. The overlays are hidden first so that showNextEmmaHelp
     * reopens only the step still needed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        mPaused = false;

        // log analytics page
        EchoAnalytics.getInstance().logYourTeamTopLevelPage();

        AppAnalytics.getInstance().startYourTeamView();

        // sponsorship tracking
        if (Utils.isTablet() == false)
        {
            // only top level tabs track on phone
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }

        // reset the help seen indicators
        mHelpCreateProfileSeen = GameUtils.getBooleanPref("help_shown_create_profile", false);
        mHelpCreateTeamSeen = GameUtils.getBooleanPref("help_shown_manage_team", false);

        mEmmaHelp.hide();
        mEmmaHelpHi.hide();

        // preserve the controller state and instead of doing a hard refresh (destroying data)
        // do a soft refresh by running over state and simply refreshing where data is missing
        softServerDataRefresh();

        // show the end of match message if one is pending
        checkPendingEndOfMatchEmma();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Clearing the lists and the layout flag lets the next onCreateView start from six fresh
     * entries and wait for a new layout pass.
     */
    @Override
    public void onDestroyView()
    {
        mArrayCards.clear();
        mArrayCardItems.clear();
        mHandLayoutComplete = false;

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Removing the listener stops controller callbacks from reaching this fragment once it is
        // destroyed.
        mMenu = null;

        // stop listening for controller updates
        GameCardsController.getInstance().removeCardListener(this);

        // do super
        super.onDestroy();
    }

    /**
     * Each success callback below funnels into a check method. Failure callbacks do nothing, so
     * the controls stay disabled under the loading overlay until a later success arrives.
     */
    @Override
    public void handleGameCardsUpdated(GameCardJson[] cards)
    {
        // check the return values
        checkGameCards(cards);
    }

    @Override
    public void handleGameCardsUpdateFailed()
    {
    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand)
    {
        checkGameHand(hand);
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand)
    {
        checkGameHand(hand);
    }

    @Override
    public void handleGameHandPostFailed()
    {
    }

    @Override
    public void handleGameHandGetFailed()
    {
    }

    @Override
    public void handleGameStateUpdated(GameStateJson state)
    {
        // check the return value
        checkGameState(state);
    }

    @Override
    public void handleGameStateUpdateFailed()
    {
    }

    /**
     * Only a QUIT action is acted on, and the post-action chooses what follows. In every QUIT case
     * the profile is then requested again; its success callback runs checkPlayerProfile, which
     * re-enables the controls.
     */
    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType postAction)
    {
        // check the return value
        if (action == GameActionRequest.GameActionType.QUIT)
        {
            switch (postAction)
            {
                case PLAY_GAME:
                {
                    Intent settingsIntent = new Intent(getActivity(), PlayMatchActivity.class);
                    startActivity(settingsIntent);
                }
                ;
                break;

                case MANAGE_TEAM:
                {
                    int requestCode = GameRequestCode.REQUEST_PLAY_NOW.getValue();
                    Intent settingsIntent = new Intent(getActivity(), ManageTeamActivity.class);
                    getActivity().startActivityForResult(settingsIntent, requestCode);
                }
                ;
                break;

                case NOTIFY_WIN_LOSS_DRAW:
                {
                    // The result message waits for the next onResume, when
                    // checkPendingEndOfMatchEmma reads the stored result.
                    mPendingCheckEndOfMatch = true;
                }
                ;
                break;
            }

            // profile
            GameCardsController.getInstance().doRequestProfile();
        }
    }

    /**
     * Reads the "last_card_game_result" preference and accepts "win", "lost" or "drew" in any
     * letter case. Any other value, including the empty default, shows nothing, but the pending
     * flag is still cleared.
     */
    private void checkPendingEndOfMatchEmma()
    {
        if (mEmmaHelpHi != null && mPendingCheckEndOfMatch == true)
        {
            mPendingCheckEndOfMatch = false;

            // show EMMA for the win, loss, or draw at the end of the match
            String winlossdraw = GameUtils.getStringPref("last_card_game_result", "");
            if (winlossdraw.equalsIgnoreCase("win") == true)
            {
                // show that they've won
                showEndOfMatchEmma(PlayMatchPlayCardFragment.WinState.WIN);
            }
            else if (winlossdraw.equalsIgnoreCase("lost") == true)
            {
                // not good
                showEndOfMatchEmma(PlayMatchPlayCardFragment.WinState.LOSE);
            }
            else if (winlossdraw.equalsIgnoreCase("drew") == true)
            {
                // a draw
                showEndOfMatchEmma(PlayMatchPlayCardFragment.WinState.DRAW);
            }
        }
    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action)
    {
    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] challenges)
    {
    }

    @Override
    public void handleGameRecentChallengesFailed()
    {
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson scoreboard)
    {
    }

    @Override
    public void handleGameScoreboardFailed()
    {
    }

    @Override
    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars)
    {
    }

    @Override
    public void handleGameAvatarsUpdateFailed()
    {
    }

    @Override
    public void handleGameProfilePostSuccess(GameProfileJson profile)
    {
        // check the return values
        checkPlayerProfile(profile);
    }

    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile)
    {
        // check the return values
        checkPlayerProfile(profile);
    }

    @Override
    public void handleGameProfilePostFailed()
    {
    }

    @Override
    public void handleGameProfileGetFailed()
    {
    }

    @Override
    public void handleGameCompetitionPostSuccess(GameProfileJson profile)
    {
    }

    @Override
    public void handleGameCompetitionPostFailed()
    {
    }

    /**
     * Returns true for code 911 whatever the result code, and false for any other code, including
     * 999. On RESULT_OK a "challenge" extra starts a replay; without one, a match starts with the
     * "opponent" extra, which may be null.
     */
    public boolean doHandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;

        if (requestCode == GameRequestCode.REQUEST_PLAY_NOW.getValue())
        {
            // play now
            if (resultCode == Activity.RESULT_OK)
            {
                GameUserJson opponent = (GameUserJson) data.getSerializableExtra("opponent");

                GameRecentChallengesJson challenge = (GameRecentChallengesJson) data.getSerializableExtra("challenge");
                if (challenge != null)
                {
                    showGameReplayNow(challenge);
                }
                else
                {
                    playGameNow(opponent);
                }
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Stores only the latest result, so a second call before the data loads replaces the first.
     */
    public void doActivityResultDelayed(int requestCode, int resultCode, Intent data)
    {
        // handled once all data is loaded
        mPendingDelayedActivityRequest = true;
        mDelayedActivityResultRequestCode = requestCode;
        mDelayedActivityResultResultCode = resultCode;
        mDelayedActivityResultIntent = data;
    }

    /**
     * The team check comes first. For example, with min_hand_size 6, a hand of 3 cards gives the
     * "not enough team" toast. A null hand or 0 cards gives the "no team" toast. Only a full hand
     * starts PlayMatchActivity, with "replay" set to false.
     */
    private void playGameNow(GameUserJson opponent)
    {
        // check the hand size
        // have they picked a team yet?
        GameHandJson hand = GameCardsController.getInstance().getMyHand();
        if (hand == null || hand.cards == null || hand.cards.length < hand.min_hand_size)
        {
            if ((hand != null) && (hand.cards != null) && (hand.cards.length > 0))
            {
                // not enough cards
                Toast.makeText(getActivity(),
                               getActivity().getResources().getString(R.string.error_not_enough_team),
                               Toast.LENGTH_LONG).show();
            }
            else
            {
                // error - no team
                Toast.makeText(getActivity(),
                               getActivity().getResources().getString(R.string.error_no_team),
                               Toast.LENGTH_LONG).show();
            }
            return;
        }

        // not a replay
        Intent intent = new Intent(getActivity(), PlayMatchActivity.class);
        if (opponent != null)
        {
            intent.putExtra("opponent", opponent);
        }
        intent.putExtra("replay", false);
        startActivity(intent);
    }

    /**
     * With a null challenge the activity is started with neither the "challenge" nor the "replay"
     * extra.
     */
    private void showGameReplayNow(GameRecentChallengesJson challenge)
    {
        // pass 'true' if this is being launched from a Challenge
        Intent intent = new Intent(getActivity(), PlayMatchActivity.class);
        if (challenge != null)
        {
            intent.putExtra("challenge", challenge);
            intent.putExtra("replay", true);
        }
        startActivity(intent);
    }

    /**
     * Uses code 911, so an opponent or challenge returned from the scoreboard can start a match
     * through doHandleActivityResult.
     */
    private void showLeaderboard()
    {
        int requestCode = GameRequestCode.REQUEST_PLAY_NOW.getValue();
        Intent settingsIntent = new Intent(getActivity(), ScoreboardActivity.class);
        getActivity().startActivityForResult(settingsIntent, requestCode);
    }

    /**
     * Uses code 999, which doHandleActivityResult does not act on.
     */
    private void showPlayerProfile()
    {
        int requestCode = GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
        Intent settingsIntent = new Intent(getActivity(), PlayerProfileActivity.class);
        getActivity().startActivityForResult(settingsIntent, requestCode);
    }

    /**
     * The toast is posted with runOnUiThread because toasts must be shown from the UI thread.
     * isQuiet suppresses it, and nothing happens while the fragment is detached.
     */
    public void onTBFacebookComplete(final boolean isQuiet)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isQuiet)
                        Toast.makeText(AppContextProvider.getContext(), R.string.toast_signed_in_to_facebook, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onTBFacebookLogoutSuccess()
    {
    }

    public void onTBTwitterComplete(final boolean isQuiet)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isQuiet)
                        Toast.makeText(getActivity(), R.string.toast_signed_in_to_twitter, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Does nothing unless the OAuth consumer exists. If any of the four data sets is missing, all
     * base properties are reloaded; otherwise only game state and profile are refreshed. Both
     * paths disable the controls first and leave re-enabling to the controller callbacks.
     */
    private void hardServerDataRefreshIfNeeded()
    {
        if (OAuthController.getInstance().Consumer() != null)
        {
            if (GameCardsController.getInstance().getGameState() == null ||
                    GameCardsController.getInstance().getGameCards() == null ||
                    GameCardsController.getInstance().getMyHand() == null ||
                    GameCardsController.getInstance().getMyProfile() == null)
            {
                // data is missing
                setGameControlsEnabled(false);

                // reload all server data
                GameCardsController.getInstance().reloadBaseGameProperties();
            }
            else
            {
                // data is present
                setGameControlsEnabled(false);

                // refresh game state and profile
                GameCardsController.getInstance().doRequestGameState();
                GameCardsController.getInstance().doRequestProfile();
            }
        }
    }

    public void onTBTwitterLogoutSuccess()
    {
    }

    /**
     * Runs the same refresh as view creation, which skipped it if there was no consumer at that
     * point.
     */
    public void accessTokenRetrieved()
    {
        hardServerDataRefreshIfNeeded();
    }

    /**
     * Makes no server request; it replays the cached controller data through the check methods. If
     * all four sets are cached, the first check already enables the controls, and the later ones
     * enable again. checkForPendingActivityRequest clears its flag, so a stored result is replayed
     * only once.
     */
    private void softServerDataRefresh()
    {
        // disable controls until we're loaded
        setGameControlsEnabled(false);

        // call each update to get the current status
        checkGameState(GameCardsController.getInstance().getGameState());
        checkGameCards(GameCardsController.getInstance().getGameCards());
        checkGameHand(GameCardsController.getInstance().getMyHand());
        checkPlayerProfile(GameCardsController.getInstance().getMyProfile());
    }

    /**
     * The flag is cleared before the stored result is handled because each check method calls this
     * method, and otherwise the same activity could be launched more than once.
     */
    private void checkForPendingActivityRequest()
    {
        // activity result data stored by doActivityResultDelayed is handled here
        if (mPendingDelayedActivityRequest == true)
        {
            mPendingDelayedActivityRequest = false;
            doHandleActivityResult(mDelayedActivityResultRequestCode, mDelayedActivityResultResultCode, mDelayedActivityResultIntent);
        }
    }

    /**
     * Steps run in order: a profile prompt with the avatar throbber until a named profile exists,
     * then a team prompt with the pick-team throbber until a full hand exists, then the overlay is
     * hidden. Nothing happens until all four data sets are cached. The overlay slides in from the
     * right on tablets and from the left on phones.
     */
    private void showNextEmmaHelp()
    {
        // first help layer
        if (mEmmaHelp == null)
        {
            return;
        }

        // only show if ready to
        if (GameCardsController.getInstance().getGameState() == null ||
            GameCardsController.getInstance().getMyHand() == null ||
            GameCardsController.getInstance().getGameCards() == null ||
            GameCardsController.getInstance().getMyProfile() == null)
        {
            return;
        }

        // stop throbbers
        mThrobberProfile.setVisibility(View.GONE);
        mThrobberPickTeam.setVisibility(View.GONE);

        if (mHelpCreateProfileSeen == false)
        {
            mEmmaHelp.show(true, (Utils.isTablet()) ? EmmaHelp.AnimateDir.FROM_RIGHT : EmmaHelp.AnimateDir.FROM_LEFT);
            mEmmaHelp.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpYourTeam1, EmmaHelp.TipPresenter.EMMA);

            // throbbers
            mThrobberProfile.setVisibility(View.VISIBLE);
            mThrobberProfile.startThrobberAnim();
        }
        else if (mHelpCreateTeamSeen == false)
        {
            mEmmaHelp.show(true, (Utils.isTablet()) ? EmmaHelp.AnimateDir.FROM_RIGHT : EmmaHelp.AnimateDir.FROM_LEFT);
            mEmmaHelp.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpYourTeam2, EmmaHelp.TipPresenter.MARVIN);

            // throbbers
            mThrobberPickTeam.setVisibility(View.VISIBLE);
            mThrobberPickTeam.startThrobberAnim();
        }
        else
        {
            // both are seen - its over
            mEmmaHelp.hide();
        }
    }

    /**
     * Each result shows its configured message on the second overlay and plays its sound. Any
     * other state hides that overlay.
     */
    private void showEndOfMatchEmma(PlayMatchPlayCardFragment.WinState state)
    {
        if (mEmmaHelpHi == null)
        {
            return;
        }
        switch (state)
        {
            case WIN:
            {
                // EMMA
                mEmmaHelpHi.show(true, (Utils.isTablet()) ? EmmaHelp.AnimateDir.FROM_RIGHT : EmmaHelp.AnimateDir.FROM_LEFT);
                mEmmaHelpHi.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpGameOver1, EmmaHelp.TipPresenter.EMMA);

                GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_WON);
            }
            ;
            break;

            case LOSE:
            {
                // EMMA
                mEmmaHelpHi.show(true, (Utils.isTablet()) ? EmmaHelp.AnimateDir.FROM_RIGHT : EmmaHelp.AnimateDir.FROM_LEFT);
                mEmmaHelpHi.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpGameOver2, EmmaHelp.TipPresenter.EMMA);

                GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_LOST);
            }
            ;
            break;

            case DRAW:
            {
                // EMMA
                mEmmaHelpHi.show(true, (Utils.isTablet()) ? EmmaHelp.AnimateDir.FROM_RIGHT : EmmaHelp.AnimateDir.FROM_LEFT);
                mEmmaHelpHi.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpGameOver3, EmmaHelp.TipPresenter.EMMA);

                GameCardDJ.getDJ().playSoundFX(GameCardDJ.SFX.END_GAME_DRAW);
            }
            ;
            break;

            default:
                mEmmaHelpHi.hide();
                break;
        }
    }

    /**
     * The gating cascades. The avatar follows the requested value. Team management also needs the
     * game enabled and the profile flag set. Play, challenges and scoreboard also need the team
     * flag. Example: called with true, profile seen but team not seen, the avatar and Manage Team
     * are enabled at full opacity and the other three are dimmed to 0.3.
     */
    private void setGameControlsEnabled(boolean enabled)
    {
        // disable/enable layouts
        if (mButtonPlayNow != null)
        {
            // The loading overlay follows the requested value only, not the gating rules below.
            if (enabled == true)
            {
                mLayoutLoading.setVisibility(View.GONE);
            }
            else
            {
                mLayoutLoading.setVisibility(View.VISIBLE);
            }

            float opacity = 1.0f;
            if (!enabled)
            {
                opacity = 0.3f;
            }

            mPlayerImage.setEnabled(enabled);
            mPlayerImage.setAlpha(opacity);

            // if the game is currently not enabled, they can't play
            if ((GameCardsController.getInstance().getGameState() != null) &&
                (GameCardsController.getInstance().getGameState().gameEnabled == false))
            {
                // don't enabled anything now
                enabled = false;
                opacity = 0.3f;
            }

            // if they haven't created a profile, they can't create a team (which leads to playing the game)
            if (!mHelpCreateProfileSeen)
            {
                // don't enabled anything now
                enabled = false;
                opacity = 0.3f;
            }

            mButtonManageTeam.setEnabled(enabled);
            mButtonManageTeam.setAlpha(opacity);

            // if they haven't created a team, they can't play the game
            if (!mHelpCreateTeamSeen)
            {
                // don't enabled anything now
                enabled = false;
                opacity = 0.3f;
            }

            mButtonPlayNow.setEnabled(enabled);
            mButtonPlayNow.setAlpha(opacity);

            mButtonRecentChallenges.setEnabled(enabled);
            mButtonRecentChallenges.setAlpha(opacity);

            mButtonScoreboard.setEnabled(enabled);
            mButtonScoreboard.setAlpha(opacity);

            // emma help
            showNextEmmaHelp();
        }
    }

    private void checkPlayerProfile(GameProfileJson profile)
    {
        // update avatar
        if (profile != null)
        {
            // update avatar image
            if (mPlayerImage != null)
            {
                // The application context is used for Picasso loading, not this fragment's
                // activity.
                Context c = AppContextProvider.getContext();

                // A non-empty URL gets size parameters and then a sized avatar URL, both at
                // avatar_size on each side. Picasso then crops the image to a circle. Otherwise
                // the bundled generic avatar is loaded through the same circle transform.
                if (profile.avatar_url != null && profile.avatar_url.length() > 0)
                {
                    int avatarSize = (int) getResources().getDimension(R.dimen.avatar_size);

                    String resizedImageUrl = ParamStringUtils.createParamUrl(profile.avatar_url, avatarSize, avatarSize);

                    // create different size url
                    resizedImageUrl = GameUtils.getSizedAvatarUrl(resizedImageUrl, true, avatarSize, avatarSize);

                    Picasso.with(c)
                            .load(resizedImageUrl)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                }
                else
                {
                    // default
                    Picasso.with(c)
                            .load(R.drawable.player_generic_avatar)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                }
            }

            // set player name
            if (profile.name != null && profile.name.length() > 0)
            {
                mPlayerName.setText(profile.name);
            }
            else
            {
                mPlayerName.setText(getActivity().getResources().getString(R.string.default_my_name));
            }

            // The score is shown as a formatted ordinal number.
            mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(profile.score));

            // indicate help is now seen
            if (profile.name != null && profile.name.length() > 0)
            {
                GameUtils.saveBooleanPref("help_shown_create_profile", true);
                mHelpCreateProfileSeen = true;
            }
        }

        // enable controls once all data is loaded
        if (GameCardsController.getInstance().getGameState() != null &&
            GameCardsController.getInstance().getMyHand() != null &&
            GameCardsController.getInstance().getGameCards() != null &&
            GameCardsController.getInstance().getMyProfile() != null)
        {
            // enable
            setGameControlsEnabled(true);
            checkForPendingActivityRequest();
        }
    }

    /**
     * Ignores its argument for the completeness test and checks the controller's cached values
     * instead. The argument only drives the live overlay and the hand visibility.
     */
    private void checkGameState(GameStateJson gameState)
    {
        if (GameCardsController.getInstance().getGameState() != null &&
            GameCardsController.getInstance().getMyHand() != null &&
            GameCardsController.getInstance().getGameCards() != null &&
            GameCardsController.getInstance().getMyProfile() != null)
        {
            // enable
            setGameControlsEnabled(true);
            checkForPendingActivityRequest();
        }

        // accept null
        if (gameState != null)
        {
            if (gameState.gameEnabled == true)
            {
                mLayoutShowLive.setVisibility(View.GONE);
            }
            else
            {
                // show the live layout
                mLayoutShowLive.setVisibility(View.VISIBLE);
            }

            checkShouldShowHandGraphic();
        }
    }

    /**
     * The cards themselves are not used; only the four-way completeness check runs.
     */
    private void checkGameCards(GameCardJson[] cards)
    {
        if (GameCardsController.getInstance().getGameState() != null &&
            GameCardsController.getInstance().getMyHand() != null &&
            GameCardsController.getInstance().getGameCards() != null &&
            GameCardsController.getInstance().getMyProfile() != null)
        {
            // enable
            setGameControlsEnabled(true);
            checkForPendingActivityRequest();
        }
    }

    /**
     * Enabling runs before the team flag is updated below, so the gating in this call uses the
     * flag's earlier value. Cards are then copied into the six card items.
     */
    private void checkGameHand(GameHandJson hand)
    {
        if (GameCardsController.getInstance().getGameState() != null &&
            GameCardsController.getInstance().getMyHand() != null &&
            GameCardsController.getInstance().getGameCards() != null &&
            GameCardsController.getInstance().getMyProfile() != null)
        {
            // enable
            setGameControlsEnabled(true);
            checkForPendingActivityRequest();
        }

        // accept null
        if (hand != null && hand.cards != null)
        {
            // check the hand size to see if they've got a live team
            if (hand.cards != null &&
                hand.cards.length >= hand.min_hand_size)
            {
                mHelpCreateTeamSeen = true;
                GameUtils.saveBooleanPref("help_shown_manage_team", true);
            }

            // write the list of cards to the array of cards
            int i = 0;
            for (GameHandJson.GameCardWithStatsJson cws : hand.cards)
            {
                if (cws != null && cws.card != null)
                {
                    // mark the card as playable
                    cws.card.playable = true;

                    mArrayCardItems.get(i).setCard(cws.card);
                    mArrayCardItems.get(i).setCardShadowed(false);
                    mArrayCardItems.get(i).updateUI();
                    i++;
                }
                // Example: a hand of 8 cards fills items 0 to 5, then i reaches 6 and the loop
                // stops.
                if (i >= mArrayCardItems.size())
                {
                    // no more card layouts left to use
                    break;
                }
            }
        }
    }

    /**
     * Adds each view's top offset while climbing the parents until the parent is the root view.
     * Example: a view at top 20 inside a layout at top 100, whose parent is the root, gives 120.
     * The view must be attached so that this climb reaches the root.
     */
    private int getRelativeTop(View myView)
    {
        if (myView.getParent() == myView.getRootView())
        {
            return myView.getTop();
        }
        else
        {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }
}
