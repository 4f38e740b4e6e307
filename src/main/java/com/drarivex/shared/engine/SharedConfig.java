/*
 * Keeps the shared configuration in three copies: the live one, saved field by field to the CONFIG
 * preferences; a debug copy that debug settings overwrite; and the bundled default, parsed once
 * from a raw resource. setDefaultConfig fills the live and debug copies from the bundled file. A
 * server result, either parsed here from a stream or passed in, replaces the live copy, saves it
 * and recopies it into the debug copy. Both result paths end in setConfigLoaded, which applies the
 * DebugSettings overrides to the debug copy and posts onSharedConfigLoaded. Readers get the debug
 * copy while debugging is on and the live one otherwise.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.DefaultSharedConfigParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.SharedConfigParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

public class SharedConfig extends ConfigBase
{
    // use this to set the default config url
    private static String DEFAULT_CONFIG_URL = "";

    // access this via getConfigUrl
    public static String mDebugConfigUrl = DEFAULT_CONFIG_URL;

    /**
     * Set from DebugSettings on each setConfigLoaded; it decides whether getConfigUrl and
     * getSharedConfigJson return the debug url and the debug copy.
     */
    public static boolean mDebugging = false;

    public interface SharedConfigLoadedListener
    {
        public void onSharedConfigLoaded();
        public void onDefaultSharedConfigReady();
    }

    /**
     * Held weakly, so a listener that has been collected gets no callback.
     */
    private WeakReference<SharedConfigLoadedListener> mConfigLoadedListener;

    private SharedConfigJson mSharedConfigJson;

    private SharedConfigJson mDebugSharedConfigJson;

    private SharedConfigJson mDefaultSharedConfigJson;

    private static class SharedConfigHolder
    {
        static SharedConfig sInstance = new SharedConfig();
    };

    private static SharedConfig sInstance = null;

    /**
     * Created during class initialization, so it binds to the Looper of the thread that first
     * loads this class, and the listener callback runs on that thread.
     */
    private static Handler sHandler = new Handler();

    public static SharedConfig getInstance()
    {
        return SharedConfigHolder.sInstance;
    }

    /**
     * When a context is available, the static default url is overwritten with the resource value
     * and the debug url is reset to match. Until the singleton is first created, getConfigUrl
     * returns the field's initial value.
     */
    public SharedConfig()
    {
        Context ctx = AppContextProvider.getContext();
        if(ctx != null){
            DEFAULT_CONFIG_URL = ctx.getResources().getString(R.string.config_url);
        mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    public static String getConfigUrl()
    {
        return (mDebugging ? mDebugConfigUrl : DEFAULT_CONFIG_URL);
    }

    public SharedConfigJson getDebugSharedConfigJson(){
        return mDebugSharedConfigJson;
    }
    
    /**
     * Passing false returns the live copy even while debugging.
     */
    public SharedConfigJson getSharedConfigJson(boolean canReturnDebug)
    {
        return (mDebugging && canReturnDebug ? mDebugSharedConfigJson : mSharedConfigJson);
    }

    public SharedConfigJson getSharedConfigJson()
    {
        return getSharedConfigJson(true);
    }

    public void setSharedConfigJson(SharedConfigJson sharedConfigJson)
    {
        mSharedConfigJson = sharedConfigJson;
        saveToSharedPrefs();
    }

    public void setDebugSharedConfigJson(SharedConfigJson sharedConfigJson)
    {
        // get a copy of the config.json object
        mDebugSharedConfigJson = SharedConfigJson.copy(sharedConfigJson);
    }

    public void setSharedConfigLoadedListener(SharedConfig.SharedConfigLoadedListener listener)
    {
        mConfigLoadedListener = new WeakReference<>(listener);
    }

    /**
     * Needs the debug copy to exist, which setDefaultConfig, getDefaultConfig or a successful
     * result provides. The slug, TEC service id, vote override and hostname from DebugSettings
     * then overwrite its values, so these settings are reapplied after every reload. The listener
     * is notified through sHandler rather than called directly.
     */
    public void setConfigLoaded()
    {
        initialLoaded = true;

        mDebugging = DebugSettings.getInstance().getDebugging();

        // update the debug Appstream slug with the one from settings
        getInstance().getDebugSharedConfigJson().setSlug(DebugSettings.getInstance().getSlug());

        getInstance().getDebugSharedConfigJson().setTECServiceID(DebugSettings.getInstance().getTECId());

        getInstance().getDebugSharedConfigJson().setOverrideVoteVisible(DebugSettings.getInstance().getOverrideVoteVisible());

        getInstance().getDebugSharedConfigJson().setHostname(DebugSettings.getInstance().getHostname());

        if (mConfigLoadedListener != null)
        {
            final SharedConfig.SharedConfigLoadedListener listener = mConfigLoadedListener.get();
            if (listener != null)
            {
                sHandler.post(new Runnable() {
                    public void run() {
                        listener.onSharedConfigLoaded();
                    }
                });
            }
        }

    }

    /**
     * Static, so once any config result has been handled it stays true for the rest of the
     * process.
     */
    private static boolean initialLoaded = false;
    public boolean initialLoaded()
    {
        return initialLoaded;
    }

    /**
     * Parsed once and cached, and later calls return the cached object without recopying it into
     * the debug copy. Requiring every attribute turns a bundled file with a missing field into an
     * IllegalArgumentException instead of a partial default. After such a failure nothing is
     * cached, so the next call parses again. The stream is closed whether parsing succeeds or not.
     */
    public SharedConfigJson getDefaultConfig()
    {
        if (mDefaultSharedConfigJson != null)
        {
            return mDefaultSharedConfigJson;
        }

        SharedConfigJson sharedConfigJson;

        InputStream is = AppContextProvider.getContext().getResources().openRawResource(com.drarivex.shared.R.raw.sharedconfig);
        final DefaultSharedConfigParser parser = new DefaultSharedConfigParser(SharedConfigJson.class);

        try
        {
            parser.setRequireAllAttributes(true);
            sharedConfigJson = parser.parse(is, "UTF-8", false);
        }
        catch (final Parser.ParseException e)
        {
            throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
        }
        finally
        {
            Utils.safeClose(is);
        }

        parser.setRequireAllAttributes(false);

        // now update the debug config as well so the debug settings have default data
        setDebugSharedConfigJson(sharedConfigJson);

        mDefaultSharedConfigJson = sharedConfigJson;

        return mDefaultSharedConfigJson;
    }

    /**
     * Walks the public fields of SharedConfigJson by reflection and sets each one to what get
     * returns for the field's name and current value. Arrays, maps and the two nested config types
     * are skipped, matching saveToSharedPrefs. If one field fails, for example a null value making
     * getClass throw, the error is logged and the loop goes on to the next field.
     */
    @Override
    protected void restoreFromSharedPrefs()
    {
        final Field[] fields = SharedConfigJson.class.getFields();

        for (Field field : fields)
        {
            try
            {
                // skip arrays, maps and nested config objects
                if (field.get(mSharedConfigJson).getClass().isArray() ||
                        (field.get(mSharedConfigJson) instanceof HashMap<?,?>) ||
                        (field.get(mSharedConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip) ||
                        (field.get(mSharedConfigJson) instanceof SharedConfigJson.TECErrorMessage) )
                {
                    continue;
                }

                final Object value = get(field.getName(), field.get(mSharedConfigJson));
                field.set(mSharedConfigJson, value);
            }
            catch (Exception e)
            {
                Log.error(getClass(), "unable to restore value: " + field.getName(), e);
            }
        }
    }

    /**
     * Uses the same skip rules as restoreFromSharedPrefs, so each key written here has a matching
     * read. Every value goes into one editor, and commit writes them all synchronously at the end.
     */
    @Override
    protected void saveToSharedPrefs()
    {
        final SharedPreferences.Editor editor = getPreferences().edit();

        final Field[] fields = SharedConfigJson.class.getFields();

        for (Field field : fields)
        {
            try
            {
                if (field.get(mSharedConfigJson).getClass().isArray() ||
                        (field.get(mSharedConfigJson) instanceof HashMap<?,?>) ||
                        (field.get(mSharedConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip) ||
                        (field.get(mSharedConfigJson) instanceof SharedConfigJson.TECErrorMessage) )
                {
                    continue;
                }

                set(field.getName(), field.get(mSharedConfigJson), editor);
            }
            catch (Exception e)
            {
                Log.error(getClass(), "unable to save value: " + field.getName(), e);
            }
        }

        editor.commit();
    }

    /**
     * Mode 0 is private; returns null when no context is available.
     */
    @Override
    protected SharedPreferences getPreferences()
    {
        return (getContext() != null ? getContext().getSharedPreferences("CONFIG", 0) : null);
    }

    /**
     * Points the live config at the cached bundled default and refreshes the debug copy from it;
     * unlike setSharedConfigJson, nothing is saved to preferences.
     */
    @Override
    public void setDefaultConfig()
    {
        mSharedConfigJson = getDefaultConfig();
        setDebugSharedConfigJson(mSharedConfigJson);
    }

    /**
     * A null result leaves the current live and debug configs in place and is reported to
     * analytics. A non-null result is saved to preferences and copied into the debug copy.
     * setConfigLoaded runs in both cases, so the listener always hears back.
     */
    public void doHandleResult(ServerRequest<SharedConfigJson> serverRequest, SharedConfigJson result)
    {
        if (result == null) {
            AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result"));
        } else {
            setSharedConfigJson(result);
            // now update the debug config as well so the debug settings have default data
            setDebugSharedConfigJson(result);

            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }

        setConfigLoaded();
    }

    /**
     * Parses the stream with the given encoding and passes the result on with no request object.
     */
    public void doHandleResult(InputStream inputStream, String encoding, boolean json_array)
    {
        try
        {
            final SharedConfigParser parser = new SharedConfigParser(SharedConfigJson.class);
            final SharedConfigJson result = parser.parse(inputStream, encoding, false);

            doHandleResult(null, result);
        } catch (final Parser.ParseException e)
        {
            // A parse failure is reported and the result is handled as null, so the listener is
            // still notified.
            AppAnalytics.getInstance().onHandledException(e);
            doHandleResult(null, null);
        }
    }
}
