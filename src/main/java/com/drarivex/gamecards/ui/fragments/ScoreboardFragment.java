/*
 * Shows a leaderboard screen with three filter tabs (everyone, friends, top 100), a row for the
 * current player, social sign-in buttons and a share action. onCreate registers this fragment with
 * the GameCardsController and OAuthController singletons and asks for the scoreboard and the
 * profile. The answers come back through listener callbacks, which store them in mScoreboard and
 * mUser and redraw. setTabSelected is the central step: it records the tab, restyles the tab
 * buttons, swaps the login panel for the list and pushes the matching pool into the adapter.
 * Sign-in and sign-out callbacks request the scoreboard again, so the next success callback
 * refreshes the whole screen.
 */
package com.drarivex.gamecards.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.adapters.ScoreboardAdapter;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.utils.CircleTransform;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Acts as listener for the game controller, the OAuth controller and the adapter's challenge-back
 * rows. Most controller callbacks have empty bodies; only scoreboard success, profile get success,
 * the four sign-in and sign-out successes and challenge-back do any work.
 */
public class ScoreboardFragment extends Fragment implements GameCardsController.GameCardsControllerListener, OAuthController.OAuthControllerListener, ChallengeBackListener {
    /**
     * Tab checks in this class test EVERYONE, then FRIENDS, and send every other value, null
     * included, down the TOP100 branch.
     */
    public enum Tab {EVERYONE, FRIENDS, TOP100}

    ;
    private ListView mListScoreboard = null;
    private ScoreboardAdapter mScoreboardAdapter = null;

    private TextView mPlayerName;
    private ImageView mPlayerImage;
    private TextView mPlayerScore;
    private FrameLayout mButtonAllScores;
    private FrameLayout mButtonFriendScores;
    private FrameLayout mButtonTop100Scores;
    private ImageView mImageAllScores;
    private ImageView mImageFriendScores;
    private ImageView mImageTop100Scores;
    private RelativeLayout mLayoutLoginOptions;
    private RelativeLayout mImageLoginFacebook;
    private RelativeLayout mImageLoginTwitter;
    private RelativeLayout mLayoutButtonShare = null;
    private TextView mTextAllScores;
    private TextView mTextFriendScores;
    private TextView mTextTop100Scores;

    /**
     * Null until onCreateView calls setTabSelected(Tab.EVERYONE). Both showLoginOptionsIfNeeded
     * and updateListAdapter read it to pick the panel and the pool.
     */
    private Tab mSelectedTab;
    /**
     * Last successful scoreboard, replaced whole on each success. It stays null until the first
     * success, and while null the adapter is never filled.
     */
    private GameScoreboardJson mScoreboard;

    /**
     * Phones show the white player background; tablets hide it and show the black one instead.
     */
    private FrameLayout mPlayerInfoBGWhite;
    private FrameLayout mPlayerInfoBGBlack;

    /**
     * Profile from the last successful get. It supplies avatar and name to updateUserUI, and score
     * and rank to shareScore; while null, sharing does nothing.
     */
    private GameProfileJson mUser;

    @SuppressWarnings("unused")
    private RelativeLayout mLayoutPlayerInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must be set for onCreateOptionsMenu to be called and the share item to appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");

        // Listeners are added before the two requests go out, so their replies reach this
        // fragment. Those replies can arrive before any view exists, which is why the UI methods
        // check their views for null.
        OAuthController.getInstance().addOAuthListener(this);
        GameCardsController.getInstance().addCardListener(this);
        GameCardsController.getInstance().doRequstScoreboard();
        GameCardsController.getInstance().doRequestProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        EchoAnalytics.getInstance().logScoreboardViewed();
        // The host activity must be an ActionBarActivity, or this cast throws ClassCastException
        // on every resume.
        OAuthController.getInstance().setActiveActivity((ActionBarActivity) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate, so the singletons stop calling back into a
        // destroyed fragment.
        OAuthController.getInstance().removeOAuthListener(this);
        GameCardsController.getInstance().removeCardListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        mListScoreboard = (ListView) view.findViewById(R.id.list_scoreboard);

        // The adapter gets this fragment as listener, so a challenge-back tap on a row arrives at
        // userChallengeBackOpponent.
        mScoreboardAdapter = new ScoreboardAdapter(getActivity());
        mScoreboardAdapter.setListener(this);
        // The tab views are still unbound at this point, so the styling and the login-panel step
        // do nothing here. Only mSelectedTab is set, and the adapter is filled if a scoreboard is
        // already stored, for example when the view is recreated. Tab styling shows up on a later
        // setTabSelected, such as the one in handleGameScoreboardSuccess.
        setTabSelected(Tab.EVERYONE);
        mListScoreboard.setAdapter(mScoreboardAdapter);

        mListScoreboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });

        mPlayerImage = (ImageView) view.findViewById(R.id.avatar);
        mPlayerName = (TextView) view.findViewById(R.id.text_player_name);
        mPlayerScore = (TextView) view.findViewById(R.id.text_playerscore);

        mLayoutLoginOptions = (RelativeLayout) view.findViewById(R.id.layout_options);
        mImageLoginFacebook = (RelativeLayout) view.findViewById(R.id.button_login_facebook);
        mImageLoginFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A successful sign-in comes back through onTBFacebookComplete, which requests
                // fresh scores.
                OAuthController.getInstance().doSignIntoFacebook();
            }
        });

        mImageLoginTwitter = (RelativeLayout) view.findViewById(R.id.button_login_twitter);
        mImageLoginTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OAuthController.getInstance().doSignIntoTwitter(false);
            }
        });

        mButtonAllScores = (FrameLayout) view.findViewById(R.id.tab_all_scores);
        mButtonAllScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab logs an analytics event with a fixed label, then switches through
                // setTabSelected.
                EchoAnalytics.getInstance().logScoreboardFilterButton("everyone");
                setTabSelected(Tab.EVERYONE);
            }
        });

        mButtonFriendScores = (FrameLayout) view.findViewById(R.id.tab_friends_scores);
        mButtonFriendScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EchoAnalytics.getInstance().logScoreboardFilterButton("friends");
                setTabSelected(Tab.FRIENDS);
            }
        });

        mButtonTop100Scores = (FrameLayout) view.findViewById(R.id.tab_top100_scores);
        mButtonTop100Scores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EchoAnalytics.getInstance().logScoreboardFilterButton("top100");
                setTabSelected(Tab.TOP100);
            }
        });

        mImageAllScores = (ImageView) view.findViewById(R.id.image_all_scores);
        mImageFriendScores = (ImageView) view.findViewById(R.id.image_friends_scores);
        mImageTop100Scores = (ImageView) view.findViewById(R.id.image_top100_scores);

        mTextAllScores = (TextView) view.findViewById(R.id.text_tab_all_scores);
        mTextFriendScores = (TextView) view.findViewById(R.id.text_tab_friends_scores);
        mTextTop100Scores = (TextView) view.findViewById(R.id.text_tab_top100_scores);

        mPlayerInfoBGWhite = (FrameLayout) view.findViewById(R.id.layout_bg_white);
        mPlayerInfoBGBlack = (FrameLayout) view.findViewById(R.id.layout_bg_black);
        // The black background starts hidden. Tablets reverse that and also bind a share button,
        // so mLayoutButtonShare stays null on phones, where sharing goes only through the options
        // menu.
        mPlayerInfoBGBlack.setVisibility(View.GONE);
        if (Utils.isTablet()) {
            mLayoutButtonShare = (RelativeLayout) view.findViewById(R.id.layout_button_share);
            mLayoutButtonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareScore();
                }
            });

            mPlayerInfoBGWhite.setVisibility(View.GONE);
            mPlayerInfoBGBlack.setVisibility(View.VISIBLE);
        }

        // With mSelectedTab now EVERYONE, this hides the login panel and shows the list.
        showLoginOptionsIfNeeded();

        // Draws the player row from whatever is already stored. If either the scoreboard or the
        // profile is missing, it uses the saved fallback values.
        updateUserUI();

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * Protected, so a subclass can inflate a different layout, but that layout must still hold
     * every view id looked up in onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.fragment_scoreboard;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_scoreboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share runs, then the item is still passed to super and its return value is used.
        if (id == R.id.menu_share) {
            shareScore();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until a profile has arrived. A rank that is not null and greater than zero
     * picks the ranked template, filled with the score and the rank text. For rank 3 that text is
     * "3" followed by whatever findOrdinalSuffixOf(3) returns. A null, zero or negative rank picks
     * the no-rank template with only the score. Both templates come from the game config, and
     * their placeholders must match this argument order.
     */
    private void shareScore() {
        if (mUser != null) {
            String share_text;
            if (mUser.rank != null && mUser.rank > 0) {
                share_text = String.format(GameCardsConfig.getInstance().getGameConfigJson().gamecardLeaderboardShareText,
                        mUser.score, String.valueOf(mUser.rank + GameUtils.findOrdinalSuffixOf(mUser.rank)));
            } else {
                share_text = String.format(GameCardsConfig.getInstance().getGameConfigJson().gamecardLeaderboardShareTextNoRank,
                        mUser.score);
            }
            ShareHelper.share("", share_text, getActivity());
        }
    }

    // GameCardsController.GameCardsControllerListener

    @Override
    public void handleGameCardsUpdated(GameCardJson[] gamecards) {
    }

    @Override
    public void handleGameCardsUpdateFailed() {
    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand) {
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand) {
    }

    @Override
    public void handleGameHandPostFailed() {
    }

    @Override
    public void handleGameHandGetFailed() {
    }

    @Override
    public void handleGameStateUpdated(GameStateJson state) {
    }

    @Override
    public void handleGameStateUpdateFailed() {
    }

    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action) {
    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action) {
    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result) {
    }

    @Override
    public void handleGameRecentChallengesFailed() {
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result) {
        // The new result replaces the old one entirely. Reapplying the current tab pushes the
        // matching pool into the adapter. The player row is redrawn here as well.
        mScoreboard = result;
        setTabSelected(mSelectedTab);
        showLoginOptionsIfNeeded();
        updateUserUI();
    }

    /**
     * A failed scoreboard request leaves mScoreboard, the list and the player row as they were,
     * and nothing here retries.
     */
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

    /**
     * Only a successful profile get updates the row; profile post results are ignored.
     */
    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile) {
        setUserInfo(profile);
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

    private void setUserInfo(GameProfileJson user) {
        mUser = user;
        updateUserUI();
    }

    /**
     * Does nothing until onCreateView binds the three player views. The full path needs both a
     * scoreboard and a profile. The score then comes from mScoreboard.user.score, while avatar and
     * name come from mUser, so the two sources can differ, and shareScore uses mUser.score.
     */
    private void updateUserUI() {
        if (mPlayerImage != null && mPlayerName != null && mPlayerScore != null) {
            Context ctx = AppContextProvider.getContext();
            if (mScoreboard != null && mUser != null) {
                // Do score
                mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(mScoreboard.user.score));

                // Do avatar
                if (mUser.avatar_url != null && mUser.avatar_url.length() > 0) {
                    // The dimension is converted to pixels and truncated to int. The same value is
                    // used for width and height in both URL helpers, first createParamUrl and then
                    // getSizedAvatarUrl.
                    int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
                    String resized_url = ParamStringUtils.createParamUrl(mUser.avatar_url, avatar_size, avatar_size);
                    resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);
                    // Picasso shows the black circle while loading, crops the image to a circle
                    // and scales it to the view's measured size.
                    Picasso.with(ctx)
                            .load(resized_url)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                } else {
                    // A null or empty avatar_url loads the bundled generic avatar through the same
                    // placeholder and circle pipeline, so both cases look alike.
                    Picasso.with(ctx)
                            .load(R.drawable.player_generic_avatar)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                }

                // Do name
                if (mUser.name != null && mUser.name.length() > 0) {
                    mPlayerName.setText(mUser.name);
                } else {
                    // A null or empty profile name falls back to the localized default name.
                    String name = getActivity().getResources().getString(R.string.default_my_name);
                    mPlayerName.setText(name);
                }
            } else {
                // Default avatar and name.
                String savedAvatarUrl = GameUtils.getDrarivexUserAvatarUrl();
                if (savedAvatarUrl != null && !savedAvatarUrl.isEmpty()) {
                    int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
                    String resized_url = GameUtils.getSizedAvatarUrl(savedAvatarUrl, true, avatar_size, avatar_size);
                    Picasso.with(ctx)
                            .load(resized_url)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                }

                String defaultName = getActivity().getResources().getString(R.string.default_my_name);
                // The localized default name is passed along to getDrarivexUserName.
                mPlayerName.setText(GameUtils.getDrarivexUserName(defaultName));

                // Default score.
                GameUtils.getAnimatedScoreIfNew(mPlayerScore);
            }
        }
    }

    /**
     * Only mImageAllScores is null-checked; the other tab views are bound in the same onCreateView
     * pass. Deselected tabs get full opacity and white text.
     */
    private void deSelectTab(Tab tab) {
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {
                mImageAllScores.setSelected(false);
                mTextAllScores.setAlpha(1.0f);
                mTextAllScores.setTextColor(Color.WHITE);
            } else if (tab == Tab.FRIENDS) {
                mImageFriendScores.setSelected(false);
                mTextFriendScores.setAlpha(1.0f);
                mTextFriendScores.setTextColor(Color.WHITE);
            } else {
                mImageTop100Scores.setSelected(false);
                mTextTop100Scores.setAlpha(1.0f);
                mTextTop100Scores.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * The selected tab gets 0.8 opacity and black text, the opposite of deSelectTab.
     */
    private void selectTab(Tab tab) {
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {
                mImageAllScores.setSelected(true);
                mTextAllScores.setAlpha(0.8f);
                mTextAllScores.setTextColor(Color.BLACK);
            } else if (tab == Tab.FRIENDS) {
                mImageFriendScores.setSelected(true);
                mTextFriendScores.setAlpha(0.8f);
                mTextFriendScores.setTextColor(Color.BLACK);
            } else {
                mImageTop100Scores.setSelected(true);
                mTextTop100Scores.setAlpha(0.8f);
                mTextTop100Scores.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * The tab is recorded first because showLoginOptionsIfNeeded and updateListAdapter both read
     * mSelectedTab. Each branch selects one tab and deselects the other two, so exactly one looks
     * selected once the views are bound.
     */
    private void setTabSelected(Tab tab) {
        mSelectedTab = tab;
        if (tab == Tab.EVERYONE) {
            selectTab(Tab.EVERYONE);
            deSelectTab(Tab.FRIENDS);
            deSelectTab(Tab.TOP100);
        } else if (tab == Tab.FRIENDS) {
            selectTab(Tab.FRIENDS);
            deSelectTab(Tab.EVERYONE);
            deSelectTab(Tab.TOP100);
        } else {
            selectTab(Tab.TOP100);
            deSelectTab(Tab.EVERYONE);
            deSelectTab(Tab.FRIENDS);
        }
        showLoginOptionsIfNeeded();
        updateListAdapter();
    }

    /**
     * If there is no game state yet, game_enabled stays false, and the flag goes to the adapter
     * with every pool.
     */
    private void updateListAdapter() {
        boolean game_enabled = false;
        if (GameCardsController.getInstance().getGameState() != null) {
            game_enabled = GameCardsController.getInstance().getGameState().gameEnabled;
        }

        if (mSelectedTab == Tab.EVERYONE) {
            // With no scoreboard or no adapter, nothing is pushed and the adapter keeps the rows
            // it had.
            if (mScoreboard != null && mScoreboardAdapter != null) {
                mScoreboardAdapter.updatePool(mScoreboard.everyone, game_enabled);
            }
        } else if (mSelectedTab == Tab.FRIENDS) {
            if (mScoreboard != null && mScoreboardAdapter != null) {
                mScoreboardAdapter.updatePool(mScoreboard.friends, game_enabled);
            }
        } else {
            if (mScoreboard != null && mScoreboardAdapter != null) {
                mScoreboardAdapter.updatePool(mScoreboard.top100, game_enabled);
            }
        }
    }

    /**
     * The login panel replaces the list only on the friends tab, and only when neither Facebook
     * nor Twitter is connected. Being connected to either one shows the list. After a sign-in, the
     * panel stays until the requested scoreboard arrives and handleGameScoreboardSuccess calls
     * this method again.
     */
    private void showLoginOptionsIfNeeded() {
        if (mLayoutLoginOptions != null) {
            if (mSelectedTab == Tab.FRIENDS) {
                if (!OAuthController.getInstance().isFBConnected() && !OAuthController.getInstance().isTwitterConnected()) {
                    mLayoutLoginOptions.setVisibility(View.VISIBLE);
                    mListScoreboard.setVisibility(View.GONE);
                } else {
                    mLayoutLoginOptions.setVisibility(View.GONE);
                    mListScoreboard.setVisibility(View.VISIBLE);
                }
            } else {
                mLayoutLoginOptions.setVisibility(View.GONE);
                mListScoreboard.setVisibility(View.VISIBLE);
            }
        }
    }

    // OAuthController.OAuthControllerListener

    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        // Update scoresheet if user signing into a new account.
        GameCardsController.getInstance().doRequstScoreboard();
        // Sign-in and sign-out for both networks run this same pair of calls. The scoreboard reply
        // then reaches handleGameScoreboardSuccess, which reapplies the tab, the login panel and
        // the player row.
        GameCardsController.getInstance().reloadBaseGameProperties();
    }

    @Override
    public void onTBFacebookFail() {
    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Update scoresheet if user signing out into a new account.
        GameCardsController.getInstance().doRequstScoreboard();
        GameCardsController.getInstance().reloadBaseGameProperties();
    }

    @Override
    public void onTBFacebookLogoutFail() {
    }

    @Override
    public void onTBFacebookCancelled() {
    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        // Update scoresheet if user signing into a new account.
        GameCardsController.getInstance().doRequstScoreboard();
        GameCardsController.getInstance().reloadBaseGameProperties();
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Update scoresheet if user signing out into a new account.
        GameCardsController.getInstance().doRequstScoreboard();
        GameCardsController.getInstance().reloadBaseGameProperties();
    }

    @Override
    public void onTBTwitterLogoutFail() {
    }

    @Override
    public void onTBTwitterCancelled() {
    }

    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
    }

    @Override
    public void accessTokenRetrievalFailed(int failStep) {
    }

    @Override
    public void userChallengeBackOpponent(GameUserJson opponent) {
        // Called from the adapter through the listener set in onCreateView. A null opponent throws
        // NullPointerException here. The host must be a ScoreboardActivity, which closes with the
        // key "challenge_back" and the opponent as its result.
        EchoAnalytics.getInstance().logScoreboardChallengeBack(opponent.id);
        ((ScoreboardActivity) getActivity()).closeActivityWithResult("challenge_back", opponent);
    }

    @Override
    public void userViewOpponentReplay(GameRecentChallengesJson challenge) {
    }
}
