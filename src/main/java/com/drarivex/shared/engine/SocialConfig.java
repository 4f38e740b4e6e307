/*
 * Keeps one active social configuration for the app and persists it between runs. Construction
 * parses the bundled raw json as the default, then replaces it with a previously saved copy from
 * internal storage when one can be read. setSocialConfigJson swaps in a new config, serializes it
 * to the same file, refreshes the TweetStore and notifies a registered listener once.
 * getDefaultConfig caches its parse, so the raw resource is read at most once per instance unless
 * parsing throws.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.res.Resources;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.parsers.DefaultSocialConfigParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

/**
 * Holds interim social config used to display categories information.
 * Starts from the bundled local config json; a remote config replaces it once set.
 * Once a remote config is set, the listener is cleared.
 *
 */
public class SocialConfig {
    /**
     * Name of the private file in the app's files directory that save writes and load reads;
     * renaming it leaves configs saved under the old name unread.
     */
    public static final String SOCIAL_CONFIG_FILENAME = "socialConfig.dat";

    /**
     * Parse of the bundled resource, filled lazily by getDefaultConfig and kept even after another
     * config becomes active.
     */
    private SocialConfigJson mDefaultSocialConfigJson;
    private SocialConfigJson mSocialConfigJson;

    /**
     * Held weakly so registering does not keep the listener alive; null when nothing is registered
     * or after the single notification has been delivered.
     */
    private WeakReference<RemoteSocialCategoriesListener> mRemoteSocialCategoriesListener;

    public static SocialConfig getInstance() {
        return SocialConfig.SocialConfigHolder.sInstance;
    }

    private static class SocialConfigHolder {
        static SocialConfig sInstance = new SocialConfig();
    }

    public interface RemoteSocialCategoriesListener{
        void onRemoteSocialCategoryChange();
    }

    /**
     * The default is assigned first so that a missing or unreadable saved file still leaves a
     * usable config, because load only overwrites the field when deserialization succeeds.
     */
    public SocialConfig(){
        SocialConfigJson socialConfigJson = getDefaultConfig();
        mSocialConfigJson = socialConfigJson;
        load(socialConfigJson);
    }

    /**
     * Passing null removes any registered listener.
     */
    public void setRemoteSocialCategoriesListener(RemoteSocialCategoriesListener remoteSocialCategoriesListener){
        if (remoteSocialCategoriesListener == null ){
            mRemoteSocialCategoriesListener = null;
        } else {
            mRemoteSocialCategoriesListener = new WeakReference<RemoteSocialCategoriesListener>(remoteSocialCategoriesListener);
        }
    }

    public SocialConfigJson getSocialConfigJson() {
        return mSocialConfigJson;
    }

    /**
     * The new config is saved and the TweetStore refreshed before the listener fires. The listener
     * is dropped after one call, so later updates go unnoticed unless it registers again; if its
     * referent has already been collected, nothing is called and the reference stays in place.
     */
    public void setSocialConfigJson(SocialConfigJson socialConfigJson) {
        mSocialConfigJson = socialConfigJson;
        save();
        if (null != mRemoteSocialCategoriesListener &&
                null != mRemoteSocialCategoriesListener.get()) {
            mRemoteSocialCategoriesListener.get().onRemoteSocialCategoryChange();
            mRemoteSocialCategoriesListener.clear();
            mRemoteSocialCategoriesListener = null;
        }
    }

    public SocialConfigJson getDefaultConfig() {
        if (mDefaultSocialConfigJson != null) return mDefaultSocialConfigJson;

        InputStream is = null;
        Context ctx = AppContextProvider.getContext();
        Resources resources = ctx.getResources();
        is = resources.openRawResource(R.raw.socialconfig);
        DefaultSocialConfigParser parser = new DefaultSocialConfigParser(SocialConfigJson.class);
        // Strict parsing makes a bundled file with absent attributes fail here as an
        // IllegalArgumentException rather than yielding a partly filled default.
        try {
            parser.setRequireAllAttributes(true);
            mDefaultSocialConfigJson = (SocialConfigJson) parser.parse(is, Utils.DEFAULT_ENCODING, false);
        } catch (Parser.ParseException e) {
            // Re-throw with a more specific message
            throw new IllegalArgumentException("Bundled social_config.json is missing some attributes: " + e.getMessage());
        } finally {
            Utils.safeClose(is);
        }
        parser.setRequireAllAttributes(false);
        return mDefaultSocialConfigJson;
    }

    /**
     * Saves SocialConfig in internal storage.
     */
    private void save() {
        long startTime = System.currentTimeMillis();

        FileOutputStream fos;
        ObjectOutputStream os = null;
        // Any exception while writing is logged and swallowed, so the in-memory config stays set
        // even when the file was not updated.
        try {
            Context ctx = AppContextProvider.getContext();
            // MODE_PRIVATE replaces any existing file content with this serialization.
            fos = ctx.openFileOutput(SOCIAL_CONFIG_FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(mSocialConfigJson);
        } catch (Exception ex) {
            Log.error(this.getClass(), "saving", ex);
        } finally {
            Utils.safeClose(os);
        }

        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;
        Log.debug(this.getClass(), "save took: " + timeTaken + "ms");

        // Runs after the write attempt whether or not it succeeded.
        TweetStore.getInstance().updateFromSocialConfig();
    }

    private void load(SocialConfigJson toPopulate) {

        Context ctx = AppContextProvider.getContext();
        // Returning early on a missing file avoids the exception openFileInput would raise on a
        // first run; the field then keeps the default.
        if (new File(ctx.getFilesDir(), SOCIAL_CONFIG_FILENAME).exists() == false) return;

        long startTime = System.currentTimeMillis();

        FileInputStream fis = null;
        ObjectInputStream is = null;
        try {
            fis = ctx.openFileInput(SOCIAL_CONFIG_FILENAME);
            is = new ObjectInputStream(fis);
            // A failed read or a cast to the wrong type lands in the catch below, leaving the
            // previously assigned config in place.
            mSocialConfigJson = (SocialConfigJson) is.readObject();
        } catch (Exception ex) {
            Log.error(this.getClass(), "loading", ex);
        } finally {
            Utils.safeClose(is);
            Utils.safeClose(fis);
        }

        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;
        Log.debug(this.getClass(), "load took: " + timeTaken + "ms");
    }
}
