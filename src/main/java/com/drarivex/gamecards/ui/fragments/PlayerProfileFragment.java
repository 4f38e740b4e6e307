/*
 * Runs the player profile screen, where the player picks an avatar from a grid, types a name, sees
 * their score, links or unlinks Facebook and Twitter, and saves the profile or opens the
 * leaderboard. The fragment listens to two singleton controllers. It asks them for avatars, the
 * profile and OAuth actions, and their callbacks feed results back into the views. A three-step
 * guide (pick avatar, pick name, ready) is driven by three boolean flags. The flags are read from
 * preferences in onCreate, advanced by user actions, login and profile callbacks, and written back
 * on save. The guide can only act after the first global layout pass.
 */
package com.drarivex.gamecards.ui.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.adapters.AvatarAdapter;
import com.drarivex.gamecards.ui.dialogs.DialogErrorMessage;
import com.drarivex.gamecards.ui.items.EmmaHelp;
import com.drarivex.gamecards.ui.items.ThrobberItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.ui.utils.CircleTransform;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class PlayerProfileFragment  extends Fragment
    implements GameCardsController.GameCardsControllerListener,
    OAuthController.OAuthControllerListener
  {
    private ImageView mPlayerImage;
    private EditText mPlayerName;
    private TextView mPlayerScore;
    private RelativeLayout mAvatarSelectionArea;
    private TextView mTextLoginFacebook;
    private TextView mTextLoginTwitter;
    private RelativeLayout mImageLoginFacebook;
    private RelativeLayout mImageLoginTwitter;
    private FrameLayout mLayoutLeaderboard;
    private FrameLayout mLayoutSaveProfile;
    private RelativeLayout mLayoutSavingProfile;
    private RelativeLayout mLayoutLoginOptions;
    private EmmaHelp mEmmaHelp;
    private ThrobberItem mThrobberPickAvatar;
    private ThrobberItem mThrobberPickName;
    /**
     * Loading overlay. It is hidden only once a profile fetch succeeds, and nothing here shows it
     * again.
     */
    private RelativeLayout mLayoutLoadingProfile;

    private GridView mGridAvatars = null;
    private AvatarAdapter mAvatarAdapter = null;
    private GameAvatarJson[] mAvatars;

    /**
     * Flags for the guide steps that are already done. Each flag is persisted under a matching
     * preference key. showNextEmmaHelp shows the first step whose flag is false.
     */
    boolean mHelpAvatarShown = false;
    boolean mHelpNameShown = false;
    boolean mHelpReadyShown = false;

    /**
     * Set once by the first global layout callback. Until then, showNextEmmaHelp does nothing.
     */
    private boolean mGlobalLayout = false;
    /**
     * The avatar URL submitted on save. It is only written by updateUserAvatar, so it follows
     * whatever image was last shown, and it can become null when the generic image is used.
     */
    private String mSelectedAvatarUrl = "";

    public PlayerProfileFragment()
    {
      super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState ) {
      // Listeners registered here are removed in onDestroy. Every controller callback in this
      // class can therefore arrive at any time between those two points, including while the view
      // does not exist.
      setHasOptionsMenu(true);
      super.onCreate(savedInstanceState);
      getActivity().setTitle("");

      OAuthController.getInstance().addOAuthListener(this);
      GameCardsController.getInstance().addCardListener(this);

      mHelpAvatarShown = GameUtils.getBooleanPref("help_shown_profile_avatar", false);
      mHelpNameShown = GameUtils.getBooleanPref("help_shown_profile_name", false);
      mHelpReadyShown = GameUtils.getBooleanPref("help_shown_profile_ready", false);

      requestAvatars();
    }

    private void requestAvatars() {
      GameCardsController.getInstance().doRequstAvatars();
    }

    @Override
    public void onResume() {
      super.onResume();

      // Log screen analytics.
      EchoAnalytics.getInstance().logUserProfileViewed();

      // The cast requires the host activity to be an ActionBarActivity. The profile is fetched
      // again on every resume, and the answer arrives in handleGameProfileGetSuccess or
      // handleGameProfileGetFailed.
      OAuthController.getInstance().setActiveActivity((ActionBarActivity)getActivity());
      GameCardsController.getInstance().doRequestProfile();
    }

    @Override
    public void onPause() {
      super.onPause();
    }

    @Override
    public void onDestroy() {
      // Pairs with the registration in onCreate, so the singletons stop calling into this fragment
      // once it is destroyed.
      OAuthController.getInstance().removeOAuthListener(this);
      GameCardsController.getInstance().removeCardListener(this);
      super.onDestroy();
    }


    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
      final View view = inflater.inflate(getLayoutId(), container, false);

      mAvatarSelectionArea = (RelativeLayout) view.findViewById(R.id.avatar_selection_area);
      // The picker starts hidden. Tapping the avatar image toggles it, and choosing an unlocked
      // avatar closes it.
      mAvatarSelectionArea.setVisibility(View.GONE);

      mGridAvatars = (GridView) view.findViewById(R.id.gridview_avatars);
      mAvatarAdapter = new AvatarAdapter(getActivity());
      mGridAvatars.setAdapter(mAvatarAdapter);

      mGridAvatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          // Null or locked entries are ignored. A valid pick shows the image, closes the picker
          // and completes the avatar step of the guide.
          GameAvatarJson avatar = mAvatarAdapter.getItem(position);
          if (avatar != null && !avatar.locked) {
            mSelectedAvatarUrl = avatar.image;
            updateUserAvatar(avatar.image);
            mAvatarSelectionArea.setVisibility(View.GONE);
            mHelpAvatarShown = true;

            showNextEmmaHelp();
          }
        }
      });

      mPlayerImage = (ImageView) view.findViewById(R.id.avatar);
      mPlayerImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          if (mAvatarSelectionArea.getVisibility() == View.GONE) {
            mAvatarSelectionArea.setVisibility(View.VISIBLE);
          }
          else {
            mAvatarSelectionArea.setVisibility(View.GONE);
          }
        }
      });

      // Attempt to set the user avatar based on the saved value.
      String savedPlayerAvatarUrl = GameUtils.getDrarivexUserAvatarUrl();
      // updateUserAvatar also records this URL as the selected avatar. updateUserInfo runs later
      // in this method and overwrites both the image and the selection with the cached profile's
      // avatar, or the saved avatar again when there is no profile.
      if (savedPlayerAvatarUrl!= null && !savedPlayerAvatarUrl.isEmpty()) {
        updateUserAvatar(savedPlayerAvatarUrl);
      }

      // Set listener on player name.
      mPlayerName = (EditText) view.findViewById(R.id.edittext_player_name);
      // EditText fires this watcher on programmatic setText as well as on typing, so
      // updateUserName also passes through here.
      mPlayerName.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence,int start,int count,int after) {};
        public void onTextChanged(CharSequence charSequence,int start,int before,int count) {};
        public void afterTextChanged(Editable editable) {
          // A non-empty name completes the name step and enables saving. Clearing the field only
          // disables saving, and mHelpNameShown stays true.
          if (editable.length()>0) {

            mHelpNameShown = true;

            // Show the next emma help message.
            showNextEmmaHelp();
            setSaveEnabled(true);
          }
          else {
            setSaveEnabled(false);
          }
        }
      });

      // Get the MyPlayer score view.
      mPlayerScore = (TextView) view.findViewById(R.id.text_playerscore);

      if (mPlayerScore!=null) {
        GameUtils.getAnimatedScoreIfNew(mPlayerScore);
      }

      mLayoutLoginOptions = (RelativeLayout) view.findViewById(R.id.layout_options);
      mImageLoginFacebook = (RelativeLayout) view.findViewById(R.id.button_login_facebook);
      // Each button toggles between login and logout based on the current connection. The label
      // text is refreshed from the OAuth completion and logout callbacks.
      mImageLoginFacebook.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          if (OAuthController.getInstance().isFBConnected()) {
            OAuthController.getInstance().doLogOutFacebook();
          }
          else {
            OAuthController.getInstance().doSignIntoFacebook();
          }
        }
      });
      mImageLoginTwitter = (RelativeLayout) view.findViewById(R.id.button_login_twitter);
      mImageLoginTwitter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          if (OAuthController.getInstance().isTwitterConnected()) {
            OAuthController.getInstance().doLogOutTwitter();
          }
          else {
            OAuthController.getInstance().doSignIntoTwitter(false);
          }
        }
      });

      mTextLoginFacebook = (TextView) view.findViewById(R.id.text_login_facebook);
      mTextLoginTwitter = (TextView) view.findViewById(R.id.text_login_twitter);

      mLayoutLeaderboard = (FrameLayout) view.findViewById(R.id.layout_view_leaderboard);
      mLayoutLeaderboard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          ((PlayerProfileActivity) getActivity()).closeActivityWithResult("show_leaderboard");
        }
      });

      mLayoutSaveProfile = (FrameLayout) view.findViewById(R.id.layout_save_profile);
      mLayoutSaveProfile.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          trySaveUserProfile();
        }
      });

      // The leaderboard button starts dimmed and disabled. Both handleGameStateUpdated and
      // showNextEmmaHelp change this state, and whichever runs last decides it.
      mLayoutLeaderboard.setEnabled(false);
      mLayoutLeaderboard.setAlpha(0.3f);

      mEmmaHelp = new EmmaHelp((FrameLayout) view.findViewById(R.id.frag_help_emma));
      mEmmaHelp.hide();

      mThrobberPickAvatar = (ThrobberItem) view.findViewById(R.id.layout_throbber_pick_avatar);
      mThrobberPickName = (ThrobberItem) view.findViewById(R.id.layout_throbber_pick_name);

      mLayoutSavingProfile = (RelativeLayout) view.findViewById(R.id.layout_saving_profile);
      mLayoutSavingProfile.setVisibility(View.GONE);

      mLayoutLoadingProfile = (RelativeLayout) view.findViewById(R.id.layout_loading_profile);

      // Saving is disabled before the cached profile is applied. If the cached profile has a
      // non-empty name, setText fires the name watcher and saving is enabled again.
      setSaveEnabled(false);
      updateUserInfo(GameCardsController.getInstance().getMyProfile());

      updateLoginOptionTexts();

      // Wait until the layout is complete.
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation") // must use for backwards compatibility
        @Override
        public void onGlobalLayout()
        {
          // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use the
          // deprecated name. The listener removes itself on its first call.
          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }

          // This is the first point where the help bubble and throbbers can be shown. Calls to
          // showNextEmmaHelp made earlier were no-ops, so the guide state is applied here.
          if (!mGlobalLayout) {
            mGlobalLayout = true;
            showNextEmmaHelp();
          }
        }
      });

      return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    protected int getLayoutId()
    {
      return R.layout.fragment_player_profile;
    }

  private void trySaveUserProfile() {

    // The ready step counts as done only when both earlier steps are done. For example, avatar
    // done and name not done leaves the ready flag unchanged.
    if (mHelpAvatarShown && mHelpNameShown) {
      mHelpReadyShown = true;
    }

    GameUtils.saveBooleanPref("help_shown_profile_avatar", mHelpAvatarShown);
    GameUtils.saveBooleanPref("help_shown_profile_name", mHelpNameShown);
    GameUtils.saveBooleanPref("help_shown_profile_ready", mHelpReadyShown);
    // Marked true on every save attempt, whatever the state of the guide.
    GameUtils.saveBooleanPref("help_shown_create_profile", true);

    String name = "";
    if (mPlayerName!=null) {
      // The name is stored locally before the submit, so it is kept even if the server request
      // fails.
      name = mPlayerName.getText().toString();
      GameUtils.setDrarivexUserName(name);
    }

    String avatar = mSelectedAvatarUrl;
    // The result arrives in handleGameProfilePostSuccess, which closes the activity, or in
    // handleGameProfilePostFailed, which offers a retry.
    GameCardsController.getInstance().doSubmitProfile(name, avatar);

    // Stored locally right after the request is started, whatever its outcome.
    GameUtils.setDrarivexUserAvatarUrl(avatar);

    // Show the saving profile screen.
    mLayoutSavingProfile.setVisibility(View.VISIBLE);
  }

  @Override
  public void handleGameCardsUpdated(GameCardJson[] gamecards) { }

  @Override
  public void handleGameCardsUpdateFailed() { }

  @Override
  public void handleGameHandPostSuccess(GameHandJson hand) { }

  @Override
  public void handleGameHandGetSuccess(GameHandJson hand) { }

  @Override
  public void handleGameHandPostFailed() { }

  @Override
  public void handleGameHandGetFailed() { }

  /**
   * Enables the leaderboard button only when the reported state has gameEnabled set. A null state
   * or a missing view leaves the button as it is.
   */
  @Override
  public void handleGameStateUpdated(GameStateJson state) {
    // Activate the leaderboard button.
    if (state != null) {
      if (mLayoutLeaderboard!=null) {
        if (!state.gameEnabled) {
          mLayoutLeaderboard.setEnabled(false);
          mLayoutLeaderboard.setAlpha(0.3f);
        }
        else {
          mLayoutLeaderboard.setEnabled(true);
          mLayoutLeaderboard.setAlpha(1.0f);
        }
      }
    }
  }

  @Override
  public void handleGameStateUpdateFailed() { }

  @Override
  public void handleGameActionSuccess(GameStateJson state,
                                      GameActionRequest.GameActionType action,
                                      GameActionRequest.GamePostActionType post_action)
  {
  }

  @Override
  public void handleGameActionFailed(GameActionRequest.GameActionType action)
  {

  }

  @Override
  public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result) { }

  @Override
  public void handleGameRecentChallengesFailed() { }

  @Override
  public void handleGameScoreboardSuccess(GameScoreboardJson result) { }

  @Override
  public void handleGameScoreboardFailed() { }

  @Override
  public void handleGameAvatarsUpdated(GameAvatarJson[] avatars) {
    mAvatars = avatars;
    // The adapter receives the new pool. mAvatarAdapter is created in onCreateView.
    mAvatarAdapter.updatePool(avatars);
  }

  @Override
  public void handleGameAvatarsUpdateFailed() {

  }

  @Override
  public void handleGameProfilePostSuccess(GameProfileJson profile) {
    ((PlayerProfileActivity)getActivity()).closeActivity();
  }

  @Override
  public void handleGameProfileGetSuccess(GameProfileJson profile) {
    // The views are filled from the controller's cached profile. The help flags below come from
    // the profile passed in. A non-empty cached name re-enables saving through the name watcher.
    setSaveEnabled(false);
    updateUserInfo(GameCardsController.getInstance().getMyProfile());

    // A profile that already has an avatar or a name marks that guide step as done. Flags that are
    // already true are never cleared here.
    if (profile!=null && profile.avatar_url!=null && profile.avatar_url.length()>0) {
      mHelpAvatarShown = true;
    }
    if (profile!=null && profile.name!=null && profile.name.length()>0) {
      mHelpNameShown = true;
    }

    if (mHelpAvatarShown && mHelpNameShown) {
      mHelpReadyShown = true;
    }

    mLayoutLoadingProfile.setVisibility(View.GONE);

    showNextEmmaHelp();
  }

  @Override
  public void handleGameProfilePostFailed() {
    // Retry runs the whole save again, so the preferences are written again and the profile is
    // submitted again. Cancel only removes the saving overlay.
    DialogErrorMessage.showErrorDialog(
        getActivity(),
        getResources().getString(R.string.profile_save_error_title),
        getResources().getString(R.string.profile_save_error_body),
        getResources().getString(R.string.error_retry),
        getResources().getString(R.string.error_cancel),
        new DialogErrorMessage.DialogErrorMessageListener() {
          @Override
          public void userPressedCancel() {
            mLayoutSavingProfile.setVisibility(View.GONE);
          }

          @Override
          public void userPressedConfirm() {
            trySaveUserProfile();
          }
        }
    );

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
   * With no profile, the avatar falls back to the saved avatar, or the generic image when none is
   * saved, and the score to 0. The name is
   * left as typed because updateUserName ignores null.
   */
  private void updateUserInfo(GameProfileJson profile) {
      // Update the game profile.
      if (profile != null) {
        updateUserAvatar(profile.avatar_url);
        updateUserName(profile.name);
        updateUserScore(profile.score);
      }
      else {
        String savedAvatarUrl = GameUtils.getDrarivexUserAvatarUrl();
        // An empty saved URL counts as none, so updateUserAvatar gets null and shows the generic
        // image.
        updateUserAvatar(savedAvatarUrl != null && !savedAvatarUrl.isEmpty() ? savedAvatarUrl : null);
        updateUserName(null);
        updateUserScore(0);
      }
    }

    private void updateUserName(String name) {
      if (mPlayerName!=null) {
        // Null or empty names are ignored, so this never clears text the user has typed.
        if (name!=null && name.length()>0) {
          mPlayerName.setText(name);
        }
      }
    }

    private void updateUserScore(int score) {
      if (mPlayerScore!=null) {
        // The score is shown as an ordinal string built by GameUtils, not as the raw number.
        mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(score));
      }
    }

    private void updateUserAvatar(String url) {
      if (mPlayerImage!=null) {

        Context ctx = AppContextProvider.getContext();

        // Null and empty URLs both lead to the generic drawable.
        if (url!=null && url.length()>0) {
          // getResources needs the fragment to be attached to its activity.
          final int avatar_size = getResources().getDimensionPixelSize(R.dimen.avatar_size);

          // Size parameters are added to the URL first, then GameUtils adjusts it for a square
          // image of avatar_size pixels on each side.
          String resized_url = ParamStringUtils.createParamUrl(url, avatar_size, avatar_size);
          resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);

          // Picasso shows a black circle while loading, crops the result to a circle, and scales
          // it with fit to the image view's measured size.
          Picasso.with(ctx)
              .load(resized_url)
              .placeholder(R.drawable.circle_black)
              .transform(new CircleTransform())
              .fit()
              .into(mPlayerImage);
        }
        else {

          // Set the generic image.
          Picasso.with(ctx)
              .load(R.drawable.player_generic_avatar)
              .placeholder(R.drawable.circle_black)
              .transform(new CircleTransform())
              .fit()
              .into(mPlayerImage);
        }
      }
      // Runs even when the image view is missing, so the selected URL always matches the last
      // request. This includes null.
      mSelectedAvatarUrl = url;
    }

  @Override
  public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
    // A completed Facebook login treats the whole guide as done, then refreshes avatars, base game
    // properties and the button labels.
    mHelpAvatarShown = true;
    mHelpNameShown = true;
    mHelpReadyShown = true;

    showNextEmmaHelp();
    requestAvatars();

    GameCardsController.getInstance().reloadBaseGameProperties();
    updateLoginOptionTexts();
  }

  @Override
  public void onTBFacebookFail() {

  }

  @Override
  public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
    // Logging out resets all three steps, so the guide restarts from the avatar step. The flags
    // are only persisted at the next save.
    mHelpAvatarShown = false;
    mHelpNameShown = false;
    mHelpReadyShown = false;

    showNextEmmaHelp();
    requestAvatars();

    GameCardsController.getInstance().reloadBaseGameProperties();
    updateLoginOptionTexts();
  }

  @Override
  public void onTBFacebookLogoutFail() {

  }

  @Override
  public void onTBFacebookCancelled() {

  }

  @Override
  public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
    // Same handling as the Facebook login completion.
    mHelpAvatarShown = true;
    mHelpNameShown = true;
    mHelpReadyShown = true;

    showNextEmmaHelp();
    requestAvatars();

    GameCardsController.getInstance().reloadBaseGameProperties();
    updateLoginOptionTexts();
  }

  @Override
  public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {

  }

  @Override
  public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
    // Same reset as the Facebook logout.
    mHelpAvatarShown = false;
    mHelpNameShown = false;
    mHelpReadyShown = false;

    showNextEmmaHelp();
    requestAvatars();

    GameCardsController.getInstance().reloadBaseGameProperties();
    updateLoginOptionTexts();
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

  private void updateLoginOptionTexts() {
      // Each label shows the action the button will take next: logout when connected, login
      // otherwise.
      if (OAuthController.getInstance().isFBConnected()) {
        mTextLoginFacebook.setText(getResources().getString(R.string.logout_of_facebook));
      }
      else {
        mTextLoginFacebook.setText(getResources().getString(R.string.login_with_facebook));
      }

      if (OAuthController.getInstance().isTwitterConnected()) {
        mTextLoginTwitter.setText(getResources().getString(R.string.logout_of_twitter));
      }
      else {
        mTextLoginTwitter.setText(getResources().getString(R.string.login_with_twitter));
      }
    }

    /**
     * Shows the help bubble for the first unfinished step and sets the leaderboard button to
     * match. It does nothing before the first layout pass, because mGlobalLayout is still false.
     */
    private void showNextEmmaHelp() {
      if (mGlobalLayout) {

        // Both throbbers are stopped first, so at most one is running after this method returns.
        mThrobberPickAvatar.setVisibility(View.GONE);
        mThrobberPickAvatar.stopThrobberAnim();

        mThrobberPickName.setVisibility(View.GONE);
        mThrobberPickName.stopThrobberAnim();

        float alpha = 0.4f;
        boolean buttons_enabled = false;

        // Steps are checked in order: avatar, then name, then ready. The avatar and name steps
        // each start their own throbber.
        if (!mHelpAvatarShown) {
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_LEFT : EmmaHelp.AnimateDir.FROM_LEFT);
          mEmmaHelp.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpProfile1, EmmaHelp.TipPresenter.EMMA);
          mThrobberPickAvatar.setVisibility(View.VISIBLE);
          mThrobberPickAvatar.startThrobberAnim();
        }
        else if (!mHelpNameShown) {
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_LEFT : EmmaHelp.AnimateDir.FROM_LEFT);
          mEmmaHelp.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpProfile2, EmmaHelp.TipPresenter.EMMA);
          mThrobberPickName.setVisibility(View.VISIBLE);
          mThrobberPickName.startThrobberAnim();
        }
        else if (!mHelpReadyShown) {
          mEmmaHelp.show(true, Utils.isTablet() ? EmmaHelp.AnimateDir.FROM_LEFT : EmmaHelp.AnimateDir.FROM_LEFT);
          mEmmaHelp.setHelpText(GameCardsConfig.getInstance().getGameConfigJson().helpProfile3, EmmaHelp.TipPresenter.EMMA);

          // The ready step keeps the bubble open and, like the finished state, enables the
          // leaderboard button at full opacity.
          alpha = 1.0f;
          buttons_enabled = true;
        }
        else {
          mEmmaHelp.hide();

          alpha = 1.0f;
          buttons_enabled = true;
        }

        // During the first two steps the button is dimmed to 0.4 and disabled.
        mLayoutLeaderboard.setAlpha(alpha);
        mLayoutLeaderboard.setEnabled(buttons_enabled);
      }
    }

    /**
     * A disabled save button is drawn at 0.4 opacity, and an enabled one at full opacity.
     */
    private void setSaveEnabled(boolean enabled) {
      float alpha = 1.0f;
      if (!enabled) {
        alpha = 0.4f;
      }

      mLayoutSaveProfile.setEnabled(enabled);
      mLayoutSaveProfile.setAlpha(alpha);
    }
}
