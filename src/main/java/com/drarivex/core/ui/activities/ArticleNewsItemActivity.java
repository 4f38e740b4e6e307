/*
 * Opens one article on the shared news-item screen. The launch helper hands the item to the base
 * class, which inflates the layout chosen here and passes the item to the fragment whose id is
 * returned here. Tablets get a popup layout locked to landscape, and phones get a full-screen
 * layout locked to portrait.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;

public class ArticleNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {

    public static void launch(Activity fromActivity, NewsItem newsItem) {
        launch(fromActivity, newsItem, ArticleNewsItemActivity.class);
    }

    @Override
    protected int getLayoutResId() {
        return Utils.isTablet() ? R.layout.tablet_popup_article : R.layout.activity_article_news_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected int getFragmentId() {
        return R.id.articleNewsItemFragment;
    }
}
