/*
 * Drives Twitter sign-in over OAuth, turns polling on and off, and opens the tweet composer, all
 * against the account and tweet state in the TweetStore singleton. launchLogin creates a fresh
 * Twitter instance, shows progress and fetches a request token, then starts TwitterLoginActivity
 * with the authentication URL. The verifier returned in onActivityResult is exchanged for an
 * access token by TwitterAccessTokenTask. After that, signIn stores the token, restarts the store
 * and notifies the listener. comment() opens StatusUpdateDialogFragment prefilled with the
 * configured hashtag when signed in, and starts login otherwise.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterAccessTokenTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterRequestTokenTask;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterFragment extends Fragment {
	public static final String FRAG_TAG = "TwitterFragment";
	public static final String TAG_TWITTER_ERROR = "TWITTER_ERROR";
	public static final String FRAG_LOGIN_TAG = "twitter_login";

	private static final String PROGRESS_LOGIN_TAG = "PROGRESS_LOGIN";
	private static final String NO_CONNECTION_DIALOG_TAG = "dialog";
	private static final String TWITTER_COMPOSE = "comment";

	/**
	 * A single listener, told only after a successful access-token exchange; when it is null the
	 * sign-in still happens but nobody is notified.
	 */
	private TwitterFragmentListener mListener = null;

	public interface TwitterFragmentListener {
		public void twitterFragmentSignedIn();
	}

	public void setListener(TwitterFragmentListener listener) {
		mListener = listener;
	}

	public void enablePolling() {
		TweetStore.getInstance().start();
	}

	public void disablePolling() {
		TweetStore.getInstance().stop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across activity recreation, so the listener and the callbacks
		// of running tasks keep pointing at the same fragment.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the instance is retained, this runs only on final destruction rather than on
		// rotation, and polling stops then.
		TweetStore.getInstance().stop();
	}

	private void launchLogin() {
		final ProgressDialogFragment pdf;

		// if not already logging in
		if (!isLoggingIn()) {

			// if no internet
			if (!Utils.hasInternet() && (getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
				// Any earlier "dialog"-tagged fragment is removed and committed with state loss
				// allowed, and the error dialog is shown in a separate step afterwards.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
				if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
					ErrorDialogFragment.show(	getActivity().getSupportFragmentManager(),
												getString(R.string.no_network_connection_title),
												getString(R.string.no_network_connection_message),
												NO_CONNECTION_DIALOG_TAG);
				}
			}
			// else attempt login
			else {
				// setup twitter OAuth object
				TweetStore.getInstance().getAccount().createTwitterInstance(true);

				// start request
				pdf = ProgressDialogFragment.show(	getActivity().getSupportFragmentManager(), null,
													getString(R.string.logging_in), PROGRESS_LOGIN_TAG);

				// The task receives the Twitter object created just above; both of its callbacks
				// may arrive off the UI thread.
				TwitterRequestTokenTask task = new TwitterRequestTokenTask( TweetStore.getInstance().getAccount().getTwitter(),
																			new TwitterRequestTokenTask.OnReceivedRequestToken() {
	
																				@Override
																				public void onReceivedRequestToken( final RequestToken requestToken) {
	
																					// We're expecting to hop over from a
																					// separate thread. Make sure we didn't
																					// race with activity shutdown.
																					if( getActivity() != null) {
																						// dismissAllowingStateLoss is used because the
																						// activity may already have saved its state by the
																						// time this runnable runs.
																						getActivity().runOnUiThread(new Runnable() {
																							public void run() {
																								if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
																									pdf.dismissAllowingStateLoss();

																									// launch login activity to request OAuth verification
																									showTwitterLoginActivity(requestToken.getAuthenticationURL());
																								}
																							}
																						});
																					}
																				}
	
																				@Override
																				public void onFailed(final String error,
																									int responseCode) {
																					// Analytics are recorded even when the fragment has
																					// already been detached from its activity.
																					AppAnalytics.getInstance().socialViewTwitterFailedToGetRequestToken(responseCode);

																					if (getActivity() != null) {
																						getActivity().runOnUiThread(new Runnable() {
																							public void run() {
																								if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
																									pdf.dismissAllowingStateLoss();

																									Log.error(TwitterFragment.class,
																												"Get Twitter Request Token failed: "
																														+ error);

																									// The server's error text is shown when present;
																									// otherwise the generic login-failed string is used.
																									// Both go under the twitter_error_title heading.
																									if (error != null) {
																										ErrorDialogFragment.show(	getActivity().getSupportFragmentManager(),
																																	getActivity().getString(R.string.twitter_error_title),
																																	error,
																																	TAG_TWITTER_ERROR);
																									}
																									else {
																										ErrorDialogFragment.show(	getActivity().getSupportFragmentManager(),
																																					getActivity().getString(R.string.twitter_error_title),
																																					getActivity().getString(R.string.social_network_login_failed),
																																					TAG_TWITTER_ERROR);
																									}
																								}
																							}
																						});
																					}

																					// refresh the account on a background thread
																					new Thread(new Runnable() {
																						@Override
																						public void run() {
																							// getActivity() is read when this thread runs, not
																							// when the callback fired.
																							TweetStore.getInstance().getAccount().refresh(getActivity());
																						}
																					}).start();

																				}
																			});
				task.executeInParallel();
			}
		}
	}

	private void showTwitterLoginActivity(String url) {
		Intent intent = new Intent( getActivity(), TwitterLoginActivity.class);
		intent.putExtra("extra_url", url);
		// Request code 0 is the value onActivityResult checks for.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					AppAnalytics.getInstance().socialViewTwitterDidLogin();

					// The key matches the one TwitterLoginFragment puts into its result intent.
					// Any result other than RESULT_OK only records analytics and starts no token
					// exchange.
					String oauth_verifier = (String) data.getExtras().get(TwitterLoginFragment.OAUTH_VERIFIER);
					onReceivedOAuthVerifier(oauth_verifier);
					break;
				default:
					AppAnalytics.getInstance().socialViewTwitterDidNotLogin();
					break;
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Login counts as in progress only while a fragment tagged twitter_login exists and is
	 * visible; a detached fragment always reports false.
	 */
	public boolean isLoggingIn() {
		boolean loggingIn = false;
		if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
			Fragment loginFrag = getActivity().getSupportFragmentManager().findFragmentByTag(FRAG_LOGIN_TAG);
			if (loginFrag != null && loginFrag.isVisible()) {
				loggingIn = true;
			}
		}
		return loggingIn;
	}

	private void onReceivedOAuthVerifier(String oauthVerifier) {
		// Uses the same account Twitter object that launchLogin created and passed to the
		// request-token task.
		TwitterAccessTokenTask accessTokenTask = new TwitterAccessTokenTask( getTwitter(), oauthVerifier,
																			new TwitterAccessTokenTask.OnReceivedAccessToken() {

																				@Override
																				public void onReceivedAccessToken(AccessToken accessToken) {
																					TwitterFragment.this.onReceivedAccessToken(accessToken);
																				}

																				@Override
																				public void onFailed(int responseCode) {
																					// A failure only logs and records analytics; no
																					// dialog is shown and the listener is not called.
																					Log.debug( TwitterFragment.class,
																								"GetTwitterAccessTokenTask Failed");

																					AppAnalytics.getInstance().socialViewTwitterDidNotLogin(responseCode);
																				}
																			});
		accessTokenTask.execute(new Void[] { null, null, null });
	}

	private void onReceivedAccessToken(AccessToken accessToken) {

		// configure twitter network component to use the access token.
		signIn(getActivity(), accessToken);

		if (mListener != null) {
			mListener.twitterFragmentSignedIn();
		}
	}

	public boolean isSignedIn() {
		return TweetStore.getInstance().getAccount().isSignedIn();
	}

	public void signOut() {
		// Order matters: credentials are cleared first, then the stored tweets are reset, then the
		// account is refreshed.
		TweetStore.getInstance().getAccount().signOut();
		TweetStore.getInstance().reset();
		TweetStore.getInstance().getAccount().refresh(getActivity());
	}

	public Twitter getTwitter() {
		return TweetStore.getInstance().getAccount().getTwitter();
	}

	public void signIn() {
		launchLogin();
	}

	private void signIn(Context context, AccessToken accessToken) {
		TweetStore.getInstance().getAccount().signIn(context, accessToken);
		// The store is restarted so that polling picks up the new credentials.
		TweetStore.getInstance().restart();
	}

	public void comment() {
		if (TweetStore.getInstance().getAccount().isSignedIn()) {
			AppAnalytics.getInstance().socialViewTweetFromSocialView();

			// -1 makes the dialog a new status rather than a reply. It is shown only while
			// attached; otherwise nothing appears.
			StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(	SharedConfig.getInstance().getSharedConfigJson().twitterHashTag,
																						-1);
			if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
				frag.show(getActivity().getSupportFragmentManager(), TWITTER_COMPOSE);
			}

		}
		else {
			launchLogin();
		}

	}

}
