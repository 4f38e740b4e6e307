/*
 * A category defined inside the app, with a fixed title and feed URL set at construction.
 */
package com.drarivex.core.engine.types;

public class CategoryLocal implements Category {
    private final String mTitle;
    private final String mDataFeedUrl;

    public CategoryLocal(String title, String dataFeedUrl) {
        this.mTitle = title;
        this.mDataFeedUrl = dataFeedUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isLocal() {
        return true;
    }

    public String getDataFeedUrl() {
        return mDataFeedUrl;
    }

    @Override
    public int getLocalThumbnailResId() {
        // Returns -1 here and a null thumbnail URL below, where CategoryJson returns 0 and its
        // image field.
        return -1;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }
}
