/*
 * Wraps the TEC voting SDK for the app. initialiseTEC starts SDK init, and the init callback
 * copies the server variables into cached fields, sets mTECStatus and, on code 0, subscribes to
 * pushed variable updates. Vote, login and report requests go through mTEC.api; each response
 * updates the status, writes a VotingHistoryItem to the history database and is passed on to
 * registered TECListener objects, which are held by weak reference. Getters read through
 * getTECVars, which writes the cached fields back into the shared JSON vars before each read. It
 * also merges TEC contestants with the app's own contestant array into one ordered list, and can
 * run a vote timeout on a Handler.
 */
package com.drarivex.shared.engine.tec;

import static com.drarivex.shared.engine.types.VotingHistoryItem.TECVotingItemType.*;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.sybenor.SDK.TEC;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.VotingHistoryItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; initialiseTEC must run before any other
 * call, and most public calls do nothing until init succeeds.
 */
public class TECController
{
    private static TECController sInstance = null;
    /**
     * SDK singleton used by every request, fetched once when the controller is built.
     */
    private final TEC mTEC = TEC.getInstance();
    /**
     * Created in initialiseTEC; every method that logs history dereferences it, so they all rely
     * on initialiseTEC having run first.
     */
    private VotingHistoryDB mHistoryDB = null;
    /**
     * Server variable object returned by the SDK after init; getTECVars rewrites its keys from the
     * cached fields below before any getter reads it.
     */
    private JSONObject mVars = null;
    /**
     * Set true only when init returns 0 or -1. Until then getTECVars returns null, the getters
     * return defaults, and vote, login, report and ping calls return without doing anything.
     */
    private boolean mInitialized = false;
    
    /**
     * Cached copies of the server variables. They are set from mVars at init and from push
     * callbacks, and getTECVars copies them back into mVars.
     */
    private int mTECVotesLeft = 0;
    private int mTECResetVotesLimit = 0;
    private int mTECDevicesPerId = 0;
    private boolean mTECAuthenticated = false;
    private boolean mTECVoteVisible = false;
    private boolean mTECVoteOpen = false;
    private String mTECLiveMsg = "";
    private JSONArray mTECContestants = null;
    
    /**
     * Per-install device id, persisted under the device_id preference and passed to the SDK at
     * init.
     */
    private String mAndroidId = "";
    /**
     * True while the current live message differs from the last one marked read through
     * setLiveMsgRead.
     */
    private boolean mNewLiveMsgWaiting = false;
    
    /**
     * Epoch milliseconds of the last heartbeat sent by pingTEC. It stays zero until the first
     * ping, so the first eligible call always pings.
     */
    public Long mDatetimeLastPing = 0L;
    
    /**
     * Weak references, so a listener that is garbage-collected drops out without
     * removeTECListener; notification loops skip cleared entries. Those loops iterate this list
     * directly, so a listener must not add or remove listeners from inside a callback.
     */
    private ArrayList<WeakReference<TECListener>> mTECListeners = new ArrayList<WeakReference<TECListener>>();
    
    /**
     * Moves from StatusInitializing to StatusInitialized, then to StatusReady or
     * StatusNotRegistered. Vote, login and report requests set a busy or registering state that
     * their responses replace.
     */
    private TECStatus mTECStatus = TECStatus.StatusNotInitialized;
    
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first calls getInstance, and timeoutTriggered runs there.
     */
    private final Handler mCountdownHandler = new Handler();
    /**
     * The single pending timeout runnable, or null when no timeout is armed.
     */
    private Runnable mCountdownRunnable = null;
    
    /**
     * Selects which id extractDrarivexContestant compares: the stored TEC id string or the app id
     * field.
     */
    public enum TECMatchBy
	{
	    DrariVexID,
	    TecID,
	};
    
    /**
     * Holder idiom: the JVM creates the instance lazily, exactly once, on the first getInstance
     * call, without explicit locking.
     */
    private static class TECControllerHolder
    {
        static TECController sInstance = new TECController();
    }
    
    public static TECController getInstance()
    {
        return TECControllerHolder.sInstance;
    }
    
    /**
     * Coarse state reported by getTECStatus; it is set in the init, login, vote, report and
     * timeout paths.
     */
    public enum TECStatus
    {
    	StatusNotInitialized,
        StatusInitializing,
        StatusInitialized,
        StatusNotRegistered,
        StatusNotRegisteredLimitReached,
        StatusRegistering,
        StatusReady,
        StatusSendingVote,
        StatusSendingReport,
        StatusUnknown,
    };
    
    /**
     * Shrinks the list by dropping entries whose referent has been collected.
     */
    private void cleanupTECListeners()
    {
        if(mTECListeners.size() != 0)
        {
            // work backwards and remove all null objects
            for (int i = mTECListeners.size(); i > 0; i--)
            {
                // Indexes run from size down to 1 and use i - 1, so each removal only shifts
                // entries that were already visited.
                WeakReference<TECListener> l = mTECListeners.get(i - 1);
                if(l.get() == null)
                {
                    mTECListeners.remove(i - 1);
                }
            }
        }
    }
    
    /**
     * Registers an object once. The check uses == identity, so adding the same object twice keeps
     * a single entry. Cleared references are pruned first so the scan only sees live entries.
     */
    public void addTECListener(TECListener l)
    {
        cleanupTECListeners();
        for(WeakReference<TECListener> listener : mTECListeners)
        {
            if(listener.get() == l)
            {
                // singleton listener is already active - just return
                return;
            }
        }
        //listener was not already in the list - add the new one
        mTECListeners.add(new WeakReference<TECListener>(l));
    }
    
    /**
     * Removes only the first entry that wraps this exact object and returns true; returns false
     * when no entry refers to it.
     */
    public boolean removeTECListener(TECListener l)
    {
        // listeners are held as weak references - remove the one wrapping this listener
        for(int i = 0; i < mTECListeners.size(); i++)
        {
            if(mTECListeners.get(i).get() == l)
            {
                mTECListeners.remove(i);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Empty until initialiseTEC runs; after that it holds the persisted or newly chosen id.
     */
    public String deviceID()
    {
        return mAndroidId;
    }
    
    /*
     * Initialise TEC
     */
    public void initialiseTEC(Context context, String service_id)
    {
        // get device id
        mAndroidId = GameUtils.getStringPref("device_id", "");
        // A stored id is reused across launches. A new one is chosen only when the preference is
        // empty: ANDROID_ID if the shared config allows the hardware id, otherwise
        // Utils.generateUniqueAppID. It is then saved so later launches send the same id.
        if(mAndroidId.isEmpty())
        {
            if(SharedConfig.getInstance().getSharedConfigJson().hardwareDeviceId)
            {
                // ok to use hardware ID
                mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            else
            {
                // generate a new random id
                mAndroidId = Utils.generateUniqueAppID();
            }
            GameUtils.saveStringPref("device_id", mAndroidId);
        }
        
        // start TEC Initialisation
        mTECStatus = TECStatus.StatusInitializing;
        
        // The history DB must exist before the init callback arrives, because that callback logs
        // the init result and the votes left into it.
        mHistoryDB = new VotingHistoryDB(context);
        
        // Asynchronous: the result arrives in handleTECInitialised, which performs all remaining
        // setup.
        mTEC.init(service_id, deviceID(), new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                handleTECInitialised(error, data);
            }
        });
    }
    
    /**
     * Codes 0 and -1 both count as success and are logged as InitialisationOk. Any other code is
     * logged as failed with the text "tec error code: N".
     */
    private void handleTECInitialised(int error, Object data)
    {
        // log init to history
        VotingHistoryItem historyItem = new VotingHistoryItem();
        if(error == -1)
        {
            historyItem.setType(VotingItemTypeInitialisationOk);
        }
        else if(error == 0)
        {
            historyItem.setType(VotingItemTypeInitialisationOk);
        }
        else
        {
            historyItem.setType(VotingItemTypeInitialisationFailed);
            historyItem.setError("tec error code: " + error);
        }
        historyItem.setUser(deviceID());
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
        
        // On 0 the var push callbacks are registered; on -1 a heartbeat is sent and no push
        // callbacks are registered. mInitialized must be true before completeTECSetup, because its
        // getLiveMsg and isAuthenticated calls go through getTECVars, which returns null while the
        // flag is false.
        if(error == 0)
        {
        	mInitialized = true;
            mTECStatus = TECStatus.StatusInitialized;
            completeTECSetup();
            setupTECCallbacks();
        }
        else if(error == -1)
        {
        	mInitialized = true;
            mTECStatus = TECStatus.StatusInitialized;
            completeTECSetup();
            pingTEC();
        }
        else
        {
            // mInitialized stays false, so later vote, login, report and ping calls remain no-ops.
            // Listeners receive the raw code through TECInitFailed.
            mTECStatus = TECStatus.StatusNotInitialized;
            // send failed status to interested listeners
    		for(WeakReference<TECListener> l : mTECListeners)
            {
                if(l.get() != null)
                {
                	l.get().TECInitFailed(error);
                }
            }
        }
    }
    
    /**
     * Loads every server variable into its cached field and applies the vote-visible override. It
     * then flags an unread live message, records the votes left, chooses StatusReady or
     * StatusNotRegistered from the authenticated flag and tells listeners that init completed.
     */
    private void completeTECSetup()
    {
        // get initialised data and setup global vars
        mVars = mTEC.getVars();
        
        try
        {
            // Fields are read in order, so a missing or mistyped key throws and leaves that field
            // and every later one at its previous value; the catch only prints the exception.
            mTECVotesLeft = mVars.getInt("votesLeft");
            mTECResetVotesLimit = mVars.getInt("resetVotesLimit");
            mTECDevicesPerId = mVars.getInt("devicesPerId");
            mTECAuthenticated = mVars.getBoolean("authenticated");
            mTECVoteVisible = mVars.getBoolean("voteVisible");
            mTECVoteOpen = mVars.getBoolean("voteOpen");
            mTECLiveMsg = mVars.getString("liveMsg");
            mTECContestants = mVars.getJSONArray("contestants");
            
            if(SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride)
            {
                mTECVoteVisible = true;
            }
            
            // getLiveMsg reads through getTECVars, which first writes mTECLiveMsg back into mVars,
            // so this compares the message that was just loaded.
            if(isNewMessage(getLiveMsg()))
            {
                mNewLiveMsgWaiting = true;
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        // votesLeft is read again separately so that updateVotesLeft still runs, with 0, when the
        // key is missing. That call logs a VotesUpdated item and notifies handleVotesLeftChanged.
        int votes_left = 0;
        try
        {
            votes_left = mVars.getInt("votesLeft");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        updateVotesLeft(votes_left);
        
        // isAuthenticated reads the authenticated flag that getTECVars writes back from
        // mTECAuthenticated.
        if(isAuthenticated())
        {
            mTECStatus = TECStatus.StatusReady;
        }
        else
        {
            mTECStatus = TECStatus.StatusNotRegistered;
        }
        
        // send completed status to interested listeners
        for(WeakReference<TECListener> l : mTECListeners)
        {
            if(l.get() != null)
            {
            	l.get().TECInitCompleted();
            }
        }
    }
    
    /**
     * Subscribes to server pushes for six variables. Each handler accepts data only when its
     * runtime class is exactly the expected one, so for example a Long arriving for an Integer
     * variable is ignored. An accepted value updates the cached field, and then listeners are
     * notified.
     */
    private void setupTECCallbacks()
    {
        mTEC.onUpdateVar("liveMsg", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == String.class)
                {
                    mTECLiveMsg = (String)data;
                    
                    // This flag is only ever raised here; only setLiveMsgRead clears it. A pushed
                    // message that matches the last read one therefore leaves an earlier unread
                    // flag set.
                    if(isNewMessage(getLiveMsg()))
                    {
                        mNewLiveMsgWaiting = true;
                    }
                    
                    // forward live msg to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastLiveMsgChanged((String)data);
                        }
                    }
                }
            }
        });
        
        mTEC.onUpdateVar("voteOpen", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == Boolean.class)
                {
                    // Only the cached flag changes here; getters see it after getTECVars writes it
                    // back into mVars.
                    mTECVoteOpen = (Boolean)data;

                    // forward event to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastVotingOpenStateChanged((Boolean)data);
                        }
                    }
                }
            }
        });
        
        mTEC.onUpdateVar("voteVisible", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == Boolean.class)
                {
                    // With the config override the cached flag stays true, but listeners still
                    // receive the pushed value.
                    if(SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride)
                    {
                    	mTECVoteVisible = true;
                    }
                    else
                    {
                    	mTECVoteVisible = (Boolean)data;
                    }

                    // forward event to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastVotingVisibleStateChanged((Boolean)data);
                        }
                    }
                }
            }
        });

        mTEC.onUpdateVar("resetVotesLimit", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == Integer.class)
                {
                	// A new limit also resets votes left to that limit. A push of 5 sets both
                	// values to 5, logs a VotesUpdated item and fires handleVotesLeftChanged(5)
                	// before handleBroadcastVotesAvailableChanged.
                	mTECResetVotesLimit = (Integer)data;
                	updateVotesLeft(mTECResetVotesLimit);

                    // forward event to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastVotesAvailableChanged();
                        }
                    }
                }
            }
        });

        mTEC.onUpdateVar("contestants", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == JSONArray.class)
                {
                	// Replaces the whole array, which generateTECContestantsList reads on its next
                	// call.
                	mTECContestants = (JSONArray)data;

                    // forward event to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastContestantsUpdated();
                        }
                    }
                }
            }
        });

        mTEC.onUpdateVar("devicesPerId", new TEC.ApiResponseHandler()
        {
            @Override
            public void callback(int error, Object data)
            {
                if(data.getClass() == Integer.class)
                {
                	// Cached only; getDevicesPerId reads it back through getTECVars.
                	mTECDevicesPerId = (Integer)data;

                    // forward event to any interested listeners
                    for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        if(l.get() != null)
                        {
                        	l.get().handleBroadcastDevicesPerIdUpdated();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Sends an hb heartbeat at most once per configured interval, only after init succeeded; the
     * response is ignored.
     */
    public void pingTEC()
    {
        if(mInitialized)
        {
            int minPingInSeconds = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecMinPingTime;
            
            // The config value is multiplied by 60 * 1000, so a value of 5 gives 300000 ms; a
            // value of 0 lets every call ping.
            Long minPingInMS = minPingInSeconds * 60L * 1000L;
            Long dateTimeNowMS = DateTime.now().getMillis();
            Long diffSinceLastPingMS = dateTimeNowMS - mDatetimeLastPing;
            
            if(diffSinceLastPingMS >= minPingInMS)
            {
                // The timestamp is recorded before the request, so the interval counts from send
                // time whether or not the heartbeat succeeds.
                mDatetimeLastPing = dateTimeNowMS;
                mTEC.api("hb", new JSONObject(), new TEC.ApiResponseHandler()
                {
                    @Override
                    public void callback(int error, Object data)
                    {
                    }
                });
            }
        }
    }

    /****************************
     * Voting History management
     ****************************/
    private void updateVotesLeft(final int votes_left)
    {
        // Sets the votes left, logs a VotesUpdated item to the history DB only and notifies
        // handleVotesLeftChanged.
        mTECVotesLeft = votes_left;
        
        // log result to history
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemTypeVotesUpdated);
        historyItem.setVotesLeft(votes_left);
        mHistoryDB.addHistoryItem(historyItem);

        // forward event to any interested listeners
        for(WeakReference<TECListener> l : TECController.this.mTECListeners)
        {
            if(l.get() != null)
            {
            	l.get().handleVotesLeftChanged(votes_left);
            }
        }
    }
    
    /*
     * Voting functions
     */
    public void voteForContestant(final int contestant_id, final String contestant_name)
    {
        // Does nothing unless init succeeded and the vars say the device is authenticated. One
        // vote is logged as sent before the request. The timeout is armed before the call, so a
        // response that never arrives is still reported through handleVoteTimedOut.
        if(mInitialized && isAuthenticated())
        {
        	// update state 
            mTECStatus = TECStatus.StatusSendingVote;
            
            // log vote to history
            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingItemTypeVotesSent);
            historyItem.setVotes(1);
            historyItem.setContestant(contestant_name);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();
            
            // send vote request
            JSONObject vote_data = new JSONObject();
            try
            {
                vote_data.put("contestantId", contestant_id);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            startTimeout();
            
            mTEC.api("vote", vote_data, new TEC.ApiResponseHandler()
            {
                @Override
                public void callback(int error, Object data)
                {
                    // update state
                	mTECStatus = TECStatus.StatusReady;
                	
                	stopTimeout();

                    // handle success/error
                	String err_msg = "";
                    boolean success = false;
                    try
                    {
                        // Votes left is updated from any JSON response that carries votesLeft,
                        // whatever the error code, so a rejected vote can still change the count.
                        if(data.getClass() == JSONObject.class)
                        {
                        	int votes_left = ((JSONObject) data).getInt("votesLeft");
                        	updateVotesLeft(votes_left);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Even with code 0, success needs success: true in the JSON body; a missing
                    // flag counts as failure.
                    if(error == 0)
                    {
                        try
                        {
                            if(data.getClass() == JSONObject.class)
                            {
                                success = ((JSONObject) data).getBoolean("success");
                            }
                        }
                        catch (JSONException e)
                        {
                            success = false;
                            e.printStackTrace();
                        }

                        // update voting and history and send relevant callbacks
                        if(success)
                        {
                            // vote is ok
                            // log result to history
                            VotingHistoryItem historyItem = new VotingHistoryItem();
                            historyItem.setType(VotingItemTypeVotesConfirmed);
                            historyItem.setVotes(1);
                            historyItem.setContestant(contestant_name);
                            mHistoryDB.addHistoryItem(historyItem);
                            historyItem.logItemToFlurry();

                            // forward event to any interested listeners
                            for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                            {
                                if(l.get() != null)
                                {
                                	l.get().handleVoteCompleted(contestant_name);
                                }
                            }
                        }
                        else
                        {
                            // vote failed according to TEC
                            // get error message
                            try
                            {
                                // The failure text comes from message. It becomes "Unknown error"
                                // when that key is missing and stays empty when the body is not
                                // JSON.
                                if(data.getClass() == JSONObject.class)
                                {
                                    err_msg = ((JSONObject) data).getString("message");
                                }
                            }
                            catch (JSONException e)
                            {
                                err_msg = "Unknown error";
                                e.printStackTrace();
                            }

                            VotingHistoryItem historyItem = new VotingHistoryItem();
                            historyItem.setType(VotingItemTypeVotesFailed);
                            historyItem.setVotes(1);
                            historyItem.setContestant(contestant_name);
                            historyItem.setError(err_msg);
                            mHistoryDB.addHistoryItem(historyItem);
                            historyItem.logItemToFlurry();

                            // forward failure to any interested listeners
                            for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                            {
                                if(l.get() != null)
                                {
                                	l.get().handleVoteFailedWithMessage(err_msg, contestant_id, contestant_name);
                                }
                            }
                        }
                    }
                    else
                    {
                        // vote failed
                        try
                        {
                            // Message precedence: the JSON message field first; if that key is
                            // missing, "tec error code: N"; if still empty, a plain string
                            // response.
                            if(data.getClass() == JSONObject.class)
                            {
                                err_msg = ((JSONObject) data).getString("message");
                            }
                        }
                        catch (JSONException e)
                        {
                            AppAnalytics.getInstance().onHandledException(e);
                            
                            err_msg = "tec error code: " + error;
                            e.printStackTrace();
                        }
                        if(err_msg == null || err_msg.length() == 0)
                        {
                            if(data.getClass() == String.class)
                            {
                                err_msg = (String)data;
                            }
                        }

                        // log result to history
                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemTypeVotesFailed);
                        historyItem.setVotes(1);
                        historyItem.setContestant(contestant_name);
                        historyItem.setError(err_msg);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        // forward failure to any interested listeners
                        for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                        {
                            if(l.get() != null)
                            {
                            	l.get().handleVoteFailedWithMessage(err_msg, contestant_id, contestant_name);
                            }
                        }
                    }
                }
            });
        }
    }
    
    /*
     * Registration function
     */
    public void registerWithTEC(String signature, String base64_license)
    {
        // Does nothing before init. Sends a login with a fixed source value plus the caller's
        // signature and license; processRegistrationResponse handles the outcome.
        if(mInitialized)
        {
        	// update state 
            mTECStatus = TECStatus.StatusRegistering;        	
            
            JSONObject register_data = new JSONObject();
            try
            {
                register_data.put("source", "google");
                register_data.put("signature", signature);
                register_data.put("license", base64_license);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            mTEC.api("login", register_data, new TEC.ApiResponseHandler()
            {
                @Override
                public void callback(int error, Object data)
                {
                	processRegistrationResponse(error, data);
                }
            });
        }
    }
    
    /**
     * Success needs code 0 and success: true in a JSON body. It marks the device authenticated,
     * sets StatusReady and notifies handleRegistrationLoginOK. This method only ever sets
     * mTECAuthenticated to true.
     */
    private void processRegistrationResponse(int error, Object data)
    {
        // process login result
        boolean success = false;
        if(error == 0)
        {
            try
            {
                if(data.getClass() == JSONObject.class)
                {
                    success = ((JSONObject) data).getBoolean("success");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            if(success)
            {
            	// set local state
            	mTECAuthenticated = true;
                mTECStatus = TECStatus.StatusReady;
                
                // log successful registration
                VotingHistoryItem historyItem = new VotingHistoryItem();
                historyItem.setType(VotingItemTypeLoginOK);
                mHistoryDB.addHistoryItem(historyItem);
                historyItem.logItemToFlurry();

                // forward registration result to any interested listeners
                for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                {
                    if(l.get() != null)
                    {
                    	l.get().handleRegistrationLoginOK();
                    }
                }
            }
        }
        
        
        // Any code other than 0, a non-JSON body or a false or missing success flag ends up here.
        if(!success)
        {
        	// update state
        	mTECStatus = TECStatus.StatusNotRegistered;
            
            // The message comes from a JSON message field or a plain string response, with "tec
            // error code: N" as the fallback. For example, code 7 with no text gives "tec error
            // code: 7".
            String err_msg = "";
            try
            {
                if(data.getClass() == JSONObject.class)
                {
                    err_msg = ((JSONObject) data).getString("message");
                }
                else if(data.getClass() == String.class)
                {
                	err_msg = (String)data;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            if(err_msg.isEmpty())
            {
            	err_msg = "tec error code: " + error;
            }
            
            // Code 104, or a message equal to "limit reached" ignoring case, sets
            // StatusNotRegisteredLimitReached instead of StatusNotRegistered.
            if(error == 104 || err_msg.equalsIgnoreCase("limit reached"))
            {
            	mTECStatus = TECStatus.StatusNotRegisteredLimitReached;
            }
            
            // log failed registration
            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingItemTypeLoginFailed);
            historyItem.setError(err_msg);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();

            // forward registration result to any interested listeners
            for(WeakReference<TECListener> l : TECController.this.mTECListeners)
            {
                if(l.get() != null)
                {
                	l.get().handleRegistrationLoginFailed(err_msg);
                }
            }
        }
    }
    
    /*
     * Report function
     */
    public void sendReport(JSONObject report, final String question)
    {
        // Does nothing before init. Sends the caller's report object as the question request; the
        // question string is only stored as history text.
        if(mInitialized)
        {
        	// update state
            mTECStatus = TECStatus.StatusSendingReport;
            
            // send report to server
            mTEC.api("question", report, new TEC.ApiResponseHandler()
            {
                @Override
                public void callback(int error, Object data)
                {
                	// update state
                    mTECStatus = TECStatus.StatusReady;
                    
                    // process result
                    String err_msg = "tec error code: " + error;
                    // The error text is always "tec error code: N", so a code 0 reply whose
                    // success flag is false or missing is logged as "tec error code: 0".
                    boolean success = false;
                    try
                    {
                        if(data.getClass() == JSONObject.class)
                        {
                        	success = ((JSONObject) data).getBoolean("success");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    
                    if(error == 0 && success)
                    {
                    	// report has been sent
                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemTypeReportSent);
                        historyItem.setText(question);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();
                    }
                    else
                    {
                    	VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemTypeReportSentFailed);
                        historyItem.setError(err_msg);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();
                    }
                    
                	// inform any interested listeners
                	for(WeakReference<TECListener> l : TECController.this.mTECListeners)
                    {
                        // Listeners get handleReportCompleted after success and failure alike; the
                        // outcome is recorded only in the history DB.
                        if(l.get() != null)
                        {
                        	l.get().handleReportCompleted();
                        }
                    }
                }
            });
        }
    }
    
    /*************
     * Utilities
     *************/
    public boolean isContestantVotable(ContestantJson contestant)
    {
        // A contestant is votable only when tec_enabled is exactly 1; null is not votable.
        if(contestant != null)
        {
            return(contestant.tec_enabled == 1);
        }
        return false;
    }
    
    /**
     * Builds ContestantJson objects from the server contestants array. Returns an empty list
     * before init or when the array is missing or empty.
     */
    private List<ContestantJson> generateTECContestantsList()
    {
		List<ContestantJson> tecContestantsList = new ArrayList<ContestantJson>();
		
    	if(mInitialized && mVars != null)
        {
    		// get contestants for this user and prepare them for list
            JSONArray tec_contestants = TECController.getInstance().getContestants();
            if(tec_contestants != null && tec_contestants.length() > 0)
            {
                for(int i = 0; i < tec_contestants.length(); i++)
                {
                    try
                    {
                        // Each entry needs enabled, app_id, id, name, image, judge and app_order.
                        // A missing key throws, and because the catch sits inside the loop only
                        // that entry is skipped.
                        JSONObject tec_con = tec_contestants.getJSONObject(i);
						if(tec_con != null)
						{
	                        int tec_enabled = tec_con.getInt("enabled");

							ContestantJson tb_con = new ContestantJson();
							
							// setup initial ContestantData object and other things to prevent conditions later where data.tectonics_id is null
                            tb_con.data = new ContestantJson.ContestantData();
	                        tb_con.team = new ContestantJson.ContestantTeam();
	                        tb_con.songs = null;

							// copy details from TEC contestants list
	                        tb_con.id = tec_con.getInt("app_id");
	                        // The server id is stored as a decimal string, so 42 becomes "42", and
	                        // extractDrarivexContestant parses it back to an int when matching.
	                        tb_con.data.tectonics_id = String.valueOf(tec_con.getInt("id"));
	                        tb_con.name = tec_con.getString("name");
	                        tb_con.image = tec_con.getString("image");
	                        tb_con.team.judge = tec_con.getString("judge");
	                        // there isn't a equivelent category for TEC contestants
                            tb_con.team.category = "";
	                        // Status can default for the time being
	                        tb_con.status = "O";
	                        tb_con.tec_enabled = tec_enabled;
	                        tb_con.tec_app_order = tec_con.getInt("app_order");
	                        
	                        tecContestantsList.add(tb_con);
	                    }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    	return tecContestantsList;
    }
    
    /**
     * Returns the TEC contestants first, sorted, each either merged into its matching app
     * contestant or added on its own, followed by the unmatched app contestants in their original
     * order. Example: TEC B (enabled, order 1) with no app match and TEC A (enabled, order 2)
     * matching app A', with app list [A', C], gives [B with negated id, A' merged, C].
     */
    public List<ContestantJson> generateCompleteContestantList(ContestantJson[] pTBContestants)
    {
    	// new list of contestants used by the app
    	List<ContestantJson> newList = new ArrayList<ContestantJson>();
    	
    	List<ContestantJson> tecContestants = generateTECContestantsList();
    	List<ContestantJson> tbContestants = null;
    	
    	if(pTBContestants != null && pTBContestants.length > 0)
    	{
    		//  get a list of contestants from the internal provided data
    		tbContestants = new ArrayList<ContestantJson>(Arrays.asList(pTBContestants));
    	}
    	
    	if(tecContestants != null && tecContestants.size() > 0)
    	{
    		// order the TEC contestants by enabled & order in the data
    		Collections.sort(tecContestants, new Comparator<ContestantJson>()
    		{
    			@Override
    			public int compare(ContestantJson obj1, ContestantJson obj2)
    			{
    				int result = 0;
    				if (obj1.tec_enabled == obj2.tec_enabled)
    				{
    					if (obj1.tec_app_order < obj2.tec_app_order)
    					{
    						result = -1;
    					}
    					else if (obj1.tec_app_order > obj2.tec_app_order)
    					{
    						result = 1;
    					}
    				}
    				else
    				{
    					if (obj1.tec_enabled < obj2.tec_enabled)
    					{
    						result = 1;
    					}
    					else
    					{
    						result = -1;
    					}
    				}
    				return result;
    			}
    		});

    		// add the TEC contesants into the contestant list first based on the order in the TEC contestants array
    		for(ContestantJson tec_con : tecContestants)
    		{
        		// check if the same contestant is available in the internal data
    			ContestantJson contestant = extractDrarivexContestant(tbContestants, tec_con, TECMatchBy.TecID);
    			// An unmatched TEC contestant keeps the TEC object with its app_id negated, so 12
    			// becomes -12.
    			if(contestant == null)
    			{
    				// if not, add the contestant as a new contestant (make a negative ID)
    				contestant = tec_con;
    				contestant.id = -contestant.id;	
    			}
    			else
    			{
    				// if so, update with relevant data from TEC.
    				mergeTECValuesIntoTBContestant(tec_con, contestant);
    			}
        		newList.add(contestant);
    		}
    	}
    	
    	// Only contestants that were never matched remain in tbContestants, and they go after all
    	// TEC entries.
    	if(tbContestants != null && tbContestants.size() > 0)
    	{
	    	// add any remaining contestants from the internal list
	    	for(ContestantJson tb_con : tbContestants)
			{
				newList.add(tb_con);
			}
    	}
    	
    	return newList;
    }
    
    /**
     * Looks for a contestant with the same id in contestants. On the first match it copies that
     * entry's name, image, enabled flag and team fields into conToMerge and returns false; with no
     * match it returns true.
     */
    @SuppressWarnings("unused")
	private boolean mergeContestantDetailsIfFound(List<ContestantJson> contestants, ContestantJson conToMerge)
    {
        boolean unique = true;
        for(ContestantJson new_con : contestants)
        {
            if(new_con.id == conToMerge.id)
            {
                // Contestant is in the list
                unique = false;

                // update the existing contestant with relevant data from TEC.
                mergeTECValuesIntoTBContestant(new_con, conToMerge);
                new_con = conToMerge;
                break;
            }
        }
        // return true means no contestant with the same id was found, false means it was found and merged
        return unique;
    }

    /**
     * Copies the display fields that TEC supplies into the app contestant; id, songs, status and
     * tec_app_order stay as they were. tbCon.team must be non-null whenever tecCon.team is.
     */
    private void mergeTECValuesIntoTBContestant(ContestantJson tecCon, ContestantJson tbCon)
    {
		tbCon.name = tecCon.name;
		tbCon.image = tecCon.image;
    	tbCon.tec_enabled = tecCon.tec_enabled;
        if(tecCon.team != null)
		{
			tbCon.team.judge = tecCon.team.judge;
			tbCon.team.category = tecCon.team.category;
	    }
    }
    
    /**
     * Removes the first contestant whose id matches and returns it; returns null for a null or
     * empty list or when nothing matches. With TecID, both sides' data.tectonics_id strings are
     * parsed as ints, so every app contestant needs data with a numeric tectonics_id.
     */
    private ContestantJson extractDrarivexContestant(List<ContestantJson> aTBContestants, ContestantJson aTECContestant, TECMatchBy aMatchBy) 
	{
    	// Safety
		if(aTBContestants == null || aTBContestants.size() == 0)
		{
			return null;
		}
		
		// get the correct id to match on
		int check_id_a;
		if(aMatchBy == TECMatchBy.TecID)
		{
			check_id_a = Integer.valueOf(aTECContestant.data.tectonics_id);
		}
		else
		{
			check_id_a = Integer.valueOf(aTECContestant.id);
		}
		
		// now we search the list to for a matching id
		int index = 0;
		for(ContestantJson tb_con : aTBContestants)
		{
			// get the correct id to match on
			int check_id_b;
			if(aMatchBy == TECMatchBy.TecID)
			{
				check_id_b = Integer.valueOf(tb_con.data.tectonics_id);
			}
			else
			{
				check_id_b = Integer.valueOf(tb_con.id);
			}
			// The loop returns right after the indexed removal, so it never continues over the
			// list it has just changed.
			if(check_id_a == check_id_b)
			{
				// matching contestant found - remove it from the original list
				return aTBContestants.remove(index);
			}
			index++;
		}

		//if we got to this point then the object wasnt found - return null
			return null;
	}
    
    /***********
     * Getters
     ***********/    
    public JSONObject getTECVars()
    {
    	// Returns null before init. Otherwise it writes every cached field back into mVars, first
    	// forcing vote visible when the override is set, so getters see values from push
    	// callbacks. The same object is returned, not a copy.
    	if(!mInitialized)
        {
    		return null;
        }
    	if(mVars != null)
    	{
    		try
            {
                if(SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride)
                {
                	mTECVoteVisible = true;
                }
                
                mVars.put("votesLeft", mTECVotesLeft);
                mVars.put("resetVotesLimit", mTECResetVotesLimit);
                mVars.put("devicesPerId", mTECDevicesPerId);
                mVars.put("authenticated", mTECAuthenticated);
                mVars.put("voteVisible", mTECVoteVisible);
                mVars.put("voteOpen", mTECVoteOpen);
                mVars.put("liveMsg", mTECLiveMsg);
                mVars.put("contestants", mTECContestants);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
    	}
    	return mVars;
    }
    
    /**
     * Like the getters after it, this calls getTECVars twice, rewriting mVars each time. It
     * returns the default (false, 0, empty string or null) before init or when the key is missing
     * or has the wrong type.
     */
    public boolean isAuthenticated()
    {
        if(getTECVars() == null)
        {
        	return false;
        }
        boolean authenticated = false;
        try
        {
        	authenticated = getTECVars().getBoolean("authenticated");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return authenticated;
    }
    
    public int getVotesLeft()
    {
        if(getTECVars() == null)
        {
        	return 0;
        }
        int votes_left = 0;
        try
        {
        	votes_left = getTECVars().getInt("votesLeft");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return votes_left;
    }
    
    /**
     * Reports resetVotesLimit as the maximum number of votes.
     */
    public int getMaxVotes()
    {
        if(getTECVars() == null)
        {
        	return 0;
        }
        int max_votes = 0;
        try
        {
        	max_votes = getTECVars().getInt("resetVotesLimit");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return max_votes;
    }
    
    public int getDevicesPerId()
    {
        if(getTECVars() == null)
        {
        	return 0;
        }
        int dev_per_id = 0;
        try
        {
        	dev_per_id = getTECVars().getInt("devicesPerId");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return dev_per_id;
    }
    
    public boolean isVoteVisible()
    {
        if(getTECVars() == null)
        {
        	return false;
        }
        boolean voteVisible = false;
        try
        {
        	voteVisible = getTECVars().getBoolean("voteVisible");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return voteVisible;
    }
    
    public boolean isVoteOpen()
    {
        if(getTECVars() == null)
        {
        	return false;
        }
        boolean voteOpen = false;
        try
        {
        	voteOpen = getTECVars().getBoolean("voteOpen");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return voteOpen;
    }
    
    public String getLiveMsg()
    {
        if(getTECVars() == null)
        {
        	return "";
        }
        String liveMsg = "";
        try
        {
        	liveMsg = getTECVars().getString("liveMsg");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return liveMsg;
    }
    
    /**
     * Returns the array held in mVars itself, so changes made to it affect later reads.
     */
    public JSONArray getContestants()
    {
        if(getTECVars() == null)
        {
        	return null;
        }
        JSONArray contestants = null;
        try
        {
        	contestants = getTECVars().getJSONArray("contestants");            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return contestants;
    }
    
    /**
     * Needs no init; returns StatusNotInitialized before initialiseTEC runs.
     */
    public TECStatus getTECStatus()
    {
    	return mTECStatus;
    }
    
    /**
     * Null until initialiseTEC runs.
     */
    public VotingHistoryDB getTECHistoryDB()
    {
        return mHistoryDB;
    }
    
    public boolean isNewLiveMsg()
    {
        return mNewLiveMsgWaiting;
    }
    
    /**
     * Compares case-insensitively against the last message saved by setLiveMsgRead, so a change in
     * letter case alone does not count as new.
     */
    private boolean isNewMessage(String message)
    {
        String last_msg = GameUtils.getStringPref("tec_last_live_msg_read", "");
        
        return !(last_msg.equalsIgnoreCase(message));            
    }
    
    /**
     * Clears the unread flag and persists the message, so after a restart completeTECSetup does
     * not flag the same message again.
     */
    public void setLiveMsgRead(String message)
    {
        mNewLiveMsgWaiting = false;
        
        GameUtils.saveStringPref("tec_last_live_msg_read", message);
    }
    
    public boolean isInitialized()
    {
        return mInitialized;
    }
    
    /**
     * Arms the vote timeout only when the config enables it with a positive value; for example, 15
     * seconds becomes 15000 ms.
     */
    private void startTimeout()
    {
    	boolean timeout_enabled = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeoutEnabled;
    	if(timeout_enabled)
    	{
    		int timeout_in_seconds = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeout;
    		if(timeout_in_seconds > 0)
    		{
    			startCountdownTimer(timeout_in_seconds * 1000);
    		}
    	}
    }
    	
    public void stopTimeout()
    {
    	stopCountdownTimer();
    }
    
    /**
     * Synchronized with startCountdownTimer so arming and cancelling do not interleave; cancels
     * the pending runnable and forgets it.
     */
    public synchronized void stopCountdownTimer()
	{
		if(mCountdownHandler != null)
		{
			mCountdownHandler.removeCallbacks(mCountdownRunnable);
		}
		mCountdownRunnable = null;
	}
	/**
	 * Cancels any previous timeout first, so at most one is pending; the new runnable fires once
	 * after duration_ms.
	 */
	public synchronized void startCountdownTimer(int duration_ms)
	{
		stopCountdownTimer();
		
		mCountdownRunnable = new Runnable()
		{
		    public void run()
		    {		
		    	timeoutTriggered();
		    }
		};
		
		mCountdownHandler.postDelayed(mCountdownRunnable, duration_ms);
	}
	
	/**
	 * Runs on the handler's thread when no vote response arrived in time. It sets StatusReady,
	 * logs a one-vote VotesTimeout item and notifies handleVoteTimedOut, but it does not cancel
	 * the request itself.
	 */
	private void timeoutTriggered()
    {
		// update state
		stopCountdownTimer();
    	mTECStatus = TECStatus.StatusReady;
    	
    	// update voting history
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemTypeVotesTimeout);
        historyItem.setVotes(1);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
        
        // forward callback to any interested listeners
        for(WeakReference<TECListener> l : TECController.this.mTECListeners)
        {
            if(l.get() != null)
            {
            	l.get().handleVoteTimedOut();
            }
        }
    }
    
    /**
     * Callbacks this controller fires from SDK response handlers and from the timeout runnable;
     * every live registered listener receives every event.
     */
    public interface TECListener
    {
        public void handleRegistrationLoginOK();
        public void handleRegistrationLoginFailed(String errorMessage);
        public void handleBroadcastLiveMsgChanged(String liveMsg);
        public void handleBroadcastVotingOpenStateChanged(boolean voteOpen);
        public void handleBroadcastVotingVisibleStateChanged(boolean voteVisible);
        public void handleBroadcastContestantsUpdated();
        public void handleBroadcastDevicesPerIdUpdated();
        public void handleBroadcastVotesAvailableChanged();
        public void handleReportCompleted();
        public void handleVoteTimedOut();
        /**
         * Called with the new count after init, after each vote response that carries votesLeft,
         * and on each resetVotesLimit push.
         */
        public void handleVotesLeftChanged(int newValue);
        public void handleVoteCompleted(String contestant_name);
        public void handleVoteFailedWithMessage(String message, int contestantID, String contestantName);
        /**
         * Receives the raw SDK init code, which is any value other than 0 or -1.
         */
        public void TECInitFailed(int error);   
        public void TECInitCompleted();
    };
}
