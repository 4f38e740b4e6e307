/*
 * Loads the Twitter authentication URL passed as "extra_url" in the host activity's intent and
 * watches navigation for the configured callback URL. When a callback carries an oauth_verifier
 * query parameter, it returns that value with RESULT_OK and finishes the activity. Callback URLs
 * are never loaded in the web view.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

public class TwitterLoginFragment extends WebViewFragment {
	public static final String OAUTH_VERIFIER = "oauth_verifier";
	private String mURL;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Intent data = getActivity().getIntent();
		if (data != null && data.getExtras() != null) {
			Bundle b = data.getExtras();
			mURL =
				b.getString("extra_url");
		}
		else {
			// Without extras there is no URL to show, so the host activity is finished.
			getActivity().finish();
		}

		getWebView().setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				
				Context ctx = AppContextProvider.getContext();
				String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);
				
				// The match is a substring test, so any URL containing the callback string counts
				// as a callback.
				if (url.contains(twitter_callback)) {
					// determine whether verifier code was present
					String oauthVerifier = Uri.parse(url).getQueryParameter(OAUTH_VERIFIER);

					// A callback without a verifier is still swallowed, but no result is set and
					// the activity stays open.
					if (oauthVerifier != null) {
						Intent result = new Intent();
						result.putExtra(OAUTH_VERIFIER, oauthVerifier);
						getActivity().setResult(Activity.RESULT_OK, result);

						getActivity().finish();
					}

					// callback URLs are never loaded in the web view
					handled = true;
				}

				return handled;
			}
		});

		getWebView().loadUrl(mURL);
	}
}
