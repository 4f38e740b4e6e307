/*
 * Holds the app's single configuration: a bundled default, the current server config, a debug copy
 * and a list of remote categories. Startup code typically calls setDefaultConfig, then
 * restoreFromSharedPrefs, then feeds a downloaded or streamed config.json to doHandleResult, which
 * persists it, marks loading complete and starts the social config request. The current config and
 * the remote categories are written to the CONFIG SharedPreferences as flat keys, and categories
 * are stored one key each as Category0, Category1 and so on. Listeners are held weakly and are
 * notified through a Handler. The debugging flag decides whether getters return the debug or the
 * current values.
 */
package com.drarivex.core.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.core.R;
import com.drarivex.core.engine.parsers.CategoriesParser;
import com.drarivex.core.engine.parsers.ConfigParser;
import com.drarivex.core.engine.parsers.DefaultConfigParser;
import com.drarivex.core.engine.requests.CategoriesRequest;
import com.drarivex.core.engine.types.Category;
import com.drarivex.core.engine.types.CategoryJson;
import com.drarivex.core.engine.types.CategoryLocal;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ConfigBase;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.SocialConfigParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Config extends ConfigBase implements ServerRequest.ServerRequestListener<SocialConfigJson> {

    /**
     * Not final: the constructor replaces it with the config_url resource when a Context is
     * available, otherwise it stays empty.
     */
    private static String DEFAULT_CONFIG_URL = "";
    private static final boolean DEFAULT_USE_IPAD_VIDEO = true;
    private static final String CATEGORY_KEY_PREFIX = "Category";
    private static final String CATEGORY_ELEMENTS_SEPERATOR = ";";
    /**
     * Stored categories must split into exactly this many parts (id, title, unused slot, image),
     * or restore skips them.
     */
    private static final int CATEGORY_ELEMENTS_COUNT = 4;

    private static Config sInstance = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that first loads this class, so
     * listener callbacks run on that thread.
     */
    private static Handler sHandler = new Handler();
    private static boolean initialLoaded = false;

    /**
     * Refreshed from DebugSettings in setConfigLoaded, and read by every getter that chooses
     * between debug and normal values.
     */
    public static boolean mDebugging = false;
    public static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
    public static boolean mDebugUseIpadVideo = DEFAULT_USE_IPAD_VIDEO;

    private ConfigJson mDefaultConfigJson;
    private ConfigJson mConfigJson;
    private CategoryJson[] mRemoteCategories;
    private ConfigJson mDebugConfigJson;
    private CategoriesHandler mCategoriesHandler;
    private CategoriesRequest mCategoryRequest;
    private ServerRequestTask<CategoryJson[]> mCategoryRequestTask;
    private WeakReference<ConfigLoadedListener> mConfigLoadedListener;
    private WeakReference<RemoteCategoriesListener> mRemoteCategoriesListener;


    public Config() {
        super();

        Context context = AppContextProvider.getContext();
        if (context != null) {
            DEFAULT_CONFIG_URL = context.getResources().getString(R.string.config_url);
            mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    //Singleton lifecycle
    private static class ConfigHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization guarantees the constructor runs once, even with concurrent callers.
         */
        static Config sInstance = new Config();
    }

    public static Config getInstance() {
        return ConfigHolder.sInstance;
    }

    //Returns the Url used to get the config.json file
    //If debugging is turned on, this always returns the latest manually set config url
    public static String getConfigUrl() {
        return mDebugging ? mDebugConfigUrl : DEFAULT_CONFIG_URL;
    }

    //Returns true or false for app config option
    //If debugging is turned on, this always returns the latest manually set value
    public static boolean useIpadVideo() {
        return (mDebugging ? mDebugUseIpadVideo : DEFAULT_USE_IPAD_VIDEO);
    }

    public ConfigJson getDebugConfigJson() {
        return mDebugConfigJson;
    }

    public ConfigJson getConfigJson(boolean outputManualDebugConfig) {
        // Passing false always yields the real current config, even while debugging, so callers
        // can compare it with the debug edits.
        return (mDebugging && outputManualDebugConfig) ? mDebugConfigJson : mConfigJson;
    }

    public ConfigJson getConfigJson() {
        return getConfigJson(true);
    }

    public void setConfigJson(ConfigJson config) {
        // Persists immediately, so mRemoteCategories must already be non-null (getDefaultConfig
        // sets it), because saveToSharedPrefs reads its length.
        mConfigJson = config;
        saveToSharedPrefs();
    }

    public void setDebugConfigJson(ConfigJson config) {
        mDebugConfigJson = ConfigJson.copy(config);
    }

    public void setRemoteCategoriesListener(RemoteCategoriesListener handler) {
        // Held weakly, so the listener is not kept alive by this singleton; if it has been
        // collected, notifications are skipped.
        mRemoteCategoriesListener = new WeakReference<>(handler);
    }

    public void setConfigLoadedListener(ConfigLoadedListener handler) {
        mConfigLoadedListener = new WeakReference<>(handler);
    }

    public void setConfigLoaded() {
        initialLoaded = true;
        mDebugging = DebugSettings.getInstance().getDebugging();
        // The current debug URL is handed to DebugSettings as the argument of getConfigUrl, and
        // its result replaces the URL.
        mDebugConfigUrl = DebugSettings.getInstance().getConfigUrl(mDebugConfigUrl);

        if (mConfigLoadedListener != null) {
            final ConfigLoadedListener listener = mConfigLoadedListener.get();
            if (listener != null) {
                // Posted rather than called directly, so onConfigLoaded runs on the Handler's
                // thread even when loading finishes on a background thread.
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
     * No-op implementation of every callback, so callers can subclass it and override only the
     * events they care about.
     */
    public class CategoriesHandler implements ServerRequest.ServerRequestListener<CategoryJson[]> {

        @Override
        public void onRequestStarted(ServerRequest<CategoryJson[]> request) {
        }

        @Override
        public void onError(ServerRequest<CategoryJson[]> request, ServerRequest.ServerRequestListener.ErrorType error, Exception cause) {
        }

        @Override
        public void onRequestFinished(ServerRequest<CategoryJson[]> request, CategoryJson[] result, boolean success) {
        }

        @Override
        public void onCancelled(ServerRequest<CategoryJson[]> request) {
        }

    }

    public void requestRemoteCategories() {
        // Only a successful result is stored; errors and cancellations leave the previous remote
        // categories in place.
        mCategoriesHandler = new CategoriesHandler() {
            @Override
            public void onRequestFinished(ServerRequest<CategoryJson[]> request, CategoryJson[] result, boolean success) {
                if (success) {
                    Config.getInstance().setRemoteCategories(result);
                }
            }
        };
        // The feed path comes from getConfigJson(), which is the debug config while debugging, and
        // FORCE_DONT_USE keeps the request from being answered from the HTTP cache.
        mCategoryRequest = new CategoriesRequest(Config.getInstance().getConfigJson().cmsFeedPath, Http.CacheMode.FORCE_DONT_USE, new CategoriesParser(CategoryJson[].class), mCategoriesHandler);
        mCategoryRequestTask = new ServerRequestTask<>(null);
        mCategoryRequestTask.execute(mCategoryRequest);
    }

    public boolean initialLoaded() {
        return initialLoaded;
    }

    public CategoryJson[] getRemoteCategories() {
        return mRemoteCategories;
    }

    public void setRemoteCategories(CategoryJson[] remoteCategories) {
        // Null becomes an empty array so saveToSharedPrefs and getAllCategories can loop over it
        // without a null check.
        mRemoteCategories = remoteCategories != null ? remoteCategories : new CategoryJson[0];

        saveToSharedPrefs();

        if (mRemoteCategoriesListener != null) {
            final RemoteCategoriesListener handler = mRemoteCategoriesListener.get();
            if (handler != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onRemoteCategoryChange();
                    }
                });
            }
        }
    }

    public List<Category> getAllCategories() {
        List<Category> categories;
        // Local categories come first, so findCategoryWithTitle, which returns the first match,
        // prefers a local category over a remote one with the same title.
        categories = getLocalCategories();
        Collections.addAll(categories, mRemoteCategories);
        return categories;
    }

    public List<Category> getLocalCategories() {
        ArrayList<Category> categories = new ArrayList<>();

        if (mConfigJson != null && mConfigJson.cmsManualAdditions != null) {
            // cmsManualAdditions is a comma-separated list of title|localName pairs; for example
            // "Top|x,Bad" yields one category titled "Top" if x matches one of the four category
            // resource strings, and "Bad" is dropped because it has no pipe.
            String[] list = mConfigJson.cmsManualAdditions.split(",");
            for (String i : list) {
                String[] split = i.split("\\|");
                if (split.length == 2) {
                    // A null feed means the local name matched no known category, so the entry is
                    // left out rather than added without a URL.
                    String dataFeed = getDataFeedUrlForLocalCategory(split[1]);
                    if (dataFeed != null) {
                        CategoryLocal category = new CategoryLocal(split[0], dataFeed);
                        categories.add(category);
                    }
                }
            }
        }
        return categories;
    }

    //Maps a news item type (1 = articles, 2 = photos, 3 = videos) to its local category title
    public static String getLocalCategoryTitleForNewsItemType(int itemType) {
        String result = null;
        switch (itemType) {
            case NewsItemBase.TYPE_ARTICLE:
                result = NewsItemBase.TITLE_ARTICLE;
                break;
            case NewsItemBase.TYPE_GALLERY:
                result = NewsItemBase.TITLE_GALLERY;
                break;
            case NewsItemBase.TYPE_VIDEO:
                result = NewsItemBase.TITLE_VIDEO;
                break;
        }
        // Any other item type leaves the result null, which makes getLocalCategoryForNewsItemType
        // return null as well.
        return result;
    }

    public Category getLocalCategoryForNewsItemType(int itemType) {
        return findCategoryWithTitle(getLocalCategories(), getLocalCategoryTitleForNewsItemType(itemType));
    }

    /**
     * Linear scan with exact, case-sensitive title comparison; a null title returns null without
     * scanning.
     */
    public static Category findCategoryWithTitle(List<Category> categories, String title) {
        Category result = null;
        if (title != null) {
            for (Category i : categories) {
                if (i.getTitle().equals(title)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only called from getLocalCategories after mConfigJson has been checked for null; names are
     * compared ignoring case against the localized resource strings.
     */
    private String getDataFeedUrlForLocalCategory(String localName) {
        String result = null;

        String catAll = AppContextProvider.getContext().getResources().getString(R.string.category_all);
        String catPhotos = AppContextProvider.getContext().getResources().getString(R.string.category_photos);
        String catVideos = AppContextProvider.getContext().getResources().getString(R.string.category_videos);
        String catArticles = AppContextProvider.getContext().getResources().getString(R.string.category_articles);

        // Checked in order all, videos, photos, articles, so if two resource strings were equal
        // the earlier branch would win.
        if (localName.equalsIgnoreCase(catAll)) {
            result = mConfigJson.cmsListAll;
        } else if (localName.equalsIgnoreCase(catVideos)) {
            result = mConfigJson.cmsListVideos;
        } else if (localName.equalsIgnoreCase(catPhotos)) {
            result = mConfigJson.cmsListPhotos;
        } else if (localName.equalsIgnoreCase(catArticles)) {
            result = mConfigJson.cmsListArticles;
        }

        return result;
    }

    public interface BlingListListener {
        void onBlingListChange();
    }

    public interface ConfigLoadedListener {
        void onConfigLoaded();
    }

    public interface RemoteCategoriesListener {
        void onRemoteCategoryChange();
    }

    public ConfigJson getDefaultConfig() {
        // Cached after the first call, so the raw resource is parsed once and later calls return
        // the same object.
        if (mDefaultConfigJson != null) {
            return mDefaultConfigJson;
        } else {
            //Read in the bundled config.json file
            ConfigJson configJson;
            InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.config);
            DefaultConfigParser parser = new DefaultConfigParser(ConfigJson.class);

            try {
                // Requiring every attribute makes an incomplete bundled file fail fast here,
                // turned into an IllegalArgumentException below, instead of leaving fields unset.
                parser.setRequireAllAttributes(true);
                configJson = (ConfigJson) parser.parse(is, "UTF-8", false);
            } catch (Parser.ParseException e) {
                throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
            } finally {
                Utils.safeClose(is);
            }

            //Now that the parser might've complained about some missing attributes, make the parser tolerant again
            parser.setRequireAllAttributes(false);

            // The debug config is seeded from the bundled values so debug screens have a full
            // config even before the server responds.
            setDebugConfigJson(configJson);

            //Start with no remote categories until they are loaded
            mRemoteCategories = new CategoryJson[0];
            mDefaultConfigJson = configJson;
            return mDefaultConfigJson;
        }
    }

    //We use some generic storage and retrieval functions from the super but we have to read and save
    //mRemoteCategories for this class on our own.
    @Override
    protected void restoreFromSharedPrefs() {
        //First we load up all of the settings stored as primitives
        Field[] fields = ConfigJson.class.getFields();
        // Values are read from and written into mConfigJson, so it must already be set (for
        // example by setDefaultConfig); each field's failure is caught and logged on its own, so
        // one bad field does not stop the rest.
        for (Field field : fields) {
            try {
                // A field whose current value is null throws here and lands in the catch, so such
                // fields are never restored.
                if (field.get(mConfigJson).getClass().isArray()
                        || field.get(mConfigJson) instanceof HashMap
                        || field.get(mConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip) {
                    continue;
                } //we don't store these
                // The inherited get is given the field's current value as its second argument, and
                // whatever it returns is written back into the field.
                Object savedValue = get(field.getName(), field.get(mConfigJson));

                field.set(mConfigJson, savedValue);
            } catch (Exception ex) {
                Log.error(this.getClass(), "unable to restore value: " + field.getName(), ex);
            }
        }

        //ok, and now we can load up all the remote categories
        int i = 0;
        ArrayList<CategoryJson> categories = new ArrayList<>();
        // Keys are read in sequence from Category0 upward and the loop stops at the first missing
        // key, which is why saveToSharedPrefs removes stale keys past the end.
        while (true) {
            String categoryKey = CATEGORY_KEY_PREFIX + i;
            String categoryString = getString(categoryKey, null);
            if (categoryString == null) {
                break;
            } else {
                String[] elements = categoryString.split(CATEGORY_ELEMENTS_SEPERATOR);

                try {
                    // An entry with the wrong part count is skipped but the loop still moves on to
                    // the next index; a non-numeric id throws and is logged by the catch below.
                    if (elements.length == CATEGORY_ELEMENTS_COUNT) {
                        CategoryJson category = new CategoryJson();
                        category.id = Integer.valueOf(elements[0]);
                        category.title = elements[1];
                        //elements[2] is not used
                        category.image = elements[3];

                        categories.add(category);
                    }
                } catch (Exception ex) {
                    Log.error(this.getClass(), "unable to restore category: " + categoryString, ex);
                }
            }
            i++;
        }
        mRemoteCategories = new CategoryJson[categories.size()];
        categories.toArray(mRemoteCategories);
    }

    @Override
    protected void saveToSharedPrefs() {
        //Backup all of the settings we have stored as primitives
        SharedPreferences.Editor editor = getPreferences().edit();

        // The same skip rules as restore apply, so both sides agree on which fields are stored.
        Field[] fields = ConfigJson.class.getFields();
        for (Field field : fields) {
            try {
                if (field.get(mConfigJson).getClass().isArray()
                        || field.get(mConfigJson) instanceof HashMap
                        || field.get(mConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip) {
                    continue;
                }  //we don't store these
                set(field.getName(), field.get(mConfigJson), editor);
            } catch (Exception ex) {
                Log.error(this.getClass(), "unable to save value: " + field.getName(), ex);
            }
        }

        //And then backup all of them remote categories
        for (int i = 0, n = mRemoteCategories.length; i < n; i++) {
            CategoryJson category = mRemoteCategories[i];
            String categoryKey = CATEGORY_KEY_PREFIX + i;
            //The third element is an unused slot, kept so the stored format matches what restoreFromSharedPrefs reads
            String categoryValue = category.id + CATEGORY_ELEMENTS_SEPERATOR + category.title + CATEGORY_ELEMENTS_SEPERATOR + 0 + CATEGORY_ELEMENTS_SEPERATOR + category.image;
            set(categoryKey, categoryValue, editor);
        }
        // Deletes keys left over from an earlier, longer list; with 3 categories saved before and
        // 1 now, Category1 and Category2 are removed so restore stops after Category0.
        for (int i = mRemoteCategories.length; getPreferences().contains(CATEGORY_KEY_PREFIX + i); i++) {
            editor.remove(CATEGORY_KEY_PREFIX + i);
        }

        //And save the lot
        editor.apply();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Returns null when no Context is available, so saving and restoring need a Context before
        // they run.
        return getContext() != null ? getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE) : null;
    }

    //Uses the bundled default config as the current config
    @Override
    public void setDefaultConfig() {
        mConfigJson = getDefaultConfig();
        // The debug config is set through ConfigJson.copy so edits to it go to a separate object
        // from the current config.
        setDebugConfigJson(mConfigJson);
    }


    //handle final loaded config.json object
    public void doHandleResult(ServerRequest<ConfigJson> request, ConfigJson configJson) {
        if (configJson == null) {
            // On a null result the current config is left as it was, for example the default or
            // restored values, and only the failure is reported.
            AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result"));
        } else {
            setConfigJson(configJson);
            setDebugConfigJson(configJson);
            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }

        // Runs on both the success and the failure path, so waiting listeners are always notified
        // once a result has been handled.
        setConfigLoaded();

        //now load the social config file named in the config to get the configured social defs
        new ServerRequestTask<SocialConfigJson>(null).executeInParallel(new ServerRequest<SocialConfigJson>(Config.getInstance().getConfigJson().socialConfigFile, Http.CacheMode.FORCE_DONT_USE, new SocialConfigParser(SocialConfigJson.class), this));
    }

    //handle config.json read from an input stream
    public void doHandleResult(InputStream input, String encoding, boolean jsonArray) {
        ConfigJson configJson;
        try {
            // On a parse error the stack trace is printed and the result is handled as null, so
            // loading is still marked complete and the loaded listener fires.
            configJson = (ConfigJson) new ConfigParser(ConfigJson.class).parse(input, encoding, false);
            doHandleResult(null, configJson);
        } catch (Parser.ParseException e) {
            e.printStackTrace();
            doHandleResult(null, null);
        }
    }

    @Override
    public void onRequestStarted(ServerRequest<SocialConfigJson> request) {

    }

    @Override
    public void onError(ServerRequest<SocialConfigJson> request, ErrorType error, Exception cause) {

    }

    @Override
    public void onCancelled(ServerRequest<SocialConfigJson> request) {

    }

    @Override
    public void onRequestFinished(ServerRequest<SocialConfigJson> request, SocialConfigJson config, boolean success) {
        // Only a successful, non-null result replaces the social config; failures and
        // cancellations keep whatever SocialConfig already holds.
        if (success && config != null) {
            SocialConfig.getInstance().setSocialConfigJson(config);
        }
    }
}
