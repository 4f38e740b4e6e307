/*
 * Runs the app's main screen: a side drawer and a row of tab buttons swap one of four fragments
 * into the content frame. It also routes OAuth sign-in and sign-out events and activity results to
 * whichever fragment is live. It tracks a single Flurry ad container at a time. It registers the
 * device with Google Cloud Messaging and reports the ID to the app's server. It reacts to remote
 * config by showing upgrade or hello popups. onCreate registers as listener on three config
 * singletons, and onStart replays their load callbacks. onConfigLoaded acts only between onStart
 * and onStop. The four fragment fields double as "is this tab showing" flags, so at most one is
 * non-null after a tab switch.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.requests.SendGcmRegistration;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.core.engine.types.GcmRegisterJson;
import com.drarivex.core.ui.adapters.NavigationListAdapter;
import com.drarivex.core.ui.fragments.LatestFragment;
import com.drarivex.core.ui.fragments.SocialFragment;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.utils.GameCardDJ;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.ui.HomeCoachFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.AppRater;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.views.CustomDrawerLayout;

import java.io.IOException;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Several of the listener methods below are empty, so those events are accepted and ignored; the
 * non-empty ones mostly forward to the live fragment.
 */
public class MainActivity extends SponsoredAnalyticsActivity implements FacebookHelper.RequestTaskListener,
        Config.ConfigLoadedListener, SharedConfig.SharedConfigLoadedListener, GameCardsConfig.GameCardsConfigLoadedListener, FlurryAdListener,
        MainActivityListener, OAuthController.OAuthControllerListener {

    /**
     * onActivityResult matches this code and forwards to videoActivityFinished, which reaches
     * LatestFragment only while that tab is live.
     */
    public static final int LATEST_VIDEO_ENDED_REQUEST_CODE = 42;
    /**
     * Taken from the fragment's enum so that results started by GameCardsFragment and by this
     * activity share one code and land in the same branch of onActivityResult.
     */
    public static final int GAMECARD_PLAY_NOW_REQUEST_CODE = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
    /**
     * When a result arrives with this code and RESULT_OK, onActivityResult opens
     * ScoreboardActivity under the play-now code, so the scoreboard's own result comes back
     * through the play-now branch.
     */
    public static final int GAMECARD_SHOW_LEADERBOARD_REQUEST_CODE = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();

    /**
     * Set in onCreate and onStart and cleared in onDestroy only if it still points at the instance
     * being destroyed, so a newer instance's handle survives an older instance's teardown.
     */
    public static MainActivity sInstance = null;
    /**
     * Assigned just before RegisterTask starts, which reads it on its background thread; it stays
     * null when a stored registration ID is found.
     */
    public Context mContext;
    private AudioManager mAudioManager;
    private boolean initialSharedConfigLoaded = false;
    private boolean initialGameCardsConfigLoaded = false;

    private ActionBar mActionBar;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawer;
    private CustomDrawerLayout mDrawerLayout;
    private NavigationListAdapter mNavigationListAdapter;
    /**
     * Found by addTabs and possibly null if the layout lacks a view, so every use checks for null
     * first.
     */
    private ImageView mButtonLatest, mButtonYourTeam, mButtonHomecoach, mButtonTwitter;
    /**
     * Lives in the action bar's custom view; stays null without an action bar, in which case
     * setupVotingNavOption does nothing.
     */
    private TextView mVoteButton;

    /**
     * The ordinal is what onSaveInstanceState stores and onCreate restores, so reordering the
     * constants changes which screen a saved state brings back. LIST_ITEM marks a drawer click and
     * is never stored as the current tab.
     */
    public enum NavBarButton
    {
        HOMECOACH,
        YOUR_TEAM,
        SOCIAL,
        LATEST,
        LIST_ITEM
    }

    /**
     * Holds the last tab screen chosen, not drawer actions; read when saving state and when
     * deciding whether to show the alerts icon.
     */
    private NavBarButton mCurrentTab = NavBarButton.HOMECOACH;

    /**
     * A non-null field means that fragment is the one in the content frame; selectNavItem creates
     * a fragment only when its field is null, after clearing all four.
     */
    private HomeCoachFragment mFragmentHomeCoach = null;
    private GameCardsFragment mFragmentGameCards = null;
    private SocialFragment mFragmentSocial = null;
    private LatestFragment mFragmentLatest = null;

    private ImageView mAlertsButton = null;

    /**
     * True from onStart until onStop; onConfigLoaded ignores calls while false, and onStart
     * replays the load so a config that arrives while stopped is not lost.
     */
    private boolean mActivityActive = false;
    /**
     * Both flags limit popups to once per activity instance; the hello flag is also recomputed
     * from the saved last message when repeats are off.
     */
    private boolean mConfigHelloMsgShown = false;
    private boolean mConfigUpgradeMsgShown = false;
    /**
     * Read when the popup's OK button is tapped; an empty string means OK only dismisses. Each
     * showPopup call overwrites it.
     */
    private String mAlertDialogLink = "";

    /**
     * The one ad container and space name currently fetched; fetchNewAd closes the previous one
     * before recording a new pair, and closeCurrentAd resets both.
     */
    private FrameLayout mCurrentAdFrame = null;
    private String mCurrentAdSpace = "";
    // The request task holds its listener only weakly, so the activity keeps it until the reply is in.
    private SendGcmRegistration.SendGcmRegistrationPostHandler mGcmRegistrationHandler;

    /**
     * Looked up only on tablets, so it stays null on phones and getTabletInterstitialAdFrame
     * returns null there.
     */
    private FrameLayout mTabletInterstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.sInstance = this;

        mNavigationListAdapter = new NavigationListAdapter(this);

        super.onCreate(savedInstanceState);

        // Paired with removeOAuthListener in onDestroy; until then the OAuth controller calls the
        // onTB... and accessToken... methods below.
        OAuthController.getInstance().addOAuthListener(this);

        setContentView(R.layout.activity_main);

        // Tablets lock to landscape and phones to portrait, with the sensor choosing which way up.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // These three preferences are reset on every create, so any state they carried from a
        // previous run starts fresh.
        GameUtils.saveBooleanPref("introShownForEvent", false);
        GameUtils.saveLongPref("lastEventId", -1L);
        GameUtils.saveStringPref("lastState", "");

        mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Both sound pools are loaded with the application context and unloaded in onDestroy.
        DJ.getDJ().LoadSoundPool(AppContextProvider.getContext());
        GameCardDJ.getDJ().LoadSoundPool(AppContextProvider.getContext());

        ServerSettingsActivity.loadSavedSettings(this);

        // Set up on config loaded listener
        Config.getInstance().setConfigLoadedListener(this);
        // These listeners are cleared in onDestroy only by the instance still held in sInstance.
        GameCardsConfig.getInstance().setConfigLoadedListener(this);
        SharedConfig.getInstance().setSharedConfigLoadedListener(this);

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // Returns empty when no ID is stored or when it was stored under a different
            // versionCode; either case triggers a new registration.
            String regid = getRegistrationId(getApplicationContext());

            // A freshly obtained ID is only stored by RegisterTask. It reaches
            // sendGcmRegToDrarivex on a later onCreate, through the else branch.
            if (regid.isEmpty()) {
                // RegisterTask reads mContext on its worker thread, so it must be set before the
                // task starts.
                mContext = getApplicationContext();
                registerInBackground();
            } else {
                sendGcmRegToDrarivex(regid);
            }
        } else {
            Log.i(getLocalClassName(), "No valid Google Play Services APK found.");
        }

        // The cast requires the layout's drawer_layout to be a CustomDrawerLayout.
        mDrawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.option_list);

        mDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        if (!Utils.isTablet()) {
            // Phones give the drawer three quarters of the screen width; for example, 1080 px wide
            // gives 810 px. Tablets keep the layout's width.
            mDrawer.getLayoutParams().width = (int) ((double) getResources().getDisplayMetrics().widthPixels * 0.75);
        }

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drawer clicks go through LIST_ITEM, so the current tab is kept and only the
                // entry's action runs.
                selectNavItem(NavBarButton.LIST_ITEM, position);
            }
        });
        drawerList.setAdapter(mNavigationListAdapter);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setIcon(null);
            setHomeAsBackButton(false);
            // The vote view is taken from the action bar's custom view, so that view must be set
            // up by the time this runs.
            mVoteButton = (TextView) mActionBar.getCustomView().findViewById(R.id.action_bar_vote);
        }

        // Opening the drawer rebuilds the entries, so the login and logout items match the current
        // sign-in state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                mNavigationListAdapter.createNavEntries();
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Builds the entries once up front so the list is filled before the drawer is first
        // opened.
        mNavigationListAdapter.createNavEntries();

        if (Utils.isTablet()) {
            mTabletInterstitialAd = (FrameLayout) findViewById(R.id.interstitial);
        }

        // Tabs are wired before the first selectNavItem so the selected button exists and can be
        // highlighted.
        addTabs();

        if (savedInstanceState != null) {
            // A stored ordinal past the end of the enum falls back to HOMECOACH; for example, 3
            // restores LATEST. With no saved state the default is also HOMECOACH.
            int tab = savedInstanceState.getInt("tab", 0);
            NavBarButton[] allScreens = NavBarButton.values();
            if (tab < allScreens.length) {
                NavBarButton toRestore = allScreens[tab];
                selectNavItem(toRestore, 0);
            } else {
                selectNavItem(NavBarButton.HOMECOACH, 0);
            }
        } else {
            selectNavItem(NavBarButton.HOMECOACH, 0);
        }

        // Hands each launch to AppRater.
        AppRater.app_launched(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ordinal; onCreate maps it back through NavBarButton.values().
        outState.putInt("tab", mCurrentTab.ordinal());
    }

    /**
     * One private preferences file holds both the GCM registration (ID and versionCode) and the
     * last ID the server acknowledged, with its time.
     */
    private static final String GCM_PREFS = "GCM_PREFS";
    public static final String PROPERTY_LAST_REG = "last_registered_id";
    public static final String PROPERTY_LAST_TIME = "last_registered_time";

    /**
     * The registration URL is gcmRegistrationUrl followed by the app UID, a slash and the ID, and
     * the request is signed with the current OAuth access token. It is sent when the ID differs
     * from the last one the server stored. It is also sent, with a configured probability, once
     * the configured interval has passed since that store.
     */
    private void sendGcmRegToDrarivex(final String regId) {
        Config config = Config.getInstance();
        SharedConfig sharedConfig = SharedConfig.getInstance();

        ConfigJson configJson = config.getConfigJson();
        SharedConfigJson sharedConfigJson = sharedConfig.getSharedConfigJson();

        String url = configJson.gcmRegistrationUrl + sharedConfigJson.appUid + "/" + regId;
        CommonsHttpOAuthConsumer consumer = DrarivexOAuth.getInstance().getAccessToken();

        final SharedPreferences prefs = getGCMPreferences();
        // Both values are written only when the server's reply says stored, so a failed or refused
        // send leaves them unchanged and the next launch sends again.
        String lastRegId = prefs.getString(PROPERTY_LAST_REG, "");
        long lastTime = prefs.getLong(PROPERTY_LAST_TIME, 0);

        boolean needs_update = false;

        if (!regId.equals(lastRegId)) {
            needs_update = true;
        }

        Random rnd = new Random();

        // The interval is in seconds and is scaled to milliseconds. For example, with an interval
        // of 86400 and a last store at time T, a resend is possible only after T plus 86,400,000
        // ms, and then only if the random draw is below gcmReregisterProbability.
        if (configJson.gcmRegistrationInterval * 1000 + lastTime < System.currentTimeMillis()
                && rnd.nextFloat() < configJson.gcmReregisterProbability) {
            needs_update = true;
        }

        if (needs_update) {
            // The handler is also kept in a field; the comment on that field gives the reason.
            SendGcmRegistration.sendGcmRegistration(url, consumer, mGcmRegistrationHandler = new SendGcmRegistration.SendGcmRegistrationPostHandler() {
                @Override
                public void onRequestStarted(OAuthServerRequest<GcmRegisterJson> req) { }

                @Override
                public void onResult(OAuthServerRequest<GcmRegisterJson> req, GcmRegisterJson result) {
                    // Records the ID and the current time so the change and interval checks above
                    // count from this acknowledgement.
                    if (result.stored) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(PROPERTY_LAST_REG, regId);
                        editor.putLong(PROPERTY_LAST_TIME, System.currentTimeMillis());
                        editor.apply();
                    }
                }

                @Override
                public void onError(OAuthServerRequest<GcmRegisterJson> req, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
                    // Failures are only logged; nothing is stored, so the next onCreate retries.
                    Log.e("GCM", "Error registering GCM ID", e);
                }

                @Override
                public void onRequestFinished(OAuthServerRequest<GcmRegisterJson> req, GcmRegisterJson result, boolean wasSuccessful) { }

                @Override
                public void onCancelled(OAuthServerRequest<GcmRegisterJson> req) { }
            });
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Returns true only when the GOOGLE_PLAY_SERVICES resource flag is on and Play Services
     * reports SUCCESS. A recoverable error shows the Play Services dialog and returns false. An
     * unrecoverable one finishes the activity. With the flag off it returns false silently, and
     * onCreate skips GCM.
     */
    private boolean checkPlayServices() {
        boolean available = false;
        boolean play_services = getResources().getBoolean(R.bool.GOOGLE_PLAY_SERVICES);

        if (play_services) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(getLocalClassName(), "This device is not supported.");
                    finish();
                }
            } else {
                available = true;
            }
        }

        return available;
    }

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Returns the installed versionCode; a missing package name is turned into an unchecked
     * exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The context argument is used only to read the versionCode; the preferences come from this
     * activity. An ID counts only if it was saved under the current versionCode.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(getLocalClassName(), "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            Log.i(getLocalClassName(), "App version changed.");
            return "";
        }

        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // The three nulls fill the Void varargs; the task takes no input.
        new RegisterTask().execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Runs on RegisterTask's worker thread; apply() queues the write, and getRegistrationId
        // reads both keys on a later launch.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Log.i(getLocalClassName(), "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * An inner, non-static task, so it reaches mContext and storeRegistrationId on the activity.
     * On IOException nothing is stored, and the next onCreate registers again.
     */
    private final class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String msg;

            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                // The sender ID comes from the gcm_sender_id string resource.
                String regId = gcm.register(mContext.getResources().getString(R.string.gcm_sender_id));

                msg = "Device registered, registration ID=" + regId;
                // The new ID is only saved here; it is reported to the server by
                // sendGcmRegToDrarivex on a later create.
                storeRegistrationId(mContext, regId);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // The result is only logged; neither success nor failure changes the UI.
            Log.i(getLocalClassName(), msg + "\n");
        }
    }

    /**
     * Runs from onResume and onConfigLoaded. The vote button shows only when both the menu label
     * and the voting URL are non-empty. Otherwise it is hidden but keeps its space, and on tablets
     * the action bar background switches between the vote and plain drawables.
     */
    private void setupVotingNavOption()
    {
        ConfigJson config = Config.getInstance().getConfigJson();

        if (mVoteButton != null && mActionBar != null) {
            if (!config.votingMenuOption.isEmpty() &&
                    !config.votingUrl.isEmpty()) {
                mVoteButton.setText(config.votingMenuOption);
                mVoteButton.setVisibility(View.VISIBLE);
                mVoteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onVotePressed();
                    }
                });

                if (Utils.isTablet()) {
                    mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_vote_background));
                }


            } else {
                mVoteButton.setVisibility(View.INVISIBLE);

                if (Utils.isTablet()) {
                    mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
                }
            }
        }
    }

    //note: onConfigLoaded could fire while this activity in non-active state (switched off when config called)
    @Override
    public void onStart() {
        super.onStart();

        // Set before the replays below because onConfigLoaded returns at once while this flag is
        // false.
        mActivityActive = true;

        MainActivity.sInstance = this;
        // The Flurry ad listener is global, so each start re-registers this instance in case
        // another instance has taken it.
        FlurryAds.setAdListener(this);

        // Replays each load that already happened, whether it came before the listener was set or
        // while the activity was stopped.
        if (Config.getInstance().initialLoaded())
        {
            onConfigLoaded();
        }

        if (SharedConfig.getInstance().initialLoaded()) {
            onSharedConfigLoaded();
        }

        if (GameCardsConfig.getInstance().initialLoaded()) {
            onGameCardsConfigLoaded();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mActivityActive = false;
        // The ad is removed whenever the activity leaves the screen; fragments request a new one
        // when needed.
        closeCurrentAd();
    }

    /**
     * Does nothing until both drawer views are found in onCreate.
     */
    public void toggleDrawerOpenClosed()
    {
        if (mDrawerLayout != null && mDrawer != null) {
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                mDrawerLayout.openDrawer(mDrawer);
            }
        }
    }

    /**
     * Only drops the references and the current ad. The caller's FragmentTransaction.replace
     * removes the old fragment from the screen, and nulling the references makes the next
     * selectNavItem build a fresh fragment.
     */
    private void destroyAllFragments()
    {
        closeCurrentAd();

        mFragmentHomeCoach = null;
        mFragmentGameCards = null;
        mFragmentLatest = null;
        mFragmentSocial = null;
    }

    @Override
    public void onDestroy()
	{
        Log.d(getLocalClassName(), "onDestroy()");
        OAuthController.getInstance().removeOAuthListener(this);

        DJ.getDJ().unLoadSoundPool();
        GameCardDJ.getDJ().unLoadSoundPool();

        destroyAllFragments();

        mTabletInterstitialAd = null;

        // Only the instance still held as sInstance clears the shared listeners, so an older
        // instance being destroyed after a newer one was created leaves them set.
        if (MainActivity.sInstance == this) {
            MainActivity.sInstance = null;
            Config.getInstance().setConfigLoadedListener(null);
            GameCardsConfig.getInstance().setConfigLoadedListener(null);
            SharedConfig.getInstance().setSharedConfigLoadedListener(null);
            FlurryAds.setAdListener(null);
        }

        super.onDestroy();
	}

    @Override
    protected void onResume()
    {
        // Begins an analytics active period that onPause ends; the OAuth controller is also
        // pointed at this activity on each resume.
        AppAnalytics.getInstance().beginApplicationDidBecomeActive();
        OAuthController.getInstance().setActiveActivity(this);
        setupVotingNavOption();
        showAlertIconIfNeeded();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppAnalytics.getInstance().endApplicationDidBecomeActive();
    }

    /**
     * With alerts enabled, the icon shows on tablets on every tab and on phones only on HOMECOACH.
     * With alerts disabled, its visibility is left as it was.
     */
    private void showAlertIconIfNeeded() {
        if (GameConfig.getInstance().getGameConfigJson().alertsEnabled) {
            Boolean shouldShowAlertsButton = Utils.isTablet();

            switch (mCurrentTab) {
                case HOMECOACH:
                    shouldShowAlertsButton = true;
                    break;
                default:
                    break;
            }

            showAlertsButton(shouldShowAlertsButton);
        }
    }

    // select corresponding fragment and populate
    // clears all other fragments when a new page is created
    private void selectNavItem(NavBarButton buttonPosition, int listPosition)
    {
        // Each call builds one transaction. A tab whose fragment is already live keeps it and only
        // re-highlights its button. A new tab clears all references, then replaces the content
        // frame. A drawer item runs its action instead. The transaction is committed at the end,
        // even when empty.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Every selection unlocks the drawer, undoing any earlier setHomeAsBackButton(true).
        setHomeAsBackButton(false);

        // Drawer actions leave the current tab as it was, so saved state and the alerts icon still
        // follow the last screen.
        if (buttonPosition != NavBarButton.LIST_ITEM) {
            mCurrentTab = buttonPosition; // store for re-selection
        }

        switch (buttonPosition)
        {
            case HOMECOACH:
                if (mFragmentHomeCoach == null)
                {
                    // Clearing first means the new fragment is the only non-null one, and any ad
                    // tied to the old screen is removed.
                    destroyAllFragments();

                    mFragmentHomeCoach = new HomeCoachFragment();
                    ft.replace(R.id.content_frame, mFragmentHomeCoach);

                    // The listener lets the fragment call back into this activity; SocialFragment
                    // and LatestFragment are not given one here.
                    mFragmentHomeCoach.setMainActivityListener(this);
                }

                deselectTabs();

                if (mButtonHomecoach != null) {
                    mButtonHomecoach.setSelected(true);
                }

                break;

            case YOUR_TEAM:
                if (mFragmentGameCards == null)
                {
                    destroyAllFragments();

                    mFragmentGameCards = new GameCardsFragment();
                    ft.replace(R.id.content_frame, mFragmentGameCards);

                    mFragmentGameCards.setMainActivityListener(this);
                }

                deselectTabs();

                if (mButtonYourTeam != null) {
                    mButtonYourTeam.setSelected(true);
                }

                break;

            case SOCIAL:
                if (mFragmentSocial == null) {
                    destroyAllFragments();

                    mFragmentSocial = new SocialFragment(false);
                    ft.replace(R.id.content_frame, mFragmentSocial);
                }

                deselectTabs();

                if (mButtonTwitter != null) {
                    mButtonTwitter.setSelected(true);
                }

                break;

            case LATEST:
                if (mFragmentLatest == null)
                {
                    destroyAllFragments();

                    mFragmentLatest = new LatestFragment();
                    ft.replace(R.id.content_frame, mFragmentLatest);
                }

                deselectTabs();

                if (mButtonLatest != null) {
                    mButtonLatest.setSelected(true);
                }

                // Runs on every LATEST selection, including a re-tap of the live tab, so the list
                // returns to the first category.
                mFragmentLatest.selectCategory(0);

                break;

            case LIST_ITEM:
                {
                    // The position indexes the adapter's current entries, whose order
                    // createNavEntries sets; the entry's type picks the action.
                    NavigationListAdapter.NavbarButtonEntry entry = (NavigationListAdapter.NavbarButtonEntry) mNavigationListAdapter.getItem(listPosition);

                    switch (entry.type) {
                        case FAQ:
                            AppUtils.showFAQ(this);
                            break;

                        case LOGIN_FACEBOOK:
                            OAuthController.getInstance().doSignIntoFacebook();
                            break;

                        case LOGIN_TWITTER:
                            OAuthController.getInstance().doSignIntoTwitter(false);
                            break;

                        case LOGOUT_FACEBOOK:
                            // After logging out, the home coach panel is refreshed if that tab is
                            // live; the other fragments are not touched here.
                            OAuthController.getInstance().doLogOutFacebook();

                            if (mFragmentHomeCoach != null) {
                                mFragmentHomeCoach.updateFriendsPanel();
                            }

                            break;

                        case LOGOUT_TWITTER:
                            OAuthController.getInstance().doLogOutTwitter();

                            // Twitter logout also tells the social fragment, if it is live, since
                            // it shows signed-in content.
                            if (mFragmentSocial != null) {
                                mFragmentSocial.onSignOut();
                            }

                            if (mFragmentHomeCoach != null) {
                                mFragmentHomeCoach.updateFriendsPanel();
                            }

                            break;

                        case TERMS:
                            AppUtils.showTermsAndConditions(this);
                            break;

                        case VOTING_HELP:
                        {
                            Intent settingsIntent = new Intent(this, VoteSupportActivity.class);
                            this.startActivity(settingsIntent);
                            AppAnalytics.getInstance().socialViewTappedVotingHistory();
                            break;
                        }

                        case VOTE:
                            onVotePressed();
                            break;

                        default:
                            break;
                    }

                    break;
                }

            default:
                break;
        }

        // commitAllowingStateLoss lets this run after the activity has saved its state, for
        // example from onActivityResult, without throwing; the cost is that such a change may not
        // survive a restore.
        ft.commitAllowingStateLoss();

        showAlertIconIfNeeded();

        // Redraws the drawer list in case the action changed which entries apply.
        mNavigationListAdapter.notifyDataSetChanged();

        if (mDrawerLayout != null) {
            // The drawer closes after any choice, including tab buttons pressed while it was open.
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    /**
     * Opens the configured voting URL with a VIEW intent and logs the vote.
     */
    private void onVotePressed()
    {
        // Show the voting panel here
        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(Config.getInstance().getConfigJson().votingUrl));
        startActivity(browserIntent);

        EchoAnalytics.getInstance().logVote();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // The home button only opens or closes the drawer; no up-navigation is done here.
        if (item.getItemId() == android.R.id.home) {
            toggleDrawerOpenClosed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Syncs the toggle's indicator with the drawer's restored open or closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE)
        {
            // Facebook results go to the fragment tagged FACEBOOK_FRAG, if it is attached; without
            // it they are dropped apart from the super call.
            FacebookHelper fragment = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
            if(fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == LATEST_VIDEO_ENDED_REQUEST_CODE) {
            videoActivityFinished();
        }

        // If the game cards fragment is live, it handles the result itself. Otherwise, on
        // RESULT_OK, that tab is built here and given the result through doActivityResultDelayed,
        // because the commit runs asynchronously and the fragment is not yet attached. mCurrentTab
        // is left unchanged on this path.
        if (requestCode == GAMECARD_PLAY_NOW_REQUEST_CODE) {
            if (mFragmentGameCards != null) {
                mFragmentGameCards.doHandleActivityResult(requestCode, resultCode, data);
            } else if (resultCode == Activity.RESULT_OK) {
                deselectTabs();

                if (mButtonYourTeam != null) {
                    mButtonYourTeam.setSelected(true);
                }

                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                destroyAllFragments();

                mFragmentGameCards = new GameCardsFragment();
                ft.replace(R.id.content_frame, mFragmentGameCards);

                mFragmentGameCards.setMainActivityListener(this);

                ft.commitAllowingStateLoss();

                mFragmentGameCards.doActivityResultDelayed(requestCode, resultCode, data);
            }
        }

        if (requestCode == GAMECARD_SHOW_LEADERBOARD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                //show scoreboard
                int value = GAMECARD_PLAY_NOW_REQUEST_CODE;
                Intent intent = new Intent(this, ScoreboardActivity.class);
                startActivityForResult(intent, value);
            }
        }

        // Called after the local checks, so the superclass also sees every result, including those
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void requestSuccess(JSONObject result)
    {
    }

    @Override
    public void requestFailAuthorisedInvalid(String reason)
    {

    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume keys adjust the music stream with the system volume UI and report the key as
        // handled; other keys go to the superclass.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            }

            default: {
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        //If home coach is active, allow it a chance to handle back
        if (mFragmentHomeCoach != null && mFragmentHomeCoach.backPressed()) {
            handled = true;
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * true locks the drawer shut and false unlocks it; selectNavItem passes false each time.
     */
    public void setHomeAsBackButton(boolean homeAsBack) {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(homeAsBack ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The link is kept in a field that the OK handler reads, so an empty link makes OK only
     * dismiss.
     */
    public void showPopup(String title, String message, String link)
    {
        mAlertDialogLink = link;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // On pressing OK button
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                if (mAlertDialogLink.length() > 0)
                {
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(mAlertDialogLink));
                    startActivity(browserIntent);
                }

                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Invisible keeps the button's space in the layout; nothing happens while the button reference
     * is null.
     */
    public void showAlertsButton(Boolean enabled)
    {
        if (mAlertsButton != null) {
            if (enabled) {
                mAlertsButton.setVisibility(View.VISIBLE);
            } else {
                mAlertsButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDefaultSharedConfigReady() {
    }

    @Override
    public void onSharedConfigLoaded() {
        if (initialSharedConfigLoaded == false) {
            initialSharedConfigLoaded = true;
        }
    }

    @Override
    public void onGameCardsConfigLoaded() {
        if (initialGameCardsConfigLoaded == false) {
            initialGameCardsConfigLoaded = true;
        }
    }

    /**
     * Runs only while active. An upgrade message for this versionName takes priority and returns.
     * Otherwise a hello message may show and return. Remote categories are requested only when
     * neither popup shows, or when appNotAvailable is set. After a popup, the next onStart replay
     * finds the flag set and reaches the request.
     */
    @Override
    public void onConfigLoaded() {
        if (mActivityActive)
        {

            String version = "";

            ConfigJson config = Config.getInstance().getConfigJson();

            // If the package lookup fails, version stays empty and a popup matches only if its
            // list contains an empty string.
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            setupVotingNavOption();

            if (config.appNotAvailable == false)
            {
                //display upgrade message
                if (mConfigUpgradeMsgShown == false && config.serverUpgradeMessage.length() > 0 && containsVersion(config.serverUpgradeVersion, version))
                {
                    String upgradeLink;
                    // The AMAZON_APP_STORE resource flag picks the Amazon store link instead of
                    // the default one.
                    boolean amazon_store = this.getResources().getBoolean(R.bool.AMAZON_APP_STORE);

                    if (amazon_store) {
                        upgradeLink = config.serverUpgradeLinkAmazon;
                    } else {
                        upgradeLink = config.serverUpgradeLink;
                    }

                    showPopup(config.serverUpgradeTitle, config.serverUpgradeMessage, upgradeLink);
                    mConfigUpgradeMsgShown = true;
                    return;
                }

                String prevMsg;

                prevMsg = GameUtils.getStringPref("hellomessage", "");

                if (config.serverHelloMessage.length() > 0)
                {
                    // With repeat on, the per-instance flag is kept, so the message shows once per
                    // activity. With repeat off, it counts as shown when it equals the last saved
                    // message; for example, a saved "Hi" and a server "Hi" suppress it. An empty
                    // server message leaves the flag unchanged.
                    mConfigHelloMsgShown = config.serverHelloRepeat ? mConfigHelloMsgShown : config.serverHelloMessage.equals(prevMsg);
                }

                //detect if time to show hello message
                if (mConfigHelloMsgShown == false && config.serverHelloMessage.length() > 0 && containsVersion(config.serverHelloVersion, version))
                {
                    showPopup(config.serverHelloTitle, config.serverHelloMessage, "");
                    // Saving the text is what lets the non-repeat check above suppress the same
                    // message later.
                    GameUtils.saveStringPref("hellomessage", config.serverHelloMessage);
                    mConfigHelloMsgShown = true;
                    return;
                }
            }

            Config.getInstance().requestRemoteCategories();
        }
    }

    /**
     * Returns true when any entry equals the version exactly and case-sensitively; an empty array
     * gives false.
     */
    private boolean containsVersion(String[] versions, String version)
    {
        boolean found = false;

        for (String candidate : versions)
        {
            if (candidate.equals(version))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public void updateTabletNextShowBanner()
    {
        // Only tablets update the banner, and only when the action bar has a custom view.
        if (mActionBar != null && Utils.isTablet()) {
            View customView = mActionBar.getCustomView();

            if (customView != null) {
                AppUtils.updateNextShowBanner(customView);
            }
        }
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        // Shows the received ad only while a container is recorded, using the space name Flurry
        // reports rather than mCurrentAdSpace.
        if (mCurrentAdFrame != null)
        {
            FlurryAds.displayAd(this, adSpace, mCurrentAdFrame);
        }
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
        // Every ad is accepted.
        return true;
    }

    @Override
    public void onAdClicked(String adSpace) {

    }

    @Override
    public void onAdClosed(String adSpace) {
        // Only the configured interstitial space, compared without case, is passed to
        // LatestFragment, and only while that tab is live.
        String interstitialAdSpace = Config.getInstance().getConfigJson().interstitialAdSpaceName;

        if (adSpace.equalsIgnoreCase(interstitialAdSpace)) {
            if (mFragmentLatest != null) {
                mFragmentLatest.onInterstitialAdClosed();
            }
        }
    }

    @Override
    public void onAdOpened(String adSpace) {

    }

    @Override
    public void onApplicationExit(String adSpace) {

    }

    @Override
    public void onRenderFailed(String adSpace) {

    }

    @Override
    public void onRendered(String adSpace) {

    }

    @Override
    public void onVideoCompleted(String adSpace) {

    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        // An interstitial that gets no ad goes on as if it had been closed, so a held video still
        // opens.
        onAdClosed(adSpace);
    }

    private void closeCurrentAd()
    {
        // With banner ads disabled this does nothing, so a container recorded for an interstitial
        // stays recorded until banners are enabled.
        if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled && mCurrentAdFrame != null)
        {
            FlurryAds.removeAd(this, mCurrentAdSpace, mCurrentAdFrame);
            mCurrentAdSpace = "";
            mCurrentAdFrame = null;
        }
    }

    /**
     * Banners are fetched only when bannerAdAndroidEnabled is set in the config.
     */
    public void fetchNewBannerAd(FrameLayout containerFrame, String adSpace)
    {
        if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled) {
            fetchNewAd(containerFrame, adSpace, FlurryAdSize.BANNER_TOP);
        }
    }

    /**
     * Interstitials are fetched only when interstitialAdAndroidEnabled is set in the config.
     */
    public void fetchNewInterstitialAd(FrameLayout containerFrame, String adSpace) {
        if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled) {
            fetchNewAd(containerFrame, adSpace, FlurryAdSize.FULLSCREEN);
        }
    }

    private void fetchNewAd(FrameLayout containerFrame, String adSpace, FlurryAdSize adSize)
    {
        // The previous ad is closed before the new one is recorded. A null container leaves
        // nothing recorded and fetches nothing.
        closeCurrentAd();

        if (containerFrame != null)
        {
            mCurrentAdSpace = adSpace;
            mCurrentAdFrame = containerFrame;

            FlurryAds.fetchAd(this, mCurrentAdSpace, mCurrentAdFrame, adSize);
        }
    }

    /**
     * Null on phones, since onCreate looks the frame up only on tablets.
     */
    public FrameLayout getTabletInterstitialAdFrame() {
        return mTabletInterstitialAd;
    }

    /**
     * Both forwards do nothing unless the LATEST tab's fragment is live.
     */
    public void showInterstitialAd() {
        if (mFragmentLatest != null) {
            mFragmentLatest.showInterstitialAd();
        }
    }

    public void videoActivityFinished() {
        if (mFragmentLatest != null) {
            mFragmentLatest.videoActivityFinished();
        }
    }

    /**
     * Clears every tab highlight so the caller can set exactly one.
     */
    private void deselectTabs() {
        if (mButtonLatest != null) {
            mButtonLatest.setSelected(false);
        }

        if (mButtonYourTeam != null) {
            mButtonYourTeam.setSelected(false);
        }

        if (mButtonHomecoach != null) {
            mButtonHomecoach.setSelected(false);
        }

        if (mButtonTwitter != null) {
            mButtonTwitter.setSelected(false);
        }
    }

    /**
     * Each tab button found in the layout calls selectNavItem with its screen; missing buttons are
     * skipped.
     */
    private void addTabs()
    {
        mButtonLatest = (ImageView) findViewById(R.id.ic_tab_latest);

        if (mButtonLatest != null) {
            mButtonLatest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNavItem(NavBarButton.LATEST, 0);
                }
            });
        }

        mButtonYourTeam = (ImageView) findViewById(R.id.ic_tab_yourteam);

        if (mButtonYourTeam != null) {
            mButtonYourTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNavItem(NavBarButton.YOUR_TEAM, 0);
                }
            });
        }

        mButtonHomecoach = (ImageView) findViewById(R.id.ic_tab_homecoach);

        if (mButtonHomecoach != null) {
            mButtonHomecoach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNavItem(NavBarButton.HOMECOACH, 0);
                }
            });
        }

        mButtonTwitter = (ImageView) findViewById(R.id.ic_tab_social);

        if (mButtonTwitter != null) {
            mButtonTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNavItem(NavBarButton.SOCIAL, 0);
                }
            });
        }
    }

    @Override
    public void onTBFacebookComplete(final CommonsHttpOAuthConsumer consumer, final boolean quiet_login) {
        // runOnUiThread keeps the fragment and adapter updates on the main thread, whichever
        // thread the OAuth controller calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.onTBFacebookComplete(quiet_login);
                }

                if (mFragmentGameCards != null) {
                    mFragmentGameCards.onTBFacebookComplete(quiet_login);
                }

                // Game properties are reloaded after any login change, whether or not a game cards
                // fragment is live.
                GameCardsController.getInstance().reloadBaseGameProperties();

                if (mNavigationListAdapter != null) {
                    // Rebuilds the drawer entries so the Facebook login and logout items match the
                    // new state.
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBFacebookFail() {

    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Mirrors the login path: live fragments are told, game properties are reloaded and drawer
        // entries rebuilt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.onTBFacebookLogoutSuccess();
                }

                if (mFragmentGameCards != null) {
                    mFragmentGameCards.onTBFacebookLogoutSuccess();
                }

                GameCardsController.getInstance().reloadBaseGameProperties();

                if (mNavigationListAdapter != null) {
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBFacebookLogoutFail() {

    }

    @Override
    public void onTBFacebookCancelled() {

    }

    @Override
    public void onTBTwitterComplete(final CommonsHttpOAuthConsumer consumer, final boolean quiet_login) {
        // Twitter login follows the same steps as the Facebook login above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.onTBTwitterComplete(quiet_login);
                }

                if (mFragmentGameCards != null) {
                    mFragmentGameCards.onTBTwitterComplete(quiet_login);
                }

                GameCardsController.getInstance().reloadBaseGameProperties();

                if (mNavigationListAdapter != null) {
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBTwitterFail(com.drarivex.shared.engine.requests.OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception) {

    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Twitter logout follows the same steps as the Facebook logout above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.onTBTwitterLogoutSuccess();
                }

                if (mFragmentGameCards != null) {
                    mFragmentGameCards.onTBTwitterLogoutSuccess();
                }

                GameCardsController.getInstance().reloadBaseGameProperties();

                if (mNavigationListAdapter != null) {
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBTwitterLogoutFail() {

    }

    @Override
    public void onTBTwitterCancelled() {

    }

    @Override
    public void accessTokenRetrieved(final CommonsHttpOAuthConsumer consumer) {
        // Only the home coach and game cards fragments learn of a new access token; the consumer
        // argument is not used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.accessTokenRetrieved();
                }

                if (mFragmentGameCards != null) {
                    mFragmentGameCards.accessTokenRetrieved();
                }
            }
        });
    }

    @Override
    public void accessTokenRetrievalFailed(final int failstep) {
        // Only the home coach fragment is told of the failure, and the failing step number is not
        // passed on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentHomeCoach != null) {
                    mFragmentHomeCoach.accessTokenRetrieveFailed();
                }
            }
        });
    }
}
