/*
 * Holds the game configuration in three forms: a default parsed once from a bundled raw resource,
 * a live copy that is persisted field by field to shared preferences through reflection, and a
 * debug copy that is returned instead when mDebugging is on. Results arrive through
 * doHandleResult, either from a server request or from a parsed stream. Each one is stored and
 * reported to analytics, then setConfigLoaded marks the initial load done and posts a callback to
 * a weakly held listener through a static Handler. Static debug fields choose between the debug
 * values and the defaults for the config URL and the video flag.
 */
package com.drarivex.gamecards.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.parsers.DefaultGameCardsConfigParser;
import com.drarivex.gamecards.engine.parsers.GameCardsConfigParser;
import com.drarivex.gamecards.engine.types.GameCardsConfigJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ConfigBase;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

public class GameCardsConfig extends ConfigBase
{
	/**
	 * Value useIpadVideo returns whenever mDebugging is false.
	 */
	private static final boolean DEFAULT_USE_IPAD_VIDEO = true;
	
    /**
     * Empty until the constructor replaces it with the config_url string resource, and only if an
     * app context is available at that point.
     */
    private static String DEFAULT_CONFIG_URL = "";

    private static GameCardsConfig sInstance = null;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, exactly once,
     * without explicit locking.
     */
    private static class ConfigHolder
    {
        static GameCardsConfig sInstance = new GameCardsConfig();
    }

    public static GameCardsConfig getInstance()
    {
        return ConfigHolder.sInstance;
    }

    public static boolean mDebugging = false;
    /**
     * Copies DEFAULT_CONFIG_URL at class initialisation, when it is still empty; the constructor
     * resets it to the resource value.
     */
    public static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
    public static boolean mDebugUseIpadVideo = DEFAULT_USE_IPAD_VIDEO;

    public static String getConfigUrl()
    {
        return mDebugging ? mDebugConfigUrl :  DEFAULT_CONFIG_URL;
    }

    public static boolean useIpadVideo() {
        return mDebugging ? mDebugUseIpadVideo : DEFAULT_USE_IPAD_VIDEO;
    }
    
    /**
     * Both URL statics are overwritten only when a context exists; with a null context they keep
     * their previous values.
     */
    public GameCardsConfig()
    {
        Context ctx = AppContextProvider.getContext();
        if (ctx != null) {
            DEFAULT_CONFIG_URL = ctx.getResources().getString(R.string.config_url);
            mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, so
     * the loaded callback later runs on that thread.
     */
    private static Handler sHandler = new Handler();

    public interface GameCardsConfigLoadedListener
    {
        public void onGameCardsConfigLoaded();
    }

    /**
     * Static and shared by every instance; setConfigLoaded is the only place that sets it.
     */
    private static boolean initialLoaded = false;

    private GameCardsConfigJson mDebugGameCardsConfigJson;
    private GameCardsConfigJson mGameCardsConfigJson;
    private GameCardsConfigJson mDefaultGameCardsConfigJson;

    public GameCardsConfigJson getDebugGameConfigJson() { return mDebugGameCardsConfigJson; }

    /**
     * The debug copy is returned only when mDebugging is on and the caller allows it; the
     * no-argument overload always allows it.
     */
    public GameCardsConfigJson getGameConfigJson(boolean canReturnDebug) {
        return mDebugging && canReturnDebug ? mDebugGameCardsConfigJson : mGameCardsConfigJson;
    }
    public GameCardsConfigJson getGameConfigJson() {return getGameConfigJson(true); }

    /**
     * Persists at once, so the stored preferences follow every new live config.
     */
    public void setGameConfigJson(GameCardsConfigJson mGameConfigJson)
    {
        this.mGameCardsConfigJson = mGameConfigJson;
        saveToSharedPrefs();
    }

    public void setDebugGameConfigJson(GameCardsConfigJson mGameConfigJson) {
        // Stores the result of GameCardsConfigJson.copy instead of the passed reference, so the
        // debug object is held separately from the live one.
        mDebugGameCardsConfigJson = GameCardsConfigJson.copy(mGameConfigJson);
    }
    
    private WeakReference<GameCardsConfigLoadedListener> mConfigLoadedListener;
    public void setConfigLoadedListener(GameCardsConfigLoadedListener listener)
    {
        // Only one listener is kept, and each call replaces it; the weak reference means a
        // registered listener that is collected is silently skipped.
        mConfigLoadedListener = new WeakReference<GameCardsConfigLoadedListener>(listener);
    }

    public void setConfigLoaded()
    {
        // Set even when no listener is registered, so initialLoaded() reports true after the first
        // result, whether that result succeeded or failed.
        initialLoaded = true;
        if ( mConfigLoadedListener != null )
        {
            final GameCardsConfigLoadedListener listener = mConfigLoadedListener.get();
            if ( listener != null )
            {
                // Posted rather than called inline, so the listener runs after the current call
                // returns, on the Handler's thread.
                sHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onGameCardsConfigLoaded();
                    }
                });
            }
        }
    }

    public boolean initialLoaded()
    {
        return initialLoaded;
    }

    /**
     * Parses the bundled file on the first call and caches it; later calls return the same object
     * without rereading the resource.
     */
    public GameCardsConfigJson getDefaultConfig()
    {
        if ( mDefaultGameCardsConfigJson != null )
        {
            return mDefaultGameCardsConfigJson;
        }
        else
        {
            GameCardsConfigJson parsedConfig;
            InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.gamecardsconfig);
            DefaultGameCardsConfigParser parser = new DefaultGameCardsConfigParser(GameCardsConfigJson.class);
            try
            {
                // Strict parsing turns any missing attribute into a ParseException, which is
                // rethrown as IllegalArgumentException, so a broken bundled file fails loudly; the
                // stream is closed in finally on both paths.
                parser.setRequireAllAttributes(true);
                parsedConfig = parser.parse(is, "UTF-8", false);
            }
            catch (Parser.ParseException e)
            {
                throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
            }
            finally
            {
                Utils.safeClose(is);
            }
            parser.setRequireAllAttributes(false);

            // The first default load also seeds the debug copy.
            setDebugGameConfigJson(parsedConfig);
            mDefaultGameCardsConfigJson = parsedConfig;
            return mDefaultGameCardsConfigJson;
        }
    }

    @Override
    protected void restoreFromSharedPrefs()
    {
        // Only public fields are visited; array and HashMap values are skipped, so only simple
        // values round-trip through preferences.
        Field fieldArray[] = GameCardsConfigJson.class.getFields();
        int fieldNum = fieldArray.length;

        for(int k = 0; k < fieldNum; k = k + 1)
        {
            Field field = fieldArray[k];

            try
            {
                if(!field.get(mGameCardsConfigJson).getClass().isArray()
                        && !(field.get(mGameCardsConfigJson) instanceof HashMap))
                {
                    // The inherited get receives the field name and its current value, and its
                    // result replaces the field; an exception on one field is logged and the loop
                    // moves on.
                    Object object = get(field.getName(), field.get(mGameCardsConfigJson));
                    field.set(mGameCardsConfigJson, object);
                }
            }
            catch(Exception exception)
            {
                Log.error(getClass(), "unable to restore value: " + field.getName(), exception);
            }
        }
    }

    @Override
    protected void saveToSharedPrefs()
    {
        // All fields go through one editor and are written together by the commit at the end.
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        Field fieldArray[] = GameCardsConfigJson.class.getFields();

        for(Field field : fieldArray)
        {
            try
            {
                if(!field.get(mGameCardsConfigJson).getClass().isArray()
                        && !(field.get(mGameCardsConfigJson) instanceof HashMap))
                {
                    set(field.getName(), field.get(mGameCardsConfigJson), prefEditor);
                }
            }
            catch(Exception exception)
            {
                Log.error(getClass(), "unable to save value: " + field.getName(), exception);
            }
        }

        // commit writes synchronously before returning.
        prefEditor.commit();
    }

    @Override
    protected SharedPreferences getPreferences()
    {
        // Returns null when no context is available; mode 0 is the private mode.
        return getContext() != null ? getContext().getSharedPreferences("CONFIG", 0) : null;
    }

    @Override
    public void setDefaultConfig()
    {
        // The live config becomes the cached default object itself, while the debug field receives
        // a copy.
        this.mGameCardsConfigJson = getDefaultConfig();
        setDebugGameConfigJson(mGameCardsConfigJson);
    }

    //C u s t o m  r o u t i n e s

    public void doHandleResult (ServerRequest<GameCardsConfigJson> serverRequest, GameCardsConfigJson result) {
        // A null result only records the failure; the previous live and debug configs stay in
        // place.
        if ( result == null )
            AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result"));
        else {
            setGameConfigJson(result);
            // The debug copy follows each successful result, so the debug config is replaced as
            // well.
            setDebugGameConfigJson(result);
            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }
        setConfigLoaded();
    }

    /**
     * Parses a config from a stream and handles it like a server result. On a ParseException
     * nothing is stored and the result is handled as null.
     */
    public void doHandleResult(InputStream inputStream, String encoding, boolean json_array)
    {
        GameCardsConfigJson result;
        try {
            // Uses GameCardsConfigParser without strict attribute checking, unlike the bundled
            // default.
            GameCardsConfigParser mConfigParser = new GameCardsConfigParser(GameCardsConfigJson.class);
            result = mConfigParser.parse(inputStream, encoding,false);
            doHandleResult(null,result);
        } catch (Parser.ParseException e) {
            e.printStackTrace();
            doHandleResult(null, null);
        }
    }

}
