/*
 * Shows a dialog for composing and sending a tweet, optionally as a reply, through the Twitter
 * client of the account held by the TweetStore singleton. onCreate reads the newInstance
 * arguments. onViewCreated binds the views, fills in the username (looking it up in the background
 * when the stored screen name is empty), keeps a remaining-character counter in step with the
 * text, and wires the buttons. Sending checks the length, shows a non-cancelable progress dialog
 * and runs TwitterStatusUpdateTask. That task's callbacks clear mTweeting, dismiss the progress
 * dialog, and then either close this dialog and add the status to the store or show an error
 * dialog. mViewRefs is set only between onViewCreated and onDestroyView.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterStatusUpdateTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

public class StatusUpdateDialogFragment extends DialogFragment {
	private static final String TWEETING_DIALOG_TAG = "tweet_progress";
	private static final String NO_CONNECTION_DIALOG_TAG = "dialog";

	/**
	 * Status being replied to; any negative value, including the default -1 when the argument is
	 * absent, means a plain new status with no reply link.
	 */
	long mInReplyToStatusId;

	/**
	 * Set just before the update task starts and cleared by either of its callbacks; the send
	 * button ignores taps while it is true, so repeated taps during a slow request don't post the
	 * same text twice.
	 */
	boolean mTweeting;

	private String mInitialMessage;

	private Twitter mTwitter;

	private ViewReferences mViewRefs;

	public static StatusUpdateDialogFragment newInstance(String initialMessage, long inReplyToStatusId) {
		StatusUpdateDialogFragment frag = new StatusUpdateDialogFragment();
		Bundle args = new Bundle();
		args.putString("initialMessage", initialMessage);
		args.putLong("inReplyToStatusId", inReplyToStatusId);
		frag.setArguments(args);
		return frag;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInitialMessage = getArguments().getString("initialMessage");
		mInReplyToStatusId = getArguments().getLong("inReplyToStatusId", -1);

		// The client is captured once here, so TweetStore must already hold an account before this
		// dialog is created.
		mTwitter = TweetStore.getInstance().getAccount().getTwitter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_dialog_twitter_update_status, container, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Hack to get transparent background while using a style.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Window features must be requested before the dialog's content is added, which is why
		// this happens here rather than once the view exists.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		mViewRefs = new ViewReferences();
		mViewRefs.cancel = (Button) view.findViewById(R.id.cancel);
		mViewRefs.characterCount = (TextView) view.findViewById(R.id.characters);
		mViewRefs.sendTweet = (Button) view.findViewById(R.id.send_tweet);
		mViewRefs.userName = (TextView) view.findViewById(R.id.username);
		mViewRefs.tweet = (EditText) view.findViewById(R.id.tweet);

		// The screen name is shown with an "@" prefix in both branches, because FetchUserNameTask
		// also returns it already prefixed.
		if (TweetStore.getInstance().getAccount().getScreenName().equals("")) {
			fetchUserName();
		}
		else {
			mViewRefs.userName.setText("@" + TweetStore.getInstance().getAccount().getScreenName());
		}

		mViewRefs.tweet.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCharacterCount(s);
			}
		});

		// setText fires the watcher above, so the counter reflects the prefilled text; only
		// replies move the cursor to the end, and new tweets keep the cursor where setText leaves
		// it.
		if (mInitialMessage != null) {
			mViewRefs.tweet.setText(mInitialMessage);
			if (mInReplyToStatusId >= 0) {
				mViewRefs.tweet.setSelection(mInitialMessage.length());
			}
		}

		mViewRefs.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		mViewRefs.sendTweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connectivity check comes before the mTweeting check, so an offline tap shows
				// the error dialog even while a send is in flight.
				if (!Utils.hasInternet()) {
					displayErrorDialog(R.string.no_network_connection_title, R.string.no_network_connection_message);
				}
				else {
					if (!mTweeting) {
						tweet();
					}
				}
			}
		});

		// Needed when mInitialMessage is null: the watcher never fires in that case, and without
		// this call the counter would start blank.
		updateCharacterCount(mViewRefs.tweet.getText());

		((InputMethodManager) AppContextProvider.getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE))
			.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		// After the first layout pass, this widens the dialog window to the screen width minus
		// padding_medium on each side. For example, 1080 px minus 2 × 24 px gives 1032 px. The
		// listener then removes itself so the resize runs once.
		mViewRefs.tweet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				Window window = getDialog().getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				float padding = getResources().getDimension(R.dimen.padding_medium);
				int targetWidth = (int) (getResources().getDisplayMetrics().widthPixels - (2 * padding));
				layoutParams.width = targetWidth;
				window.setAttributes(layoutParams);

				// Before Jelly Bean only the older removeGlobalOnLayoutListener name exists; the
				// newer method is available from API 16, which is why @TargetApi is set.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mViewRefs.tweet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					mViewRefs.tweet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	private void cancel() {
		dismiss();
	}

	private void tweet() {
		Editable tweetEditable = mViewRefs.tweet.getText();

		// The too-long check runs before the empty check. For example, 150 characters gives -10
		// and the too-long toast, while 0 characters gives 140, passes that check, and then gets
		// the no_message toast.
		int charactersLeft = 140 - tweetEditable.length();

		if (charactersLeft < 0) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.message_too_long, Toast.LENGTH_SHORT).show();
			}
		}
		else if (tweetEditable.length() == 0) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.no_message, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			// When the fragment is detached nothing is sent and mTweeting stays false.
			if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
				StatusUpdate update = new StatusUpdate(tweetEditable.toString());
				if (mInReplyToStatusId >= 0) {
					update.setInReplyToStatusId(mInReplyToStatusId);
				}

				final ProgressDialogFragment pd = ProgressDialogFragment.show(getActivity()
					.getSupportFragmentManager(), null, getActivity().getString(R.string.twitter_status_update_tweeting),
					TWEETING_DIALOG_TAG);
				// The progress dialog is non-cancelable so it stays on screen until one of the
				// task callbacks dismisses it.
				pd.setCancelable(false);

				TwitterStatusUpdateTask updateTask = new TwitterStatusUpdateTask(mTwitter, update,
					new TwitterStatusUpdateTask.OnReceivedStatus() {
						@Override
						public void onReceivedStatus(twitter4j.Status status) {
							// On success the flag is cleared, the progress dialog and this dialog
							// are dismissed, and only then is the new status added to the store.
							mTweeting = false;

							pd.dismiss();

							cancel();

							TweetStore.getInstance().addUserTweet(status);
						}

						@Override
						public void onFailed(String message) {
							mTweeting = false;

							pd.dismiss();
							displayErrorDialog(AppContextProvider.getContext().getString(R.string.twitter_error_title), message);
						}
					});
				// The flag is set before execute so it is already true for any tap that arrives
				// while the request runs.
				mTweeting = true;
				updateTask.execute();
			}
		}

	}

	private void fetchUserName() {
		FetchUserNameTask task = new FetchUserNameTask();
		task.execute();
	}

	/**
	 * Looks up the screen name off the UI thread; any exception, or a null or empty name, becomes
	 * a null result.
	 */
	private class FetchUserNameTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... nothing) {
			try {
				String screenName = mTwitter.getScreenName();
				if (screenName == null || screenName.length() == 0) {
					return null;
				}
				return "@" + screenName;
			}
			catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(String result) {
			// Results arriving after the dialog is no longer visible are dropped. A null result
			// shows a no-connection toast and removes this dialog through a fragment transaction.
			if (isVisible()) {
				if (result == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.toast_no_connection, Toast.LENGTH_LONG).show();
						getActivity().getSupportFragmentManager().beginTransaction().remove(
							StatusUpdateDialogFragment.this).commit();
					}
				}
				else {
					if (mViewRefs != null) {
						mViewRefs.userName.setText(result);
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared so that late callbacks, such as onPostExecute, find null and skip touching views
		// that are gone.
		mViewRefs = null;

		super.onDestroyView();
	}

	private void updateCharacterCount(CharSequence s) {
		// Uses the same 140 limit as tweet(). For example, 145 characters shows "-5" in yellow,
		// and anything at or below the limit shows in white.
		int charactersLeft = 140 - s.length();
		mViewRefs.characterCount.setText(String.valueOf(charactersLeft));
		if (charactersLeft < 0) {
			mViewRefs.characterCount.setTextColor(Color.YELLOW);
		}
		else {
			mViewRefs.characterCount.setTextColor(Color.WHITE);
		}
	}

	public void displayErrorDialog(int titleRes, int messageRes) {
		displayErrorDialog(	AppContextProvider.getContext().getString(titleRes),
							AppContextProvider.getContext().getString( messageRes));
	}

	/**
	 * Removes any fragment already tagged "dialog", puts the transaction on the back stack and
	 * shows an ErrorDialogFragment through it. Does nothing when the fragment is detached.
	 */
	public void displayErrorDialog(String title, String message) {
		if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			ErrorDialogFragment.newInstance(title, message).show(ft, NO_CONNECTION_DIALOG_TAG);
		}
	}

	/**
	 * Holds the views found in onViewCreated; it is dropped in onDestroyView.
	 */
	private static class ViewReferences {
		Button cancel;
		TextView characterCount;
		Button sendTweet;
		TextView userName;
		EditText tweet;
	}
}
