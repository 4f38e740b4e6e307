/*
 * Shows one article news item: its title, publication date, a header image sized for the device
 * and an HTML body rendered in a WebView with a bundled font. The overrides of populateViewCommon,
 * populateViewSummary and populateViewDetails each call the NewsItemFragment version and then fill
 * or style their own views. The WebView field is set in populateViewDetails and destroyed both in
 * onCreateView and in onDestroy. onCreateView loads a gesture library, and populateViewDetails
 * registers this fragment on the gesture overlay. A confidently recognised "x" gesture then opens
 * ServerSettingsActivity.
 */
package com.drarivex.core.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.activities.ServerSettingsActivity;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

public class ArticleNewsItemFragment extends NewsItemFragment implements GestureOverlayView.OnGesturePerformedListener {

    /**
     * Set only by populateViewDetails; onCreateView and onDestroy destroy it and set it to null,
     * so it holds at most one live WebView.
     */
    private WebView mArticleNewsMainText;
    /**
     * Rebuilt on every onCreateView and read by onGesturePerformed when the overlay reports a
     * gesture.
     */
    private GestureLibrary mLibrary;

    @Override
    public void onResume() {
        //
        // Log the article view
        //
        EchoAnalytics.getInstance().logArticleView();
        AppAnalytics.getInstance().onLogEvent("Latest:ArticleNewsItemFragment:onResume");
        // Phones send the sponsor logo tracking event on every resume; tablets never send it here.
        if (!Utils.isTablet())
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_article_news_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //
        // Drop any previous web view before the view is created again
        //
        if (mArticleNewsMainText != null) {
            // A WebView kept from an earlier view would otherwise stay alive after its layout has
            // been replaced.
            mArticleNewsMainText.destroy();
            mArticleNewsMainText = null;
        }

        mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        // The library's "x" has two strokes; the default sequence-sensitive matching reads only a
        // gesture's first stroke.
        mLibrary.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
        // A failed load is only logged, so the view is still created.
        if (!mLibrary.load()) {
            Log.debug(ArticleNewsItemFragment.class, "Unable to load gesture library");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {

        // Kept in the field so that onDestroy, or the next onCreateView, can tear this WebView
        // down.
        mArticleNewsMainText = (WebView) view.findViewById(R.id.articleNewsMainText);
        //
        // Load the WebView with the body HTML i.e. the main story
        //
        mArticleNewsMainText.loadData(getHtml(newsItemDetails), "text/html", "UTF-8");
        mArticleNewsMainText.getSettings().setJavaScriptEnabled(true);
        // Colour 0 is fully transparent, so whatever lies behind the page shows through; getHtml
        // sets the text to white.
        mArticleNewsMainText.setBackgroundColor(0);
        mArticleNewsMainText.getSettings()
                .setDefaultTextEncodingName("utf-8");
        // Loads the same HTML again, with a null base URL and explicit utf-8, after the settings
        // above have been applied.
        mArticleNewsMainText.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html",
                "utf-8", null);
        // The font size is read from an integer resource, so it can differ between resource
        // configurations.
        mArticleNewsMainText.getSettings().setDefaultFontSize(mArticleNewsMainText.getResources().getInteger(R.integer.cms_webview_font_size));
                
        GestureOverlayView gestureOverlay = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        // Without the overlay the gesture is never delivered; this is logged as an error rather
        // than thrown.
        if (gestureOverlay != null)
            gestureOverlay.addOnGesturePerformedListener(this);
        else
            Log.error(ArticleNewsItemFragment.class, "Couldn't find GestureOverlayView");

        super.populateViewDetails(view, newsItemDetails);

        // News View stats
        AppAnalytics.getInstance().newsArticleViewed(newsItemDetails.id, newsItemDetails.title);
    }

    @Override
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {

        super.populateViewSummary(view, newsItemSummary);

        // A local lookup that leaves the field alone; it makes the body view transparent before
        // any details are loaded.
        WebView mArticleNewsMainText = (WebView) view.findViewById(R.id.articleNewsMainText);
        if (mArticleNewsMainText != null)
            mArticleNewsMainText.setBackgroundColor(0);
    }

    public String getHtml(NewsItemDetails newsItemDetails ) {
        final String body_html = newsItemDetails.body_html;
        // Prepends a style block that declares a font from the app assets, applies it to the body,
        // colours links red and opens a white font tag. body_html is appended as it is, so a null
        // body becomes the text "null".
        return "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:///android_asset/fonts/Avenir_Book.ttf')} body {font-family: MyFont} a {color:#ff0000;}</style><font color='white'>" + body_html;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On tablets the next-show banner is hidden, the portrait header is removed and the share
        // button is shown; phones only update the banner.
        if (Utils.isTablet()) {
            AppUtils.hideNextShowBanner(view);
            View emptyHeader = view.findViewById(R.id.portrait_empty_header);
            if (emptyHeader != null) emptyHeader.setVisibility(View.GONE);
            
            // Attach listener to share button
            LinearLayout shareButton = (LinearLayout) view.findViewById(R.id.share_button_layout);
            if (shareButton != null) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });
            }
        } else {
            AppUtils.updateNextShowBanner(view);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void populateViewCommon(View view, NewsItemBase newsItemBase) {

        super.populateViewCommon(view, newsItemBase);

        TextView mArticleNewsItemTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        // Assumes the layout has this title view; a missing view would throw here.
        mArticleNewsItemTitle.setText(newsItemBase.title);

        setDateText(view, DateUtils.formatDate(newsItemBase.pubdateUtc));

        ImageView mArticleNewsItemImage = (ImageView) view.findViewById(R.id.articleNewsItemImage);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();

        display.getSize(screenSize);
        // On phones the image width is the full screen width, and on tablets it is a fixed
        // dimension. For example, a phone 1080 px wide asks ParamStringUtils for a URL with width
        // 1080 and a 16:9 ratio.
        int screenWidth = !Utils.isTablet() ? screenSize.x : getResources().getDimensionPixelSize(R.dimen.tablet_popup_image_size);
        // The image is loaded only when the view exists and the item has a non-empty image
        // parameter; otherwise the view is left as the layout shows it.
        if (mArticleNewsItemImage != null && newsItemBase.param_image != null
                && !newsItemBase.param_image.isEmpty()) {

            // Picasso shows img_bg until the sized image has loaded into the view.
            Picasso.with(AppContextProvider.getContext())
                    .load(ParamStringUtils.createParamUrl(newsItemBase.param_image, screenWidth,
                            ParamStringUtils.ImageRatio.RATIO_16BY9))
                    .placeholder(R.drawable.img_bg)
                    .into(mArticleNewsItemImage);
        }
    }

    @Override
    public void onDestroy() {

        if (mArticleNewsMainText != null) {
            //
            // Detach the web view from its parent before destroying it
            //
            ViewGroup parentViewGroup = (ViewGroup) mArticleNewsMainText.getParent();
            // Removes the WebView from its parent first, so the layout no longer holds a view that
            // is about to be destroyed.
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mArticleNewsMainText);
            }
            
            mArticleNewsMainText.destroy();
            mArticleNewsMainText = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // GestureLibrary returns predictions ordered by descending score, so the first one is the
        // best match.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(ArticleNewsItemFragment.class, "onGesturePerformed");
        
        // We want at least one prediction
        if (predictions.size() > 0) {
            Prediction prediction = predictions.get(0);

            Log.debug(ArticleNewsItemFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
            // We want at least some confidence in the result
            if (prediction.score > 3.0) {
                // The name is compared ignoring case, so an entry named "X" would also match.
                if (prediction.name.equalsIgnoreCase("x")) {
                    showDebugSettings();
                }
            }
        }
    }

    private void showDebugSettings() {
        // Starts ServerSettingsActivity from the hosting activity; there is no result to handle.
        final Intent i = new Intent(getActivity(), ServerSettingsActivity.class);
        startActivity(i);
    }
}
