/*
 * Shows the detail screen for a video news item by overriding NewsItemFragment's layout and
 * populate hooks: common fields get the title, formatted date and a 16:9 image, and details get an
 * HTML description in a WebView plus share and play buttons. The play button sends YouTube 360
 * items to an external app through a vnd.youtube URI. Otherwise it shows an interstitial ad or
 * starts VideoNewsItemActivity for a result. The WebView is kept in a field set by
 * populateViewDetails and released in onCreateView and onDestroy. Each resume fires analytics and,
 * on phones only, a sponsor-logo tracking event.
 */
package com.drarivex.core.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.VideoNewsItemActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

/**
 * Fragment representing detail information about a video news item
 */
public class VideoDetailNewsItemFragment extends NewsItemFragment {
    /**
     * WebView found by the latest populateViewDetails call; null before that and after
     * onCreateView or onDestroy has released it.
     */
    private WebView mVideoDetailDescriptionText;

    @Override
    public void onResume() {
        // Both analytics events are logged before super.onResume runs; the sponsor-logo event is
        // sent only when Utils.isTablet() is false.
        EchoAnalytics.getInstance().logVideoDetailView();
        AppAnalytics.getInstance().onLogEvent("Latest:VideoDetailNewsItemFragment:onResume");
        if (!Utils.isTablet()) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_video_detail_news_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A WebView kept from an earlier view is destroyed before the parent inflates a new one,
        // so the field never points into a discarded view hierarchy.
        if(mVideoDetailDescriptionText != null){
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {
        super.populateViewSummary(view, newsItemSummary);
        //Assumes summary is for video item, so text should use video content background
        WebView webview = (WebView) view.findViewById(R.id.videoDetailNewsMainText);
        // A summary view without videoDetailNewsMainText is skipped without error; only its
        // background colour changes here.
        if (webview != null) {
            webview.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void populateViewDetails(View view, final NewsItemDetails newsItemDetails) {
        mVideoDetailDescriptionText = (WebView) view.findViewById(R.id.videoDetailNewsMainText);
        // The description is wrapped by getHtml before loading, so fonts, link colour and text
        // colour come from the inline style block.
        mVideoDetailDescriptionText.loadData(getHtml(newsItemDetails), "text/html", "UTF-8");
        mVideoDetailDescriptionText.getSettings().setJavaScriptEnabled(true);
        mVideoDetailDescriptionText.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        mVideoDetailDescriptionText.getSettings().setDefaultTextEncodingName("utf-8");
        mVideoDetailDescriptionText.getSettings().setDefaultFontSize(mVideoDetailDescriptionText.getResources().getInteger(R.integer.cms_webview_font_size));
        // Loading again after the settings are set means this render uses the utf-8 default
        // encoding and the configured font size.
        mVideoDetailDescriptionText.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "utf-8", null);


        LinearLayout shareButton = (LinearLayout)view.findViewById(R.id.share_button_layout);
        if (shareButton != null) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }

        ImageView playButton = (ImageView)view.findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The external YouTube path needs details and data present, youtube_360 true
                    // and a renditions list; the first rendition named "youtube", in any letter
                    // case, supplies the URL.
                    if (newsItemDetails != null && newsItemDetails.data != null &&
                            newsItemDetails.data.youtube_360 &&
                            newsItemDetails.renditions != null) {
                        String videoUrl = null;
                        for (NewsItemDetails.NewsVideo video : newsItemDetails.renditions) {
                            if (video.rendition.equalsIgnoreCase("youtube")) {
                                videoUrl = video.url;
                                break;
                            }
                        }
                        // A youtube_360 item with no such rendition falls back to the in-app
                        // player.
                        if (videoUrl != null) {
                        try {
                            // For example a rendition URL "abc" becomes the URI "vnd.youtube:abc";
                            // if no installed app handles it, startActivity throws and control
                            // falls through to the in-app path.
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("vnd.youtube:" + videoUrl));
                            startActivity(i);
                            // Returning here skips both the interstitial and the in-app player.
                            return;
                        } catch (Exception ex) {
                            // No problem, fall through below
                        }
                        }
                    }

                    // Show interstitial if enabled (AND preroll setting)
                    if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled &&
                            Config.getInstance().getConfigJson().interstitialAdPreroll) {
                        // The interstitial replaces the player launch only when
                        // interstitialAdAndroidEnabled and interstitialAdPreroll are both true.
                        MainActivity.sInstance.showInterstitialAd();
                    } else {
                        // Starts the player for a result with LATEST_VIDEO_ENDED_REQUEST_CODE,
                        // passing the stored summary rather than these details.
                        VideoNewsItemActivity.launchForResult(getActivity(),
                                getNewsItemSummary(), MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE);
                    }
                }
            });
        }

        // The parent's population runs after the listeners are attached, then the detail view is
        // reported with the item's id and title.
        super.populateViewDetails(view, newsItemDetails);
        AppAnalytics.getInstance().videoDetailViewed(newsItemDetails.id, newsItemDetails.title);
    }

    /**
     * Puts a style block before the raw description: it loads Avenir_Book from the app's assets as
     * the body font and sets the link colour, and an open font tag makes the text white. The
     * description is inserted as HTML without escaping; a null description is appended as the text
     * "null".
     */
    public String getHtml(NewsItemDetails newsItemDetails){
        String body_html = newsItemDetails.description;
        return "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:///android_asset/fonts/Avenir_Book.ttf')} body {font-family: MyFont} a {color:#ff0000;}</style><font color='white'>" + body_html;
    }

    @Override
    protected void populateViewCommon(View view, NewsItemBase newsItemBase) {
        super.populateViewCommon(view, newsItemBase);

        // Populate video news item title
        TextView videoNewsItemTitle= (TextView)view.findViewById(R.id.newsItemTitleText);
        videoNewsItemTitle.setText(newsItemBase.title);

        // Populate date
        setDateText(view, DateUtils.formatDate(newsItemBase.pubdateUtc));

        // Populate main image
        ImageView videoNewsItemImage = (ImageView)view.findViewById(R.id.videoDetailNewsItemImage);
        // The tablet popup image size, in pixels, sets the requested image width; ParamStringUtils
        // builds the URL for that width at a 16:9 ratio.
        int width = this.getResources().getDimensionPixelSize(R.dimen.tablet_popup_image_size);
        // Nothing is loaded when the image view or param_image is missing or empty, so the view
        // keeps its layout drawable.
        if (videoNewsItemImage != null && newsItemBase.param_image != null && !newsItemBase.param_image.isEmpty()) {
            Picasso.with(AppContextProvider.getContext())
                    .load(ParamStringUtils.createParamUrl(newsItemBase.param_image,
                            width, ParamStringUtils.ImageRatio.RATIO_16BY9))
                    .placeholder(R.drawable.img_bg)
                    .into(videoNewsItemImage);
        }
    }

    @Override
    public void onDestroy() {
        if(mVideoDetailDescriptionText !=null){
            ViewGroup parentViewGroup =((ViewGroup)mVideoDetailDescriptionText.getParent());
            if(parentViewGroup !=null) {
                // Detach the WebView before destroying it
                parentViewGroup.removeView(mVideoDetailDescriptionText);
            }
            // Clearing the field after destroy stops onCreateView from destroying the same WebView
            // a second time.
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }
        super.onDestroy();
    }


}
