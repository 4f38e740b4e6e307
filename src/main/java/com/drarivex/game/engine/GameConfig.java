package com.drarivex.game.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.game.R;
import com.drarivex.game.engine.parsers.DefaultGameConfigParser;
import com.drarivex.game.engine.parsers.GameConfigParser;
import com.drarivex.game.engine.types.GameConfigJson;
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

/**
 * Cache for three different configuration files:
 * 1) Bundled config files, which contains some default values just in case there are no arguments
 * 2) The global config file
 * 3) The debug config file, used when debugging.
 */
public class GameConfig extends ConfigBase {

    private static final boolean DEFAULT_USE_IPAD_VIDEO = true;
    /**
     * Empty until the constructor loads R.string.config_url; it stays empty when no context is
     * available then.
     */
    private static String DEFAULT_CONFIG_URL = "";
    private static GameConfig sInstance = null;
    /**
     * new Handler() binds to the Looper of the thread that loads this class, so that thread needs
     * a Looper; listener callbacks run there.
     */
    private static Handler sHandler = new Handler();
    private static boolean initialLoaded = false;
    public static boolean mDebugging = false;
    public static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
    public static boolean mDebugUseIpadVideo = DEFAULT_USE_IPAD_VIDEO;

    /**
     * The current server config data.
     */
    private GameConfigJson mGameConfigJson;

    /**
     * The current server data when the config is in debug mode.
     */
    private GameConfigJson mDebugGameConfigJson;

    /**
     * Whatever is in the bundled config json; see gameconfig.json.
     */
    private GameConfigJson mDefaultGameConfigJson;

    /**
     * Listener for when config finishes loading.
     */
    private WeakReference<ConfigLoadedListener> mConfigLoadedListener;

    /**
     * @return the singleton instance.
     */
    public static GameConfig getInstance() {
        // ConfigHolder is initialised on first call, and JVM class initialisation creates the
        // instance exactly once, even across threads.
        return ConfigHolder.sInstance;
    }

    public GameConfig() {
        Context ctx = AppContextProvider.getContext();
        if (ctx != null) {
            DEFAULT_CONFIG_URL = ctx.getResources().getString(R.string.config_url);
            mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    /**
     * @return the url for the config file.
     */
    public static String getConfigUrl() {
        return mDebugging ? mDebugConfigUrl : DEFAULT_CONFIG_URL;
    }

    public static boolean useIpadVideo() {
        // Outside debugging this is always true.
        return mDebugging ? mDebugUseIpadVideo : true;
    }

    /**
     * @return the debug data from the server.
     */
    public GameConfigJson getDebugGameConfigJson() {
        return mDebugGameConfigJson;
    }

    /**
     * @param canReturnDebug true to return the debug config file, false to return the normal config
     *                       file.
     * @return the game config json.
     */
    public GameConfigJson getGameConfigJson(boolean canReturnDebug) {
        // The debug config is returned only when debugging and the caller allows it.
        return mDebugging && canReturnDebug ? mDebugGameConfigJson : mGameConfigJson;
    }

    /**
     * @return the game config json.  When debugging, will return the debug version.
     */
    public GameConfigJson getGameConfigJson() {
        return getGameConfigJson(true);
    }

    /**
     * Set the server config json.
     *
     * @param mGameConfigJson the config file.
     */
    public void setGameConfigJson(GameConfigJson mGameConfigJson) {
        this.mGameConfigJson = mGameConfigJson;
        // Every set persists the scalar fields to shared preferences.
        saveToSharedPrefs();
    }

    /**
     * Set the server debug config, possibly default.
     *
     * @param mGameConfigJson the config file.
     */
    public void setDebugGameConfigJson(GameConfigJson mGameConfigJson) {
        // Stores the result of GameConfigJson.copy rather than the passed reference.
        this.mDebugGameConfigJson = GameConfigJson.copy(mGameConfigJson);
    }

    /**
     * Set a listener for when {@link #setConfigLoaded()} is called.
     * Useful for updating the UI when the config file is refreshed.
     *
     * @param listener the object acting as the listener.  Only a weak reference is held.
     */
    public void setConfigLoadedListener(ConfigLoadedListener listener) {
        // Only a weak reference is held, so the caller must keep the listener alive or the
        // callback is skipped.
        mConfigLoadedListener = new WeakReference<>(listener);
    }

    /** Notify the listener that the config was loaded.  Posts through the static handler. */
    public void setConfigLoaded() {
        // Also set after a failed load, because doHandleResult calls this on a null result. It
        // therefore means a load attempt finished, not that one succeeded.
        initialLoaded = true;
        if (mConfigLoadedListener != null) {
            final ConfigLoadedListener listener = mConfigLoadedListener.get();
            if (listener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigLoaded();
                    }
                });
            }
        }
    }

    /**
     * @return true if the config has been loaded at least once.
     */
    public boolean initialLoaded() {
        return initialLoaded;
    }

    /**
     * @return the default config data from res/raw/gameconfig
     */
    public GameConfigJson getDefaultConfig() {
        // The bundled resource is parsed only on the first call.
        if (mDefaultGameConfigJson != null) {
            return mDefaultGameConfigJson;
        }

        InputStream is =
                AppContextProvider.getContext().getResources().openRawResource(R.raw.gameconfig);
        DefaultGameConfigParser parser = new DefaultGameConfigParser(GameConfigJson.class);
        try {
            // Every attribute is required in the bundled file; a missing one becomes an unchecked
            // IllegalArgumentException.
            parser.setRequireAllAttributes(true);
            mDefaultGameConfigJson = parser.parse(is, "UTF-8", false);
        } catch (Parser.ParseException e) {
            throw new IllegalArgumentException("Bundled config.json is missing some attributes: "
                    + e.getMessage());
        } finally {
            Utils.safeClose(is);
        }
        parser.setRequireAllAttributes(false);

        // On the first call this also resets the debug config from the parsed default.
        setDebugGameConfigJson(mDefaultGameConfigJson);

        return mDefaultGameConfigJson;
    }

    @Override
    protected void restoreFromSharedPrefs() {
        // getFields returns only public fields. A null field value, or a null mGameConfigJson,
        // throws inside the try block; it is logged and that field is left as it was.
        Field fields[] = GameConfigJson.class.getFields();
        for (Field f : fields) {
            try {
                // Arrays, maps and scoring messages are not restored from preferences.
                if (f.get(mGameConfigJson).getClass().isArray()
                        || f.get(mGameConfigJson) instanceof HashMap
                        || f.get(mGameConfigJson) instanceof GameConfigJson.ConfigPlayAlongScoringMessages) {
                    continue;
                }
                // The current value serves as the default when no preference is stored.
                Object stored = get(f.getName(), f.get(mGameConfigJson));
                f.set(mGameConfigJson, stored);
            } catch (Exception e) {
                Log.error(getClass(), "unable to restore value: " + f.getName(), e);
            }
        }
    }

    @Override
    protected void saveToSharedPrefs() {
        SharedPreferences.Editor editor = getPreferences().edit();
        Field fields[] = GameConfigJson.class.getFields();
        for (Field f : fields) {
            try {
                if (f.get(mGameConfigJson).getClass().isArray()
                        || f.get(mGameConfigJson) instanceof HashMap) {
                    continue;
                }
                set(f.getName(), f.get(mGameConfigJson), editor);
            } catch (Exception e) {
                Log.error(getClass(), "unable to save value: " + f.getName(), e);
            }
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Null when there is no context.
        return getContext() != null
                ? getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
                : null;
    }

    /**
     * Loads the default developer configuration from files bundled with the apk.
     */
    @Override
    public void setDefaultConfig() {
        mGameConfigJson = getDefaultConfig();
        setDebugGameConfigJson(mGameConfigJson);
    }

    public void doHandleResult(ServerRequest<GameConfigJson> configRequest,
            GameConfigJson result) {
        // On a null result the live and debug configs stay unchanged, but the listener is still
        // notified.
        if (result == null) {
            AppAnalytics.getInstance()
                    .configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result"));
        } else {
            setGameConfigJson(result);
            setDebugGameConfigJson(result);
            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }

        setConfigLoaded();
    }

    public void doHandleResult(InputStream inputStream, String encoding, boolean json_array) {

        try {
            GameConfigParser parser = new GameConfigParser(GameConfigJson.class);

            GameConfigJson response = parser.parse(inputStream, encoding, false);
            // Passes a null request, which the other overload does not read.
            doHandleResult(null, response);

        } catch (Parser.ParseException e) {
            // On a parse error the result is handled as null, so the listener is still notified.
            e.printStackTrace();
            doHandleResult(null, null);
        }
    }

    /**
     * Delayed singleton holder for {@link GameConfig}.
     */
    private static class ConfigHolder {
        static GameConfig sInstance = new GameConfig();
    }

    /**
     * Listener / callback for when the config completes loading via some config api.
     */
    public interface ConfigLoadedListener {
        /** Callback for when the config is loaded. */
        void onConfigLoaded();
    }
}
