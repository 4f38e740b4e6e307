/*
 * Common view of categories from server JSON and local categories: title, feed URL and thumbnail
 * source.
 */
package com.drarivex.core.engine.types;

public interface Category {
    String getTitle();
    boolean isLocal();
    String getDataFeedUrl();
    int getLocalThumbnailResId();
    String getThumbnailUrl();
}
