/*
 * Shows a web page in the game's adsync view, inside its own activity. onCreate takes the URL from
 * the launching intent, or else the shared config's sponsor link, and sets the screen orientation.
 * It then inflates a FragmentGameAdsync view into the adsync_container frame and loads the URL.
 * Lifecycle events, Home/Up and Back are passed to the view. The activity is the view's
 * GameAdsyncListener, so the view's links start intents from here and its close button finishes
 * the activity.
 */
package com.drarivex.game.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.game.R;
import com.drarivex.game.playalong.listeners.GameAdsyncListener;
import com.drarivex.game.ui.fragments.FragmentGameAdsync;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

/**
 * This activity loads an external site in the adsync view and handles launching of intents.
 *
 */

public class Html5Activity extends AnalyticsActivity implements GameAdsyncListener {
    /**
     * Key of the intent extra that holds the page URL; FragmentGameAdsync also sets it when an
     * inthttp link opens a new instance of this activity.
     */
    public static final String EXTRA_URL = "HTML5_URL";

    /**
     * Created in onCreate and set to null in onDestroy, so every forwarding method checks it for
     * null first.
     */
    private FragmentGameAdsync mAdsyncView;
    private ImageView mAlertsButton;

    /**
     * Request code that onActivityResult matches to pick out file chooser results.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Callback waiting for a file chooser result; it gets exactly one value and is then cleared,
     * so a later result is not delivered again.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Used as the chosen file when the chooser returns success but no intent.
     */
    private Uri mCapturedImageURI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine the correct url
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing extra falls back to the sponsor link from the shared config.
        if (url == null) {
            url = SharedConfig.getInstance().getSharedConfigJson().sponsorLink;
        }

        setTitle("");

        // Set the orientation. Tablets use landscape, phones use portrait
        if(Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_html5);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the home/up button
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the adsync layout and add it to the frame layout
        LayoutInflater inflater = LayoutInflater.from(this);
        // The decor view is passed only so layout params resolve; attachToRoot is false because
        // the view is added to the adsync_container frame below.
        mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, (ViewGroup) getWindow().getDecorView(), false);
        // The listener is set before any load, so links and the close button can reach this
        // activity from the first page.
        mAdsyncView.setListener(this);
        FrameLayout con = (FrameLayout)findViewById(R.id.adsync_container);
        con.addView(mAdsyncView);

        // A freshly inflated view hides itself and clears its URL to "", so any non-empty URL
        // counts as new; an empty URL loads nothing. An empty position leaves the close button's
        // gravity as it is, and closeable false keeps the button hidden.
        if (mAdsyncView.isNewUrl(url)) {
            mAdsyncView.showAdsync(url, false, "", "", 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode==FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = null;

            try{
                // A cancelled or failed chooser still completes the page's callback, with null.
                if (resultCode != RESULT_OK) {
                    result = null;
                } else {
                    // retrieve from the private variable if the intent is null
                    result = intent == null ? mCapturedImageURI : intent.getData();
                }
            } catch(Exception e) {
                // Ignore errors
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close the page on Home/Up unless the adsync view handles it
        switch (item.getItemId()) {
            case android.R.id.home:
                // The view's onAdsyncOptionsItemSelected returns false, so Home/Up finishes the
                // activity; super is still called in either case.
                if (mAdsyncView != null && !mAdsyncView.onAdsyncOptionsItemSelected(item)) {
                    finish();
                }
            break;
            default:

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // webViewCanGoBack returns false, so Back always reaches super and closes the activity.
        if (mAdsyncView != null && mAdsyncView.webViewCanGoBack()) {
            mAdsyncView.onAdsyncBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdsyncView != null) {
            // The view tears down its WebView before the activity is destroyed.
            mAdsyncView.onAdsyncDestroy();
        }
        mAdsyncView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdsyncView != null) {
            mAdsyncView.onAdsyncResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAdsyncView != null) {
            mAdsyncView.onAdsyncPause();
        }
    }

    @Override
    public Activity parentActivity() {
        // The view uses this activity to read strings, such as the email chooser title.
        return this;
    }

    @Override
    public void closeAdsyncPressed() {
        finish();
    }

    @Override
    public void requestStartActivity(Intent i) {
        // Intents built by the view for intercepted links are started from this activity.
        startActivity(i);
    }
}
