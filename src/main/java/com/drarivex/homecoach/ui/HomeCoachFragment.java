/*
 * Hosts the play-along game screen and shows one GameController at a time in a holder view, chosen
 * from the live event state. Event data comes from two paths. A Timer polls the server with an
 * OAuth request whose result goes to the EventHandler, which has this fragment as its listener.
 * When shared config enables it, Socket.IO "state" pushes go straight to doServerUpdate.
 * doServerUpdate picks a controller through controllerForState and forwards the event to it and to
 * the friends panel. Votes go through a GameVoteHandler, and the last state, event id and intro
 * flag persist in preferences.
 */
package com.drarivex.homecoach.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.requests.EventHandler;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventJson.EventFriends;
import com.drarivex.game.engine.types.EventJson.FriendEventChoiceSet;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.EventPollJson.EventChoiceSet;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.engine.types.UserScoreJson;
import com.drarivex.game.engine.types.VoteResponseJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameAppNotAvailableController;
import com.drarivex.game.playalong.GameConnectionProblemController;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameLoadingController;
import com.drarivex.game.playalong.GameVoteHandler;
import com.drarivex.game.playalong.shared.FriendsPanel;
import com.drarivex.game.ui.fragments.FragmentGameAdsync;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.battles.BattlesController;
import com.drarivex.homecoach.blinds.BlindsDuringController;
import com.drarivex.homecoach.blinds.BlindsPreviewController;
import com.drarivex.homecoach.intro.HomeCoachFirstRunController;
import com.drarivex.homecoach.intro.HomeCoachIntroController;
import com.drarivex.homecoach.quiz.GameQuizController;
import com.drarivex.homecoach.rater.RaterController;
import com.drarivex.homecoach.results.ResultsController;
import com.drarivex.homecoach.song.SongAdvertController;
import com.drarivex.homecoach.song.SongDownloadController;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class HomeCoachFragment extends GameFragment
{
    /**
     * Passed to the EventHandler as its default request delay and returned by
     * getRequestDelaySuccess, so both places read the same value.
     */
    public static final int REQUEST_DELAY_SUCCESS 	= 3;
	/**
	 * Passed to the EventHandler as the number of failed requests it allows, and also reported
	 * through getRequestFailsAllowed.
	 */
	public static final int REQUEST_FAILS_ALLOWED 	= 3;
    /**
     * Preference keys. These three values are read once in onCreate and written back in onDestroy.
     * The intro flag is also written whenever it changes.
     */
    public static final String LAST_STATE			= "lastState";
    public static final String LAST_EVENT_ID			= "lastEventId";
    public static final String INTRO_SHOWN_FOR_EVENT	= "introShownForEvent";


    /**
     * Only set by activateNewcontroller, and cleared in onDestroyView. Many callbacks dereference
     * it, so they expect a view to exist.
     */
    private GameController      mActiveController;
	private MainActivityListener mMainActivityListener = null;
    private GameVoteHandler   	mGameVoteHandler 		= null;
    private FrameLayout         mHolderView;
    private FragmentGameAdsync  mAdsyncView;
	private EventHandler      	mEventHandler;
	/**
	 * Every controller the fragment can show. List order matters: state lookups take the first
	 * controller whose canHandleState matches, and the eight state controllers are added before
	 * the loading, error, intro and first-run controllers.
	 */
	private final ArrayList<GameController> mGameControllers = new ArrayList<GameController>();
    private GameConnectionProblemController mConnectionProblemController;
    private GameLoadingController         mLoadingController;
    private GameAppNotAvailableController mAppNotAvailableController;
    private HomeCoachIntroController mHomeCoachIntroController;
    private HomeCoachFirstRunController mHomeCoachFirstRunController;
	/**
	 * The timer and its task are only cancelled by stopPollTimer, never set back to null. After a
	 * stop, a new poll only starts when startPollTimer is called with forceNew true.
	 */
	private Timer				mPollTimer;
	protected FriendsPanel 		mFriendsPanel;
    private TimerTask           mPollTimerTask;
    private String              mLastState;
    private Menu                mMenu;
    /**
     * When set, this event is shown instead of the handler's last event. It is dropped once the
     * live state or event id moves on, or when back is pressed.
     */
    private EventJson mEventJsonOverride;
    private SocketIO mSocket;
    /**
     * Set in onPause and cleared in onResume. While true, doServerUpdate ignores every update,
     * including socket pushes.
     */
    private boolean mPaused;
    /**
     * Remembers the restart item's visibility, because restoreControllerForState can run before
     * the options menu exists. onCreateOptionsMenu applies it once the menu is inflated.
     */
    private boolean mShowRestartButton = false;
    /**
     * -1 means no event has been seen yet. It is compared with each incoming eventid to detect a
     * new event, which resets the intro flag.
     */
    private long mCurrentEventId = -1;
    private boolean mIntroShownForEvent = false;

    /**
     * Counts consecutive poll ticks that found no OAuth consumer. From the third such tick on,
     * every tick switches to the "not here" screen. It is reset as soon as a consumer is present.
     */
    private int mPollAttemptsWhileNotAuthed = 0;

    @Override
	protected int getLayoutId() {
		return R.layout.tab_homecoach;
	}

	public void setMainActivityListener(MainActivityListener listener)
	{
		mMainActivityListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // A retained instance keeps this object, its controllers, the event handler and the socket
        // across configuration changes. onCreate runs once while onCreateView runs again for each
        // new view.
        setRetainInstance(true);

        // Restores the previous session so that onCreateView can reopen the same controller. For
        // example, if mLastState was "blind_results", it asks restoreControllerForState for a
        // controller that handles that state.
        mCurrentEventId     = GameUtils.getLongPref    (LAST_EVENT_ID, -1);
        mLastState          = GameUtils.getStringPref  (LAST_STATE, "");
        mIntroShownForEvent = GameUtils.getBooleanPref (INTRO_SHOWN_FOR_EVENT, false);

		DJ.getDJ().setup();

        SharedConfigJson sharedConfig = SharedConfig.getInstance().getSharedConfigJson();
        // The socket is opened only when shared config enables it. Its "state" events feed
        // doServerUpdate in parallel with the poll timer.
        if(sharedConfig.serverSocketIOEnabled)
        {
            String accessPoint = "http://socket.example";

            connectToSocketIO(accessPoint, 80, sharedConfig.serverSocketIONamespace, sharedConfig.appUid, sharedConfig.serverAppSlug);
        }

		mEventHandler = new EventHandler();
		mEventHandler.setDefaultRequestDelay(REQUEST_DELAY_SUCCESS);
		mEventHandler.setListener(this); //Callbacks!!!
		mEventHandler.setRequestFailsAllowed(REQUEST_FAILS_ALLOWED);
		
		// Started here and again in every onResume. It is stopped in onStop and onDestroyView.
		mGameVoteHandler = new GameVoteHandler(this);
		mGameVoteHandler.startHandler();

        // State controllers
        GameQuizController quizController         = new GameQuizController(this);
        BlindsPreviewController blindsPreviewController = new BlindsPreviewController(this);
        BlindsDuringController blindsDuringController = new BlindsDuringController(this);
        BattlesController battlesController         = new BattlesController(this);
        ResultsController resultsController       = new ResultsController(this);
        RaterController raterController        = new RaterController(this);
        SongAdvertController songAdvertController   = new SongAdvertController(this);
        SongDownloadController songDownloadController = new SongDownloadController(this);

        mGameControllers.add       (quizController);
        mGameControllers.add       (blindsPreviewController);
        mGameControllers.add       (blindsDuringController);
        mGameControllers.add       (battlesController);
        mGameControllers.add       (resultsController);
        mGameControllers.add       (raterController);
        mGameControllers.add       (songAdvertController);
        mGameControllers.add       (songDownloadController);

        mConnectionProblemController = new GameConnectionProblemController(this);
        mLoadingController   = new GameLoadingController(this);
        mAppNotAvailableController  = new GameAppNotAvailableController(this);
        mHomeCoachIntroController = new HomeCoachIntroController(this);
        mHomeCoachFirstRunController = new HomeCoachFirstRunController(this);

        // These non-state controllers are added after the state controllers, so a state that one
        // of the eight handles is never claimed by one of these.
        mGameControllers.add(mLoadingController);
        mGameControllers.add(mConnectionProblemController);
        mGameControllers.add(mAppNotAvailableController);
        mGameControllers.add(mHomeCoachIntroController);
        mGameControllers.add(mHomeCoachFirstRunController);

        // Without this, onCreateOptionsMenu is not called, mMenu stays null, and the restart and
        // share visibility setters do nothing.
        setHasOptionsMenu(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.tab_game, menu);

        // Kept so that later visibility changes can find items. Until this runs,
        // setRestartMenuItemVisible and setShareMenuVisible are no-ops.
        mMenu = menu;

        setRestartMenuItemVisible(mShowRestartButton);

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both actions only do something when the matching controller is active. The item is never
        // reported as consumed here; the result always comes from the superclass.
        int id = item.getItemId();

        if (id == R.id.menu_restart) {
            doRestartBlindsPreviewGame();
        } else if(id == R.id.menu_share) {
            doShareBlindsSummary();
        }

        return super.onOptionsItemSelected(item);
    }

    public void doRestartBlindsPreviewGame() {

        // The restart popup belongs to BlindsPreviewController. In any other state the menu action
        // is ignored.
        if(mActiveController instanceof BlindsPreviewController) {
            ((BlindsPreviewController)mActiveController).showRestartGamePopup();
        }
    }

    public void doShareBlindsSummary() {

        // Sharing is handled by BlindsDuringController, so the share item does nothing while
        // another controller is shown.
        if(mActiveController instanceof BlindsDuringController) {
            ((BlindsDuringController)mActiveController).shareResult();
        }
    }

    public void updateFriendsPanel()
    {
        // Reads both login states on each call, so the panel reflects logins and logouts that
        // happened while the fragment was paused.
        boolean facebook_connected = OAuthController.getInstance().isFBConnected();
        boolean twitter_connected  = OAuthController.getInstance().isTwitterConnected();

        if(mFriendsPanel != null)
        {
            mFriendsPanel.updateLoginStates(facebook_connected, twitter_connected);
        }

        if(mFriendsPanel != null)
        {
            mFriendsPanel.updatePlayer();
        }
    }

    /**
     * Has no effect before onCreateOptionsMenu or after onDestroy, while mMenu is null. A missing
     * item is ignored too.
     */
    public void setRestartMenuItemVisible(boolean visible) {

        if(mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_restart);

            if(item != null) {
                item.setVisible(visible);
            }
        }
    }

    public void setShareMenuVisible(boolean visible) {
        if(mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_share);

            if(item != null) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Synchronized with startPollTimer, so a restart cannot interleave with a cancel. Cancelling
     * the Timer also discards its scheduled tasks.
     */
    public synchronized void stopPollTimer()
    {
        if(mPollTimer != null)
        {
            mPollTimer.cancel();
        }

        if(mPollTimerTask != null)
        {
            mPollTimerTask.cancel();
        }
    }

    /**
     * Uses serverPollInterval from the game config, in seconds.
     */
    public synchronized void startPollTimer(boolean forceNew)
    {
        startPollTimer(forceNew, GameConfig.getInstance().getGameConfigJson().serverPollInterval);
    }

    public synchronized void startPollTimer(boolean forceNew, int pollInterval)
    {
        // A cancelled java.util.Timer rejects new tasks, so a forced start cancels the old timer
        // and always builds a new one. This is why onResume passes true.
        if(forceNew)
        {
            stopPollTimer();
        }

        if(mPollTimer == null || forceNew)
        {
            mPollTimer = new Timer();

            // Runs on the Timer's own background thread, not the UI thread. Screen changes from
            // here go through activateSorryWeAreNotHere, which posts to the UI thread.
            mPollTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if(OAuthController.getInstance().Consumer() == null)
                    {
                        // The counter keeps growing after 3. For example, ticks 3, 4 and 5 without
                        // a consumer each call activateSorryWeAreNotHere again.
                        if(++mPollAttemptsWhileNotAuthed >= 3) activateSorryWeAreNotHere();
                    }
                    else
                    {
                        mPollAttemptsWhileNotAuthed = 0;

                        OAuthServerRequestTask<EventJson> get = new OAuthServerRequestTask<EventJson>(mEventHandler);
                        // Shared config is fetched with the true flag on every tick before the
                        // poll URL is read. Menu edits made by handleUserClickedDebugOption change
                        // the fields that URL is built from.
                        String accessPoint  = SharedConfig.getInstance().getSharedConfigJson(true).getServerPollUrl();
                        // The request bypasses the HTTP cache and sends its parsed EventJson to
                        // mEventHandler.
                        get.execute(new OAuthServerRequest<EventJson>(accessPoint,
                                Http.CacheMode.FORCE_DONT_USE,
                                OAuthController.getInstance().Consumer(),
                                new JsonParser<EventJson>(EventJson.class),
                                mEventHandler));

                        try
                        {
                            // Block until the request completes
                            Log.debug(getClass(), "mPollTimerTask PRE-get.get();");
                            // Waiting for the result keeps requests from overlapping on the single
                            // Timer thread. With a 5 s interval and a 7 s request, the next poll
                            // starts right after this one ends rather than alongside it.
                            get.get();
                            Log.debug(getClass(), "mPollTimerTask POST-get.get();");
                        }
                        catch (InterruptedException e)
                        {
                            Log.debug(getClass(), e.toString());
                        }
                        catch(ExecutionException e)
                        {
                            Log.debug(getClass(), e.toString());
                        }
                    }
                }
            };

            // The first poll runs at once, then at pollInterval seconds converted to milliseconds.
            // For example, 5 becomes 5000 ms. The schedule is fixed-delay, so a slow tick pushes
            // the later ones back.
            mPollTimer.schedule(mPollTimerTask, 0, pollInterval * 1000);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The superclass may return no view, and then no child views or controllers are set up.
		if(view == null) return null;

        mHolderView = (FrameLayout) view.findViewById(R.id.layout_container);

        FrameLayout adsyncContainer = (FrameLayout)view.findViewById(R.id.adsync_container);
        // Inflated without attaching and then added to its own container. This fragment is its
        // listener, for closing the ad and starting activities.
        mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, container, false);
        mAdsyncView.setListener(this);
        adsyncContainer.addView(mAdsyncView);

		RelativeLayout friends_panel = (RelativeLayout) view.findViewById(R.id.game_friends_panel);
		mFriendsPanel = (FriendsPanel) inflater.inflate(R.layout.game_friendspanel, container, false);

		if(mFriendsPanel != null)
		{
			mFriendsPanel.setParent(this);
			friends_panel.addView(mFriendsPanel);
			// Starts with both logins shown as off. onResume later calls updateFriendsPanel with
			// the real OAuth states.
			mFriendsPanel.updateLoginStates(false, false);
		}

		/*------------------------------------------
		*	If there is already an event, refresh all the controllers
		*-------------------------------------------*/
		if(mEventHandler != null && mEventHandler.getLastEvent() != null)
		{
			// Re-sends the retained event to the controllers. After a rotation, onPause has set
			// mPaused, so doServerUpdate returns at once. The saved mLastState branch below then
			// chooses the screen.
			doServerUpdate(mEventHandler.getLastEvent());
		}

        GameConfigJson gameSharedJson = GameConfig.getInstance().getGameConfigJson();
        // The checks run in priority order. The app-unavailable flag beats any saved state. A
        // saved state beats the loading or connection screens. Re-deriving from the current event
        // happens only when a controller is already active and nothing was saved.
        if(gameSharedJson.appNotAvailable)
        {
            activateAppNotAvailable();
        }
        else
        if(mLastState != null && !mLastState.isEmpty())
        {
            GameController controller = restoreControllerForState(mLastState);
            changeController(controller, mLastState);
        }
		else
		if(mActiveController == null)
		{
			if(Utils.hasInternet())
			{
				activateLoading();
			}
			else
			{
                activateConnectionProblem();
			}
		}
        else if(getEventJson() != null)
        {
            GameController controller = controllerForState(getEventJson());
            changeController(controller, getEventJson().state);
        }

		return view;
	}

	@Override
	public void onPause()
	{
        // Set before the timer stops and the controller pauses, so any socket or queued update
        // arriving after this point is dropped.
        mPaused = true;

		stopPollTimer();

		if(mActiveController != null)
		{
			mActiveController.onPause();
		}
		 
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

        mPaused = false;

		// Always forces a new timer, because onPause cancelled the previous one. The first poll
		// runs immediately.
		startPollTimer(true);
		
		if(mGameVoteHandler != null)
		{
			mGameVoteHandler.startHandler();
		}

		updateFriendsPanel();

		if(mActiveController != null)
		{
			mActiveController.onResume();
		}

		// The sponsor logo tracking event is sent on every resume on phones, and never on tablets.
		if(Utils.isTablet() == false)  SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
	}

	@Override
	public void onStop()
	{
        // Stops every controller but keeps them alive, so a later onResume or doServerUpdate can
        // restart them without recreating them.
        stopAllBut(null);

		if(mGameVoteHandler != null)
		{
			mGameVoteHandler.stopHandler();
		}

		super.onStop();
	}

    @Override
    public void onDestroyView()
    {
        if(mGameVoteHandler != null)
        {
            mGameVoteHandler.stopHandler();
        }

        mFriendsPanel = null;

        // Detaches the controller views from the holder before it is released, so a new view can
        // add them again.
        mHolderView.removeAllViews();
        mHolderView = null;

        // Cleared so that the next onCreateView chooses a controller again instead of reusing one
        // whose view is gone.
        mActiveController = null;

        mAdsyncView.onAdsyncDestroy();
        mAdsyncView = null;
        
        super.onDestroyView();
    }


    @Override
	public void onDestroy()
	{
		stopPollTimer();

        if(mSocket != null)
        {
            mSocket.disconnect();
            mSocket = null;
        }

        // Passing null matches no controller, so every controller is stopped and destroyed, and
        // its view is torn down if it has one.
        destroyAllBut(null);

        mMenu = null;

        // mLastState is written only when non-null. The event id and intro flag are always
        // written, so the next onCreate can restore them.
        if(mLastState != null)
        {
            GameUtils.saveStringPref ( LAST_STATE, mLastState);
        }
        GameUtils.saveLongPref    ( LAST_EVENT_ID, mCurrentEventId );
        GameUtils.saveBooleanPref ( INTRO_SHOWN_FOR_EVENT, mIntroShownForEvent );

		super.onDestroy();
	}

	public void changeController(GameController newController, String state)
	{
        // An empty state skips the analytics event but still counts the state-change interaction.
        // For example, changeController(c, "") only calls interactionSeenEventStateChange.
        if(state.length() > 0)
        {
            Map<String, String> params = AppAnalytics.getInstance().buildParams ("state", state );
            AppAnalytics.getInstance().onLogEvent ( "Playalong: State changed", params );
        }

        AppAnalytics.getInstance().interactionSeenEventStateChange();

        // Destroys the old controller before the new one starts. The order matters because both
        // share mHolderView and the friends panel.
        destroyAllBut(newController);
        activateNewcontroller(newController);
	}

    /**
     * Works by reference. null keeps nothing, and the kept controller is left untouched.
     * onDestroyView is called only on controllers that currently have a view.
     */
    public void destroyAllBut(GameController newController) {

        // Go through each controller
        for(GameController controller : mGameControllers)
        {
            // If it is one we want to keep, lose this bit.
            if(controller != newController)
            {
                controller.onStop();
                controller.onDestroy();

                if(controller.getView() != null)
                {
                    controller.onDestroyView();
                }
            }
        }
    }

    public void stopAllBut(GameController newController) {
        for(GameController controller : mGameControllers)
        {
            if(controller != newController) {
                controller.onStop();
            }
        }
    }

	private void activateNewcontroller(GameController newController)
	{
		// If there is no view yet (mHolderView null), nothing changes, including
		// mActiveController. The previous controller has already been destroyed by
		// changeController at that point.
		if(newController != null && mHolderView != null)
		{
			mActiveController = newController;

            if(!Utils.isTablet()) {
                // On phones, the restart item is shown only for BlindsPreviewController. Tablets
                // leave it as it was.
                setRestartMenuItemVisible(mActiveController instanceof BlindsPreviewController);
            }

			mHolderView.removeAllViews();
            // start builds the controller's view, so getView is only valid after this call and
            // before the view is added.
            mActiveController.start(getActivity().getLayoutInflater());
			mHolderView.addView(mActiveController.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			mFriendsPanel.setPanelType(mActiveController.statusPanelType());

			// A controller that starts without any event gets no serverUpdate here. It waits for
			// the next doServerUpdate.
			if(getEventJson() != null)
			{
				mActiveController.serverUpdate(getEventJson());
				refreshFriendsPanel(getEventJson());
			}
		}
	}

	public void activateAppNotAvailable() {

        changeController(mAppNotAvailableController, "appnotavailable");
	}
	
	public void activateLoading() {

        changeController(mLoadingController, "loading");
	}

	/**
	 * Used only when restoring a saved state string, without a live event. It checks no intro,
	 * profile or advert rules, just which controller claims the state, falling back to the intro
	 * controller.
	 */
	public GameController restoreControllerForState(String state) {

        GameController controller;

        if(Utils.hasInternet())
        {
            // The first match in list order wins, so state controllers are preferred over the
            // fallback controllers added after them.
            for(GameController loopController : mGameControllers) {

                if (loopController.canHandleState(state))
                {
                    controller = loopController;

                    // For phones restore the restart game button if necessary
                    if(!Utils.isTablet())
                    {
                        // Show or hide the restart game button based on the state
                        mShowRestartButton = controller instanceof BlindsPreviewController;
                        // mShowRestartButton is stored as well, because the menu may not exist
                        // yet. onCreateOptionsMenu applies the stored value later.
                        setRestartMenuItemVisible(mShowRestartButton);
                    }

                    return controller;
                }
            }

            return mHomeCoachIntroController;
        }
        else
        {
            controller = mConnectionProblemController;
        }

        return controller;
    }
    
	/**
	 * The checks are ordered: no internet, then no event, then intro not yet shown, then
	 * incomplete profile, then advert, then the first controller claiming event.state. The intro
	 * controller is the fallback when none claims it.
	 */
	public GameController controllerForState(EventJson event)
	{
        GameController controller;
        
		if(Utils.hasInternet() == false)
		{
			controller = mConnectionProblemController;
		}
		else
		if(event == null)
		{
			controller = mLoadingController;
		}
        else
		{
            // Side effects happen before any controller is chosen. The next_show preference is
            // replaced on every event, and is set to null when the value is missing or empty.
            if(event.data != null)
			{
				if(event.data.next_show != null && !event.data.next_show.isEmpty())
				{
					GameUtils.saveStringPref("next_show", event.data.next_show);
				}
                else
                {
                    GameUtils.saveStringPref("next_show", null);
                }

				if(Utils.isTablet() && mMainActivityListener != null)
				{
					mMainActivityListener.updateTabletNextShowBanner();	
				}
			}

            // The echo mode is "pre-tx" only when show_type equals "blind_pre", ignoring case. Any
            // other or missing show type gives "playalong".
            if(event.data != null && event.data.show_type != null && event.data.show_type.equalsIgnoreCase("blind_pre")) {
                GameUtils.setEchoMode("pre-tx");
            } else {
                GameUtils.setEchoMode ( "playalong" );
            }

            // Every new event id resets this flag in doServerUpdate, so the intro is shown once
            // per event until handleIntroDismissed sets the flag.
            if(!mIntroShownForEvent) {

                controller = mHomeCoachIntroController;

            } else if(shouldShowProfileEntry(event)) {

                // mLastState is set here because "enter_profile" is not a server state. Saving it
                // lets restoreControllerForState reopen the first-run controller.
                mLastState = "enter_profile";
                controller = mHomeCoachFirstRunController;

            } else {

                String state = event.state;

                // During an advert, the loading controller stays underneath. The ad overlay is
                // only opened when isNewUrl reports a URL not shown yet, so repeated advert polls
                // do not reopen it.
                if(state.equals("advert")) {

                    if(event.data != null) {
                        if (mAdsyncView != null && mAdsyncView.isNewUrl(event.getAdvertURL())) {
                            mAdsyncView.showAdsync(event.getAdvertURL(), event.data.user_close, event.data.position, event.data.close_text, event.data.distance);
                        }
                    }

                    controller = mLoadingController;

                } else {

                    if(mAdsyncView != null) {
                        // On leaving the advert state, the ad view is given the chance to show its
                        // close control. After that, the normal state lookup runs.
                        mAdsyncView.showCloseIfNeeded();
                    }

                    controller = mHomeCoachIntroController;

                    for(GameController loopController : mGameControllers) {
                        if (loopController.canHandleState(state)) {
                            controller = loopController;
                            break;
                        }
                    }
                }
            }
		}

		return controller;
	}

    private boolean shouldShowProfileEntry(EventJson result) {
        // True only when both avatar_url and name are present and at least one of them is empty.
        // For example, name "" with any avatar gives true. A null name gives false, so a missing
        // field never triggers profile entry.
        return result != null && result.data != null && result.data.user != null && result.data.user.avatar_url != null && result.data.user.name != null && (result.data.user.avatar_url.isEmpty() || result.data.user.name.isEmpty());
    }

    @Override
    public void activateOfflineRater(boolean over_capacity) {

        if(mAdsyncView != null) mAdsyncView.showCloseIfNeeded();

        // Changes controller only when the intro controller is not already showing. It then always
        // pushes a null update so that the intro shows its "not here" content.
        if(mActiveController != mHomeCoachIntroController) {
            changeController(mHomeCoachIntroController, "not_here");
        }
        mHomeCoachIntroController.safeServerUpdate(null);

        if(over_capacity) {
            // The toast text comes from the serverOverCapacity field of the shared config.
            Toast.makeText(AppContextProvider.getContext(), SharedConfig.getInstance().getSharedConfigJson().serverOverCapacity, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void activateSorryWeAreNotHere() {
        if(getActivity() != null)
        {
            // Posted to the UI thread because the poll task calls this from the Timer thread.
            // Nothing happens when the fragment is detached from its activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeController(mHomeCoachIntroController, "not_here");
                    mHomeCoachIntroController.safeServerUpdate(null);
                }
            });
        }
    }

    @Override
	public void activateConnectionProblem()
	{
		if(getActivity() != null)
		{				
			// Also posted to the UI thread, because it can be triggered from background callbacks.
			// It is skipped if the fragment has no activity.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					changeController(mConnectionProblemController, "no_connection");
				}
			});				
		}
	}
	
	@Override
	public void doServerUpdate(EventJson jsonObject)
	{
        if(!mPaused) {
            // The override is dropped when the live event's state (ignoring case) or its eventid
            // differs from the incoming one. A call that passes getLastEvent itself, as
            // overrideEventJson does, always matches and keeps the override.
            if(mEventHandler.getLastEvent() != null && mEventJsonOverride != null &&
                    (!mEventHandler.getLastEvent().state.equalsIgnoreCase(jsonObject.state) || mEventHandler.getLastEvent().eventid != jsonObject.eventid)) {
                mEventJsonOverride = null;
            }

            // Compared with the previous id, before it is replaced below. The reset is written to
            // preferences at once, but the id itself is only saved in onDestroy.
            if(mCurrentEventId != jsonObject.eventid) {
                mIntroShownForEvent = false;
                GameUtils.saveBooleanPref ( INTRO_SHOWN_FOR_EVENT, false );
            }

            // The override wins over live data. Event id, state, controller choice and forwarded
            // data all come from jsonToUse.
            EventJson jsonToUse = mEventJsonOverride != null ? mEventJsonOverride : jsonObject;

            if(jsonToUse != null) {
                mCurrentEventId = jsonToUse.eventid;
                mLastState = jsonToUse.state;
            }

            GameController controller = controllerForState(jsonToUse);

            // The controller's saved preferences are restored only when the controller actually
            // changes. An update for the current controller just reaches serverUpdate below.
            if(controller!=mActiveController && jsonToUse != null) {
                controller.restoreFromSavedPrefs();
                changeController(controller , jsonToUse.state);
            }

            // Runs for every update, including the one that just switched controllers. In that
            // case the new controller receives the event twice, once through activateNewcontroller
            // and once here.
            mActiveController.serverUpdate(jsonToUse);
            refreshFriendsPanel(jsonToUse);

            if(jsonToUse != null && jsonObject.state != null && Utils.isTablet() == false) {
                // On phones, the share item is visible only in the "blind_results" state, ignoring
                // case, and is hidden again on the next update in any other state.
                setShareMenuVisible ( jsonToUse.state.equalsIgnoreCase ( "blind_results" ) );
            }
        }
	}

    private EventJson getEventJson() {
        // Every read of the current event goes through this method, so friend borders, the panel
        // and new controllers see the override while it is set.
        return mEventJsonOverride != null ? mEventJsonOverride : mEventHandler.getLastEvent();
    }

	@Override
    public void updateFromPostCall(final VoteResponseJson jsonObject)
    {
        if(getActivity() != null)
		{
			// The vote response is handled on the UI thread because it touches views and shows
			// toasts. Nothing is done without a poll in the response.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
                    if (jsonObject != null && jsonObject.poll != null) {

                        // Update the fragment's user info if it has arrived
                        if(jsonObject.user != null && jsonObject.user.score > 0) {

                            GameUtils.setUserScore(jsonObject.user.score);

                            TextView userScore = (TextView)mHolderView.findViewById(R.id.your_score_points);
                            GameUtils.getAnimatedScoreIfNew(userScore);
                        }

                        // Being added to a team takes precedence. The team-full toast only appears
                        // when that is false, and at most once per poll event_id, tracked by a
                        // preference key that ends in that id.
                        if(jsonObject.added_to_team && jsonObject.poll != null && jsonObject.poll.data != null && jsonObject.poll.data.contestant != null && jsonObject.poll.data.contestant.short_name != null)
                        {
                            showAddedToTeamToast(jsonObject.poll.data.contestant.short_name);
                        }
                        else if (jsonObject.team_full && !GameUtils.getBooleanPref("team_full_shown_for_event_" + jsonObject.poll.event_id, false)) {
                            showTeamFullToast();
                            GameUtils.saveBooleanPref("team_full_shown_for_event_" + jsonObject.poll.event_id, true);
                        }
                    }
				}
			});
		}
    }
	
	public void refreshFriendsPanel(EventJson result)
	{
		if (mFriendsPanel != null)
		{
			// Passes the index of the poll the active controller is showing, so the panel shows
			// friends for that poll. It expects mActiveController to be set.
			mFriendsPanel.serverUpdate(result, mActiveController.getCurrentShowingPollIndex());
		}
	}
	
	@Override
    public void refreshFriendsPanel()
    {
        refreshFriendsPanel(getEventJson());
    }

	@Override
	public long getCurrentEventId()
	{
		return mCurrentEventId;
	}

	@Override
	public int getRequestFailsAllowed()
	{
		return REQUEST_FAILS_ALLOWED;
	}

	@Override
	public int getRequestDelaySuccess()
	{
		return REQUEST_DELAY_SUCCESS;
	}

	@Override
	public void requestFailAuthorisedInvalid(String reason)
	{

	}

	public void onTBFacebookComplete(final boolean quiet)
	{
		if(getActivity() != null)
		{
			// Runs on the UI thread. It refreshes the player and lets the active controller react
			// to the login. quiet suppresses only the toast.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					updatePlayer();

					if(mActiveController != null)
					{
						mActiveController.onFacebookAuthenticated();
					}

                    if(!quiet) {
                        Toast.makeText(AppContextProvider.getContext(), R.string.toast_signed_in_to_facebook, Toast.LENGTH_SHORT).show();
                    }
                }
			});
		}
	}

	public void onTBFacebookLogoutSuccess()
	{
		updatePlayer();
	}

	/**********************************************************************************
	* Twitter Handling.
	**********************************************************************************/
	
	public void onTBTwitterComplete(final boolean quiet)
	{
        // The sign-in toast shows only on phones when not quiet. updatePlayer below always runs,
        // on the calling thread.
        if((!Utils.isTablet()) && !quiet && getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.toast_signed_in_to_twitter, Toast.LENGTH_SHORT).show();
                }
            });
        }

        updatePlayer();
    }

    public void onTBTwitterLogoutSuccess()
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if(!Utils.isTablet()) {
                        Toast.makeText(AppContextProvider.getContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
                    }
                    updatePlayer();
                }
            });
        }
    }

    /**********************************************************************************
     * OAuth token callbacks
     **********************************************************************************/

    public void accessTokenRetrieved()
    {
        // A new access token restarts polling at once, so the poll task finds a consumer and its
        // counter of failed attempts resets.
        startPollTimer(true);
    }

    public void accessTokenRetrieveFailed()
    {
        // Without a token, polling cannot authenticate, so the screen shows the "not here" state
        // right away instead of waiting for three failed ticks.
        activateSorryWeAreNotHere();
    }
/**********************************************************************************
* Player Handling.
**********************************************************************************/

	private void updatePlayer()
	{
		if(mFriendsPanel != null) mFriendsPanel.updatePlayer();
		// updateFriendsPanel also pushes the current login states to the panel.
		updateFriendsPanel();
	}
	
	public int getFriendCircleColorForChoice(String name)
	{
		// The default border colour is used when there is no active controller or the choice name
		// is null or empty. getBorderResourceForFriend relies on this for null friends by passing
		// "".
		return (mActiveController == null || name == null || name.isEmpty()) ? R.color.social_item_border_default : mActiveController.getFriendCircleColorForChoice(name);
	}
	
	public int getFriendCircleColorForValue(int value)
	{
		return mActiveController == null ? R.color.social_item_border_default : mActiveController.getFriendCircleColorForValue(value);
	}
	
    @Override
    public int getBorderResourceForFriend(EventFriends friend, int pollIndex)
    {
        int borderColourToUse;

        if(friend == null) {
            borderColourToUse = getFriendCircleColorForChoice("");
        } else {

            // The poll at pollIndex comes from the current event, which may be the override. A
            // missing poll or missing friend choices keep the default colour.
            EventPollJson eventPoll = getEventJson().getPoll(pollIndex);
            borderColourToUse = R.color.social_item_border_default;

            if (eventPoll != null && friend.choice_set != null) {
                if(eventPoll.isNumericPoll()) {

                    // Numeric polls key the friend's choices by the poll id as a string. For
                    // example, poll 42 looks up "42", and that choice's value picks the colour.
                    EventJson.FriendEventChoiceSet choiceSet = friend.choice_set.get(Long.toString(eventPoll.id));
                    if(choiceSet != null) borderColourToUse = getFriendCircleColorForValue(choiceSet.value);

                } else {

                    // The break only leaves the inner loop. If several of the friend's choices
                    // match this poll, the last match found decides the colour.
                    for (FriendEventChoiceSet friendchoice : friend.choice_set.values()) {

                        if (friendchoice != null && friendchoice.choice_id != null && eventPoll.choice_set != null) {

                            long friendchoiceid = friendchoice.choice_id;

                            for (EventPollJson.EventChoiceSet pollchoice : eventPoll.choice_set) {
                                if (pollchoice != null && pollchoice.id == friendchoiceid) {

                                    borderColourToUse = getFriendCircleColorForChoice(pollchoice.choice);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return borderColourToUse;
    }

    public boolean backPressed() {

        boolean consumed = false;

        // Back is consumed only while an override is showing. Clearing it and replaying the last
        // live event returns to the live screen, and otherwise the caller handles back.
        if(mEventJsonOverride != null) {
            mEventJsonOverride = null;
            doServerUpdate(mEventHandler.getLastEvent());
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void overrideEventJson(EventJson json) {

        // The override is set first, then the live event is replayed. doServerUpdate keeps the
        // override because that event matches itself, and shows the override instead.
        mEventJsonOverride = json;

        doServerUpdate(mEventHandler.getLastEvent());
    }

    @Override
    public void handleIntroDismissed() {

        // Saved at once, so a restart during the same event does not show the intro again. The
        // next controller is then derived from the last polled event.
        mIntroShownForEvent = true;
        GameUtils.saveBooleanPref ( INTRO_SHOWN_FOR_EVENT, true );

        EventJson currentEvent = mEventHandler.getLastEvent();

        GameController controller = controllerForState(currentEvent);
        changeController(controller, currentEvent.state);
    }

    @Override
    public void updateFriendsPanelStyle(GameController controller) {
        mFriendsPanel.setPanelType(controller.statusPanelType());
    }

    /**
     * Finds the current user's own entry among the friends whose choices match a choice of a
     * current poll. It returns null when there are no polls, no friends, or no entry flagged me.
     * As a side effect, every friend is marked friend = true.
     */
    public static EventFriends extractMyChoicesFromFriends(EventJson result)
	{
		//Short circuit unsupported polls...
		if (result.data.polls == null) { return null; }
		
		// Creates an empty pool for each choice id of each current poll. A friend's choice whose
		// id is not here is skipped below.
		HashMap<Long, List<EventFriends>> friendPool = new HashMap<Long, List<EventFriends>>();
		
		for (EventPollJson p : result.data.polls)
		{
			for (EventChoiceSet c : p.choice_set)
			{
				friendPool.put(c.getChoiceID(), new ArrayList<EventFriends>());
			}
		}
		
		//Sort friends into a pool based on choice_ID.
		HashMap<String, EventFriends> friendsMap = result.getFriends();

        if (friendsMap != null) {

            for (EventFriends f : result.getFriends().values()) {
                //Set their friend status
                f.friend = true;

                if (f.choice_set == null) continue;

                // A friend with several matching choices is added to each pool, so the flattened
                // list can hold them more than once. Only the first "me" is returned.
                for (FriendEventChoiceSet choice : f.choice_set.values()) {
                    List<EventFriends> choicePool = friendPool.get(choice.choice_id);
                    if (choicePool != null) {
                        choicePool.add(f); //Might be null with archived questions!
                    }
                }
            }

            //They may be old choice_ids, so rebuild the user pair according to the server's info.
            List<EventFriends> endFriendPool = new ArrayList<EventFriends>();
            // Pools are flattened in poll and choice order, so the returned entry is the first
            // "me" found in that order.
            if (result.data.polls != null ) {
                for (EventPollJson p : result.data.polls) {
                    for (EventChoiceSet c : p.choice_set) {
                        endFriendPool.addAll(friendPool.get(c.getChoiceID()));
                    }
                }
            }

            //Find the user!
            for (EventFriends f : endFriendPool) {
                if (f.me) {
                    return f; //The user
                }
            }
        }

        //No Myself in friendPool
        return null;
	}

    @Override
    public void requestSuccess(JSONObject result) {

        if(mFriendsPanel != null)
        {
            mFriendsPanel.updatePlayer();
        }
    }

    @Override
    public void resetUsersAvatarBorder() {
        setUsersAvatarBorder(R.color.social_item_border_default);
    }

    @Override
    public void setUsersAvatarBorder(int colorToUse) {
        if(mFriendsPanel != null) {
            mFriendsPanel.setUsersAvatarBorder(colorToUse);
        }
    }

    @Override
    public void setUserAvatarDualBorder(int colorToUseLeft, int colorToUseRight) {
        if(mFriendsPanel != null)
        {
            mFriendsPanel.setUsersAvatarDualBorder(colorToUseLeft, colorToUseRight);
        }
    }

    private void showPlayalongDebugSettings()
    {
        GameConfigJson gameSharedJson = GameConfig.getInstance().getGameConfigJson();

        // At least two entries are required. Entry 0 provides the dialog title, and the items are
        // titles of entries whose debug flag is false, followed by "Cancel".
        if(gameSharedJson.playalongDebugMenu == null || gameSharedJson.playalongDebugMenu.length < 2) return;

        int size = gameSharedJson.playalongDebugMenu.length;
        String dialogTitle = gameSharedJson.playalongDebugMenu[0].title;
        String[] menuItems = new String[size];

        int cursor = 0;

        for(GameConfigJson.ConfigDebugEntry entry : gameSharedJson.playalongDebugMenu)
        {
            if(!entry.debug)
            {
                menuItems[cursor++] = entry.title;
            }
        }

        menuItems[cursor++] = "Cancel";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        builder.setItems(menuItems, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                handleUserClickedDebugOption(item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void handleUserClickedDebugOption(int selected)
    {
        GameConfigJson gameSharedJson = GameConfig.getInstance().getGameConfigJson();

        // The clicked index is shifted by one to skip entry 0. An index whose shifted value is
        // past the end is ignored. For example, with 3 entries, only clicks 0 and 1 are applied.
        if(gameSharedJson.playalongDebugMenu == null || gameSharedJson.playalongDebugMenu.length <= selected+1) return;

        GameConfigJson.ConfigDebugEntry configEntry = gameSharedJson.playalongDebugMenu[selected+1];

        SharedConfigJson sharedconfig = SharedConfig.getInstance().getSharedConfigJson();
        // Edits the shared config object in place. The next poll tick reads its server URL from
        // these fields.
        sharedconfig.serverAccesspoint = configEntry.host;
        sharedconfig.serverApiPath = configEntry.apipath;
        sharedconfig.serverAppSlug = configEntry.slug;
        sharedconfig.serverPollState = configEntry.pollpath;
    }

    @Override
    public void doUserScoreUpdate(UserScoreJson jsonObject) {
        // The score is stored as given, and the rank is clamped by saveRank.
        saveScore(jsonObject.score);
        saveRank(jsonObject.rank);
    }

    @Override
    public void doUserScoreError() {
    }

    @Override
    public ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }

    @Override
    public FriendsPanel getFriendsPanel() {
        return mFriendsPanel;
    }

    @Override
    public void voteOnPoll(EventPollJson.EventChoiceSet chosen) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.voteOnPoll(chosen);
        }
    }

    @Override
    public void voteOnNumericPoll(String serverVote, Integer value) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.voteOnNumericPoll(serverVote, value);
        }
    }

    @Override
    public void addChoiceSetToPool(EventPollJson.EventChoiceSet[] eventChoiceSet) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.addChoices(eventChoiceSet);
        }
    }

    @Override
    public void incrementChoiceValueAndUpdate(EventJson eventJson, long id, int increment) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.incrementChoiceValueAndUpdate(eventJson, id, increment);
        }
    }

    @Override
    public void updateEventWithPendingValues(EventJson eventJson) {
    }

    public void saveScore(int score) {
        GameUtils.setUserScore (score);
    }
    public void saveRank(int rank) {
        // A negative rank is stored as 1. For example, -1 becomes 1, while 0 and positive values
        // are kept.
        GameUtils.setUserRank ((rank < 0) ? 1 : rank );
    }

    private void connectToSocketIO(String accesspoint, int port, String namespace, String appId, String slug)
    {
        // The slug is cut at its first "/" only when that slash is not at position 0. For example,
        // "quiz/live" becomes "quiz", while "/live" stays as it is.
        int idx = slug.indexOf("/");

        String plainslug = slug;

        if(idx > 0)
        {
            plainslug = slug.substring(0, idx);
        }

        try
        {
            // The URL is formed as accesspoint:port/namespace. A malformed result ends up in the
            // catch below and leaves mSocket null.
            SocketIO socket = new SocketIO(accesspoint + ":" + String.valueOf(port) + "/" + namespace);
            mSocket = socket;
            // The connection callback only logs connect, disconnect, errors and messages. Just
            // named events are acted on.
            socket.connect(new IOCallback()
            {
                @Override
                public void onMessage(JSONObject json, IOAcknowledge ack)
                {
                    Log.debug(getClass(), "SocketIO:onMessage");
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack)
                {
                    Log.debug(getClass(), "SocketIO:onMessage");
                }

                @Override
                public void onError(SocketIOException socketIOException)
                {
                    Log.debug(getClass(), "SocketIO:onError");
                }

                @Override
                public void onDisconnect()
                {
                    Log.debug(getClass(), "SocketIO:onDisconnect");
                }

                @Override
                public void onConnect()
                {
                    Log.debug(getClass(), "SocketIO:onConnect");
                }

                @Override
                public void on(String event, IOAcknowledge ack, Object... args)
                {
                    Log.debug(getClass(), "" + (args.length > 0 ? args[0] : ""));

                    // Only "state" events with at least one argument are handled. The first
                    // argument is parsed into an EventJson and passed to doServerUpdate on the UI
                    // thread, and skipped when there is no activity.
                    if(args.length > 0 && event.equalsIgnoreCase("state"))
                    {
                        final EventJson pushedEvent = parseSocketArgument(args[0]);
                        Activity activity = getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    doServerUpdate(pushedEvent);
                                }
                            });
                        }
                    }
                }
            });

            // Subscribes with the app id and the trimmed slug.
            socket.emit("subscribe", appId, plainslug);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    private EventJson parseSocketArgument(Object argument)
    {
        EventJson event = null;

        try
        {
            JsonParser<EventJson> parser = new JsonParser<EventJson>(EventJson.class);

            // The argument's string form is encoded as UTF-8 and parsed like a polled response. A
            // parse or encoding failure returns null.
            InputStream in = new ByteArrayInputStream(argument.toString().getBytes("UTF-8"));
            event = parser.parse(in, "UTF-8", false);
        }
        catch (Parser.ParseException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return event;

    }

    /**********************************************************************************
     * Adsync Callbacks!
     **********************************************************************************/

    @Override
    public void closeAdsyncPressed()
    {
        mAdsyncView.hideAdsync();
    }

    @Override
    public Activity parentActivity()
    {
        return getActivity();
    }

    @Override
    public void requestStartActivity(Intent intent)
    {
        startActivity(intent);
    }

    private void showAddedToTeamToast(String contestantName) {
        if(getActivity() != null)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.homecoach_shared_added_to_team_popup, null);
            TextView text = (TextView)popupView.findViewById(R.id.blinds_popup_contestant_name);
            text.setText(contestantName);

            Toast toast = new Toast(AppContextProvider.getContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            // The toast duration comes from the voiceAddedToTeamDelay value in the game config,
            // cast to int. The same value is used for the team-full toast below.
            toast.setDuration((int)GameConfig.getInstance().getGameConfigJson().voiceAddedToTeamDelay);
            toast.setView(popupView);
            toast.show();
        }
    }

    private void showTeamFullToast() {
        if(getActivity() != null)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.homecoach_shared_team_full_popup, null);

            Toast toast = new Toast(AppContextProvider.getContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration((int)GameConfig.getInstance().getGameConfigJson().voiceAddedToTeamDelay);
            toast.setView(popupView);
            toast.show();
        }
    }

    @Override
    public void showPlayerProfile() {
        int activityRequestCode = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, PlayerProfileActivity.class);
            // The activity is started from the host activity with the leaderboard request code, so
            // the result goes to the activity rather than to this fragment.
            activity.startActivityForResult(intent, activityRequestCode);
        }
    }
}
