/*
 * Keeps per-user news state on the device: which item ids have been read, the newest publication
 * time seen per category title, and a count of new items per category title. Each is an in-memory
 * collection mirrored into its own SharedPreferences file. Every save rewrites that whole file,
 * and the constructor reloads all three files. categoryUpdated is the only method that raises
 * counts from a feed refresh, and only for the ALL category; setRead lowers them as items are
 * opened. One shared instance is served by getInstance until resetInstance drops it.
 */
package com.drarivex.core.engine.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.Category;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NewsItemStateStore
{
    /**
     * Names of the three preference files, one per in-memory collection; data already stored under
     * a name is only read back while the name stays the same.
     */
    private static final String SP_IDS_NAME                     = "NewsItemStateStoreItemIds";
    private static final String SP_CATEGORY_TIMESTAMPS_NAME     = "NewsItemStateStoreCategoryTimeStamps";
    private static final String SP_CATEGORY_NEW_ITEM_COUNTS_NAME = "NewsItemStateStoreCategoryNewItemCounts";
    /**
     * Title that marks the aggregate category; its timestamp and its count are stored under this
     * same string.
     */
    private static final String ALL_CATEGORY_TITLE              = "ALL";

    private static NewsItemStateStore sInstance;

    /**
     * Builds the instance lazily under the class lock, so two threads calling at first use cannot
     * build two stores; building one reads all three preference files.
     */
    public static synchronized NewsItemStateStore getInstance()
    {
        if (sInstance == null)
            sInstance = new NewsItemStateStore();
        return sInstance;
    } // getInstance()

    /**
     * The next getInstance builds a new store and so reloads everything from preferences, while
     * callers still holding the old object keep using its in-memory maps.
     */
    public static synchronized void resetInstance()
    {
        sInstance = null;
    } // resetInstance()

    /**
     * Read item ids, persisted as the keys of the ids file with empty string values.
     */
    private Set<Long>    mReadItemIds;
    /**
     * Category title to the newest pubdate, in milliseconds, seen for that title.
     */
    private Map<String,Long>    mCategoryUpdateTimeStamps;
    /**
     * Category title to its count of new items.
     */
    private Map<String,Integer> mCategoryNewItemCounts;

    public NewsItemStateStore()
    {
        // The maps must exist before the restore methods run, because those methods clear and then
        // fill them.
        loadDefaults();

        restoreItemIdsFromSharedPrefs();
        restoreCategoryTimeStampsFromSharedPrefs();
        restoreCategoryNewItemCountsFromSharedPrefs();
    } // NewsItemStateStore()

    public boolean isUnread(NewsItemBase newsItem)
    {
        // An item counts as unread exactly when its id is absent from the read set; nothing else
        // is consulted.
        return !mReadItemIds.contains(newsItem.id);
    } // isUnread()

    public void setRead(NewsItemBase newsItem)
    {
        // The membership check means marking an item read a second time changes no count. On the
        // first read the id is saved, then the count for the item's type-derived local category
        // (when Config maps the type to one) and the count for its own category are each lowered
        // by one and saved.
        if (!mReadItemIds.contains(newsItem.id))
        {
            mReadItemIds.add(newsItem.id);
            saveItemIdsToSharedPrefs();

            String typeCat = Config.getLocalCategoryTitleForNewsItemType(newsItem.type);
            if (typeCat != null)
                decrementNewItemCount(typeCat, true);

            decrementNewItemCount(newsItem.category, true);
        }
    } // setRead()

    public Set<Long> getReadItemIds()
    {
        // Returns a copy, so callers cannot change the store's set.
        return new HashSet<Long>(mReadItemIds);
    } // getReadItemIds()

    public long getTimeStamp(Category category)
    {
        Long time = mCategoryUpdateTimeStamps.get(category.getTitle());
        // A result of -1 means this title has never been stamped.
        return time == null ? -1 : time;
    } // getTimeStamp()

    public void categoryUpdated(Category category, NewsItemBase[] items)
    {
        // Only a refresh of the ALL category touches counts or stamps; any other category passes
        // through with no effect.
        if (isAllCategory(category))
        {
            Long lastAllTime = mCategoryUpdateTimeStamps.get(ALL_CATEGORY_TITLE);
            // Starts from the stored ALL stamp, so the stored ALL stamp is never lowered.
            long newestAllTime = lastAllTime == null ? 0 : lastAllTime;

            // New maxima go into this copy while the comparisons below read the untouched stored
            // map, so every item in the batch is judged against the stamps from before this
            // refresh, not against earlier items in the same batch.
            Map<String,Long> newCatTimes = new HashMap<String,Long>(mCategoryUpdateTimeStamps);

            for (NewsItemBase item : items)
            {
                long itemTime = item.pubdateUtc.getTime();

                // Update the stored timestamp count for categories

                if (newestAllTime < itemTime) newestAllTime = itemTime;
                // Example: with a stored ALL stamp of 100 and item times 90, 120 and 150, the ALL
                // count rises by 2 and newestAllTime ends at 150; with no stored ALL stamp, every
                // item counts.
                if (lastAllTime == null || itemTime > lastAllTime)
                    incrementNewItemCount(ALL_CATEGORY_TITLE, false);

                String catName = item.category;
                Long catTime = mCategoryUpdateTimeStamps.get(catName);
                if (catTime == null || itemTime > catTime)
                    incrementNewItemCount(catName, false);

                // The item may also belong to a local category derived from its type; that
                // category is counted and stamped the same way as the item's own category.
                String typeCat = Config.getLocalCategoryTitleForNewsItemType(item.type);
                if (typeCat != null)
                {
                    catTime= mCategoryUpdateTimeStamps.get(typeCat);
                    if (catTime == null || itemTime > catTime)
                        incrementNewItemCount(typeCat, false);
                }

                // updateTimeStamp ignores a time older than the one already in the copy, so stamps
                // only go up.
                updateTimeStamp(itemTime, catName, newCatTimes);
                if (typeCat != null)
                    updateTimeStamp(itemTime, typeCat, newCatTimes);
            }

            // The increments above pass commit false, so the counts file is written once here
            // rather than once per item.
            saveCategoryNewItemCountsToSharedPrefs();
            // The swap must come before setTimeStamp, which writes into mCategoryUpdateTimeStamps;
            // in the other order, the ALL stamp would land in the discarded map and be lost.
            mCategoryUpdateTimeStamps = newCatTimes;
            // Also persists the whole timestamp map, including the per-category stamps gathered in
            // newCatTimes.
            setTimeStamp(category, newestAllTime);
        }
    } // categoryUpdated()

    public static boolean isAllCategory(Category category)
    {
        return category.getTitle().equals(ALL_CATEGORY_TITLE);
    } // isAllCategory()

    public static Category getAllCategory()
    {
        return Config.findCategoryWithTitle(Config.getInstance().getLocalCategories(), ALL_CATEGORY_TITLE);
    } // getAllCategory()

    public void incrementNewItemCount(String catName, boolean commit)
    {
        Integer oldCatNewCount = mCategoryNewItemCounts.get(catName);
        // A missing title starts from 0, so the first increment stores 1; with commit false the
        // change stays in memory until a later save.
        if (oldCatNewCount == null)
            oldCatNewCount = 0;
        mCategoryNewItemCounts.put(catName, oldCatNewCount + 1);

        if (commit)
            saveCategoryNewItemCountsToSharedPrefs();
    } // incrementNewItemCount()

    public void decrementNewItemCount(String catName, boolean commit)
    {
        Integer oldCatNewCount = mCategoryNewItemCounts.get(catName);
        // Only titles already present are lowered; a missing title stays missing rather than being
        // created.
        if (oldCatNewCount != null)
        {
            mCategoryNewItemCounts.put(catName, oldCatNewCount - 1);

            if (commit)
                saveCategoryNewItemCountsToSharedPrefs();
        }
    } // decrementNewItemCount()

    public void updateTimeStamp(long ts, String cat, Map<String,Long> container)
    {
        Long catTime = container.get(cat);
        // A missing entry counts as 0, so any positive time is stored. Example: if the container
        // holds 200 for the title, ts 150 leaves it unchanged and ts 250 replaces it.
        if (catTime == null)
            catTime = 0L;
        if (ts > catTime)
            container.put(cat, ts);
    } // updateTimeStamp()

    public void setTimeStamp(Category category, long ts)
    {
        // Overwrites the stamp whether the new value is lower or higher, then saves the full
        // timestamp map.
        mCategoryUpdateTimeStamps.put(category.getTitle(), ts);
        saveCategoryTimeStampsToSharedPrefs();
    } // setTimeStamp()

    public int getNewItemCount(Category category)
    {
        int count = 0;

        // A null category and a title with no entry both give 0.
        if (category != null)
        {
            Integer catCount = mCategoryNewItemCounts.get(category.getTitle());
            if (catCount != null)
                count = catCount;
        }

        return count;
    } // getNewItemCount()

    public int getTotalNewItemCount()
    {
        int count = 0;

        // Sums every stored entry whatever its title, skipping null values.
        Collection<Integer> catCounts = mCategoryNewItemCounts.values();
        for (Integer catCount : catCounts)
        {
            if (catCount != null)
                count += catCount;
        }

        return count;
    } // getTotalNewItemCount()

    public void resetAllNewItemCounts(boolean commit)
    {
        Set<String> cats = mCategoryNewItemCounts.keySet();
        // A put on a key already in the map changes only the value, not the map's structure, so
        // doing it while iterating keySet does not throw ConcurrentModificationException.
        for (String cat : cats)
            mCategoryNewItemCounts.put(cat, 0);

        if (commit)
            saveCategoryNewItemCountsToSharedPrefs();
    } // resetAllNewItemCounts()

    public void resetNewItemCount(Category category)
    {
        setNewItemCount(category, 0);
    } // resetNewItemCount()

    public void setNewItemCount(Category category, int count)
    {
        // Creates the entry if it is absent and saves at once.
        mCategoryNewItemCounts.put(category.getTitle(), count);
        saveCategoryNewItemCountsToSharedPrefs();
    } // setNewItemCount()

    /**
     * All three maps are emptied in memory, and all three are saved here.
     */
    public  void clear()
    {
        // Each save clears its file before writing, so writing the new empty maps leaves all three
        // preference files empty.
        loadDefaults();
        saveItemIdsToSharedPrefs();
        saveCategoryTimeStampsToSharedPrefs();
        saveCategoryNewItemCountsToSharedPrefs();
    } // clear()

    // ------------------------------------------------------------------------------------
    // Shared preferences

    protected void loadDefaults()
    {
        mReadItemIds = new HashSet<Long>();
        mCategoryUpdateTimeStamps = new HashMap<String,Long>();
        mCategoryNewItemCounts = new HashMap<String,Integer>();
    } // loadDefaults()

    protected void restoreItemIdsFromSharedPrefs()
    {
        // Clearing first makes a restore replace memory with the file's contents rather than merge
        // the two.
        mReadItemIds.clear();

        SharedPreferences sp = getItemIdPreferences();
        Map<String,?> spData = sp.getAll();
        for (String key : spData.keySet())
        {
            try
            {
                // Each key is parsed as a long id; a key that fails to parse is logged and
                // skipped, so one bad entry does not stop the rest from loading.
                mReadItemIds.add(Long.parseLong(key));
            }
            catch (Exception err)
            {
                Log.error(getClass(), "restoring item ID key: " + key, err);
            }
        }
    } // restoreItemIdsFromSharedPrefs()

    protected void saveItemIdsToSharedPrefs()
    {
        SharedPreferences.Editor spEditor = getItemIdPreferences().edit();
        // Clearing before writing keeps the file an exact mirror of the set, so ids no longer in
        // memory do not linger; apply writes to disk asynchronously.
        spEditor.clear();
        for (Long itemId : mReadItemIds)
            spEditor.putString(itemId.toString(), "");
        spEditor.apply();
    } // saveItemIdsToSharedPrefs()

    protected SharedPreferences getItemIdPreferences()
    {
        return AppContextProvider.getContext().
                getSharedPreferences(SP_IDS_NAME, Context.MODE_PRIVATE);
    } // getItemIdPreferences()

    protected void restoreCategoryTimeStampsFromSharedPrefs()
    {
        mCategoryUpdateTimeStamps.clear();

        SharedPreferences sp = getCategoryTimeStampPreferences();
        Map<String,?> spData = sp.getAll();
        for (String key : spData.keySet())
        {
            try
            {
                // A value not stored as a long makes getLong throw ClassCastException, which is
                // logged and the key skipped; the -1 default is never used, because the key is
                // known to exist.
                mCategoryUpdateTimeStamps.put(key, sp.getLong(key, -1));
            }
            catch (Exception err)
            {
                Log.error(getClass(), "restoring category time stamp key: " + key, err);
            }
        }
    } // restoreCategoryTimeStampsFromSharedPrefs()

    protected void saveCategoryTimeStampsToSharedPrefs()
    {
        SharedPreferences.Editor spEditor = getCategoryTimeStampPreferences().edit();
        spEditor.clear();
        for (String category : mCategoryUpdateTimeStamps.keySet())
        {
            // A null title is logged and left out of the file while it stays in memory, so it is
            // gone after the next restore.
            if (category != null)
                spEditor.putLong(category, mCategoryUpdateTimeStamps.get(category));
            else
                Log.error(getClass(), "Not saving null category name timestamp to shared preferences");
        }
        spEditor.apply();
    } // saveCategoryTimeStampsToSharedPrefs()

    protected SharedPreferences getCategoryTimeStampPreferences()
    {
        return AppContextProvider.getContext().
                getSharedPreferences(SP_CATEGORY_TIMESTAMPS_NAME, Context.MODE_PRIVATE);
    } // getCategoryTimeStampPreferences()

    protected void restoreCategoryNewItemCountsFromSharedPrefs()
    {
        mCategoryNewItemCounts.clear();

        SharedPreferences sp = getCategoryNewItemCountsPreferences();
        Map<String,?> spData = sp.getAll();
        for (String key : spData.keySet())
        {
            try
            {
                // As with timestamps, a value not stored as an int is logged and its key skipped.
                mCategoryNewItemCounts.put(key, sp.getInt(key, -1));
            }
            catch (Exception err)
            {
                Log.error(getClass(), "restoring category new item count key: " + key, err);
            }
        }
    } // restoreCategoryNewItemCountsFromSharedPrefs()

    protected void saveCategoryNewItemCountsToSharedPrefs()
    {
        SharedPreferences.Editor spEditor = getCategoryNewItemCountsPreferences().edit();
        spEditor.clear();
        // Same whole-file rewrite as the other saves, so the file always matches the map.
        for (String category : mCategoryNewItemCounts.keySet())
            spEditor.putInt(category, mCategoryNewItemCounts.get(category));
        spEditor.apply();
    } // saveCategoryNewItemCountsToSharedPrefs()

    protected SharedPreferences getCategoryNewItemCountsPreferences()
    {
        return AppContextProvider.getContext().
                getSharedPreferences(SP_CATEGORY_NEW_ITEM_COUNTS_NAME, Context.MODE_PRIVATE);
    } // getCategoryNewItemCountsPreferences()

    public static int getItemRequestCount(Category category)
    {
        // Every category gets the same value, the cmsFeedCount field of the current config JSON.
        return Config.getInstance().getConfigJson().cmsFeedCount;
    } // getItemRequestCount()
}
