/*
 * Sets up the application process and reacts to app lifecycle events. On create it registers the
 * application context, turns on crash reporting and analytics, and checks whether a higher major
 * version is launching for the first time. After such an upgrade it deletes cached files (except
 * the HTTP cache), the CONFIG preferences and socialConfig.dat before the config and controller
 * singletons are created. It also records the current activity, flags the app as backgrounded when
 * the main activity stops, and on return to foreground refreshes voting data and reloads the raw
 * config.
 */
package com.drarivex.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.requests.RawConfigRequest;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.tec.ContestantsController;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.ui.utils.BaseApp;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class TheVoice2016 extends BaseApp
{

    public static final String UPGRADE_HISTORY = "UPGRADE_HISTORY";
    public static final String MAJOR_VERSION_CODE = "MAJOR_VERSION_CODE";
    private ActionBarActivity mCurrentActivity = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Context ctx = getApplicationContext();

        // Registered before the config and controller singletons below are created.
        AppContextProvider.setContext(ctx);

        DebugSettings.getInstance().setContext(ctx); //TODO Is this needed within the core app?

        Resources res = ctx.getResources();
        //Crashlytics
        if(res.getBoolean(R.bool.enable_crashlytics)){
            Fabric.with(this, new Crashlytics());
            // The user id is attached only when both crash-reporting flags are on; a null or empty
            // id is skipped.
            if(res.getBoolean(R.bool.enable_crashlytics_userid)){
                String userId = GameUtils.getDrarivexUserId();
                if(userId != null && !userId.isEmpty()){
                    Crashlytics.setUserIdentifier(userId);
                }
            }
        }

        FlurryAgent.init(this, getResources().getString(R.string.flurry_id));

        //deletes the cache if we have launched a version with a newer major version code.
        checkIfJustUpgraded(this);

        // Call all the config controllers
        Config.getInstance();
        // The upgrade check above has already run, so after a major upgrade these singletons are
        // created after their stored config has been wiped.
        SocialConfig.getInstance();
        SharedConfig.getInstance();
        GameConfig.getInstance();
        GameCardsConfig.getInstance();
        TECController.getInstance();
        ContestantsController.getInstance();
        GameCardsController.getInstance();

        //Install cache if missing
        Utils.installHttpCacheIfNull(ctx);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Utils.flushHttpCache(false);
    }

    /**
     * Deletes every top-level entry in the cache directory except the one named "http", so the
     * HTTP cache survives the wipe.
     */
    public void clearCacheData()
    {
            File cache = getCacheDir();
            if(cache.exists()) {
                String[] children = cache.list();
                for (String s : children) {
                    if(!s.equals("http")){
                        DeleteRecursive(new File(cache, s));

                        // Log so we can see files deleted
                        Log.d(TheVoice2016.class.getSimpleName(), "* File /data/data/APP_PACKAGE/cache/" + s + " DELETED *");
                    }
                }
            }
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory can only be
     * deleted once it is empty. The return value reflects only the top-level delete.
     */
    boolean DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        return fileOrDirectory.delete();
    }

    private void checkIfJustUpgraded(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(UPGRADE_HISTORY, Context.MODE_PRIVATE);
        // -1 is the default when no version has been stored yet, so the first launch also counts
        // as an upgrade.
        int lastLaunch = sp.getInt(MAJOR_VERSION_CODE, -1);
        int currentMajorVersion = ctx.getResources().getInteger(R.integer.MAJOR_VERSION);
        // Example: stored 2 and resource 3 wipes the cache and config; stored 3 and resource 3
        // does nothing.
        if (lastLaunch == -1 || lastLaunch < currentMajorVersion) {
            Log.d(this.getClass().getSimpleName(), "First launch after major upgrade of app, deleting cache & config");
            long start = System.currentTimeMillis();
            clearCacheData();
            boolean success = clearConfigSharedPrefs(ctx);
            String outcome = clearSocialConfig(ctx);
            Log.d(this.getClass().getSimpleName(), "Config was reset: " + success + " & socialConfig.dat was: " + outcome);
            // The new version is written only after the wipe. If the commit fails, the old value
            // stays and the wipe repeats on the next launch.
            if (updateVersionCode(sp, currentMajorVersion)) {
                Log.d(this.getClass().getSimpleName(), "Cache & config deletion took: " + (System.currentTimeMillis() - start) + "ms");
            }else{
                Log.d(this.getClass().getSimpleName(), "Updating versionCode failed!");
            }
        }
    }

    private boolean updateVersionCode(SharedPreferences sp, int version) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(MAJOR_VERSION_CODE, version);
        // commit writes synchronously and returns whether the write succeeded, which the caller
        // logs.
        return editor.commit();
    }

    private boolean clearConfigSharedPrefs(Context ctx) {
        // Clears every key in the CONFIG preferences file.
        SharedPreferences sp = ctx.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        return editor.commit();
    }

    private String clearSocialConfig(Context ctx) {
        // Returns a status string used only for logging: "Not Found", "Deleted" or "Not Deleted".
        String result = "Not Found";
        File socialConfigDat = new File(ctx.getFilesDir(), "socialConfig.dat");
        if (socialConfigDat.exists()) {
            if(DeleteRecursive(socialConfigDat)){
                result = "Deleted";
            }else{
                result = "Not Deleted";
            }
        }
        return result;
    }

    @Override
    public ActionBarActivity getCurrentActivity() {
        return this.mCurrentActivity;
    }

    @Override
    public void setCurrentActivity(ActionBarActivity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStarted(activity);
        // An exact class comparison, so a subclass of MainActivity stopping does not set the
        // background flag.
        if(activity.getClass() == MainActivity.class){
            // Mark the app as gone to background when the main activity stops
            BaseApp.wasInBackground = true;
        }
    }

    @Override
    public void handleOnAppComeToForeground() {
        // When the V2 views flag is on, voting is re-initialised with the in-app voting id and the
        // contestants are requested again.
        if(Config.getInstance().getConfigJson().enableV2Views){
            String tecid = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecsid;
            TECController.getInstance().initialiseTEC(this.getApplicationContext(), tecid);
            ContestantsController.getInstance().doRequestUpdateContestants();
        }

        // The raw config is reloaded only after the initial config load has finished.
        if(Config.getInstance().initialLoaded()) {
            RawConfigRequest rawConfigRequest = new RawConfigRequest();
            rawConfigRequest.doLoadRawConfig();
        }
    }
}
