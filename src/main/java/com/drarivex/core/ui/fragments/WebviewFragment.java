/*
 * Hosts a JavaScript-enabled WebView under a gesture overlay: every link is loaded in that same
 * WebView, and drawing an "x" that the raw gesture library recognizes with a score above 3.0 opens
 * ServerSettingsActivity. The owner calls loadUrl after the view exists; a null URL falls back to
 * the configured terms link.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.ServerSettingsActivity;
import com.drarivex.shared.engine.Log;

import java.util.ArrayList;

public class WebviewFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener
{
    /**
     * Null until onCreateView runs; loadUrl checks for this.
     */
    private WebView mWebView;

    private GestureLibrary mLibrary;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_gesture_webview, container, false);

        mWebView = (WebView) view.findViewById(R.id.terms_webview);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading here and returning true keeps navigation inside this WebView instead of
                // passing it to another app.
                view.loadUrl(url);
                return(true);
            }
        });

        mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        // The library's "x" has two strokes; the default sequence-sensitive matching reads only a
        // gesture's first stroke.
        mLibrary.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
        // A failed load is only logged; the fragment still shows the page.
        if (!mLibrary.load())
        {
            Log.debug(WebviewFragment.class, "Unable to load gesture library");
        }

        GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        // This fragment receives each completed gesture drawn on the overlay.
        gestureOverlayView.addOnGesturePerformedListener(this);

        return view;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
    {
        // Predictions come sorted by score, best first, so index 0 is the closest match.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(WebviewFragment.class, "onGesturePerformed");
        // We want at least one prediction
        if (predictions.size() > 0)
        {
            Prediction prediction = predictions.get(0);

            Log.debug(WebviewFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
            // We want a high enough score, to avoid unintended/wrong actions
            if ((prediction.score > 3.0) && (prediction.name.equalsIgnoreCase("x")))
            {
                showDebugSettings();
            }
        }
    }

    /**
     * Load URL into the WebView
     *  @param url       the url to load
     */
    public void loadUrl(String url)
    {
        if (url == null)
        {
            // if null, use default "Terms and Conditions"!
            url = Config.getInstance().getConfigJson().termsLink;
        }

        // Called before onCreateView, the URL is dropped and not kept for later.
        if (mWebView != null)
        {
            mWebView.loadUrl(url);
        }
    }

    /** Show the debug Settings for the App */
    private void showDebugSettings()
    {
        // Start Settings Activity (a settings Fragment is displayed there!)
        Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
        // Starts the settings screen as a new activity over the WebView.
        startActivity(settingsIntent);
    }
}
