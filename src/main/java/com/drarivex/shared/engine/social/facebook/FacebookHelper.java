/*
 * Wraps a Facebook SDK session in a support Fragment so it can follow the host's lifecycle. On
 * creation it restores a pending action, opens a session from a stored token or the cache, and
 * checks whether the native share dialog is available. Session changes flow through
 * onSessionStateChange, which refreshes the stored user name and picture and runs a pending
 * publish once the token is updated. Publishing stores its parameters in mPendingParam and
 * mPendingAction, and these survive recreation through the saved state.
 */
package com.drarivex.shared.engine.social.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookHelper extends Fragment {

	/**
	 * Passed to the login open request so that its result, forwarded through onActivityResult to
	 * the UiLifecycleHelper, can be matched.
	 */
	public final static int FACEBOOK_REQUEST_CODE = 8602;

	/**
	 * Reported by validateFacebookTokens: cancellation goes to facebookCancelled, every other
	 * failure to facebookAuthFailed, and an open session to facebookAuthSuccess with the token.
	 */
	public interface AuthTaskListener {
		void facebookAuthSuccess(String authToken);

		void facebookAuthFailed(String error);

		void facebookCancelled(String errorDescription);
	}

	/**
	 * Used by getUserInfo; requestSuccess is always called with null here.
	 */
	public interface RequestTaskListener {
		void requestSuccess(JSONObject response);

		void requestFailAuthorisedInvalid(String errorType);
	}

	/**
	 * GET_USER_DETAILS is never queued in this class and would only reach the default branch of
	 * handlePendingAction, which clears mPendingParam.
	 */
	public static enum PendingAction {
		NONE,
		POST_STATUS_UPDATE,
		GET_USER_DETAILS
	}

	private UiLifecycleHelper mFacebookUiHelper;
	/**
	 * Computed once in onCreate; it chooses between the native share dialog and the web feed
	 * dialog.
	 */
	private boolean mCanPresentShareDialog;
	private PendingAction mPendingAction = PendingAction.NONE;
	/**
	 * Bundle keys for keeping the pending action and its parameters across fragment recreation.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.drarivex.xfactor:mPendingAction";
	private final String PENDING_PARAM_BUNDLE_KEY = "com.drarivex.xfactor:mPendingParam";
	private Context mContext;
	private Bundle mPendingParam;
	private SharedConfigJson mSharedConfig;
	private static final String PUBLISH_PERMISSION = "publish_actions";
	/**
	 * Preference key of a stored token that onCreate consumes once and then clears.
	 */
	private static final String ACCESS_TOKEN = "facebook_access_token";
	/**
	 * Stops a second publish-permission request while one is outstanding; any session state change
	 * clears it.
	 */
	private boolean mPublishPermissionPending = false;
	private final Handler mRunOnUi = new Handler();
	/**
	 * Overwritten by every getUserInfo call, including the getUserInfo(null) made on each
	 * open-session change.
	 */
	private RequestTaskListener mListener;

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {

		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.debug(getClass(), String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.debug(getClass(), "Success!");
		}

	};

	public FacebookHelper() {
		// Uses the application context, so mContext is set before the fragment is attached.
		mContext = AppContextProvider.getContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before the lifecycle forwards in onPause, onResume, onSaveInstanceState
		// and onDestroy use it.
		mFacebookUiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			// onSaveInstanceState always writes this name, so a restored bundle holds a valid
			// constant.
			mPendingAction = PendingAction.valueOf(name);
			mPendingParam = savedInstanceState.getBundle(PENDING_PARAM_BUNDLE_KEY);
		}

		mCanPresentShareDialog = FacebookDialog.canPresentShareDialog(mContext, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		// need to validate stored auth token for facebook
		String token = GameUtils.getStringPref(ACCESS_TOKEN, null);
		Session activeSession = Session.getActiveSession();
		// An existing active session is left as it is. Otherwise a stored token is cleared from
		// preferences before use, so it is tried only once; with no token the cached session is
		// opened.
		if (activeSession == null) {
			Session currentSession = new Session(mContext);
			if (token != null) {
				GameUtils.saveStringPref(ACCESS_TOKEN, null);
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null, null, null);
				currentSession.open(accessToken, statusCallback);
				Session.setActiveSession(currentSession);
			} else {
				Session.openActiveSessionFromCache(mContext);
			}
		}

		mSharedConfig = SharedConfig.getInstance().getSharedConfigJson();
	}

	@Override
	public void onPause() {
		super.onPause();
		mFacebookUiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Replays the current state on resume for opened or closed sessions, so changes made while
		// paused are handled; sessions still opening are skipped.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		mFacebookUiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFacebookUiHelper.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, mPendingAction.name());
		outState.putBundle(PENDING_PARAM_BUNDLE_KEY, mPendingParam);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFacebookUiHelper.onDestroy();
	}


	public void logOut() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// The name and picture are reset even when no session exists.
			session.closeAndClearTokenInformation();
		}

		resetFacebookUser();
	}

	public String getAccessToken() {
		Session s = Session.getActiveSession();
		return s != null ? s.getAccessToken() : null;
	}

	/**
	 * Answers at once when the session is open; otherwise starts the login flow, which reports
	 * through the listener later.
	 */
	public void getOrRetrieveAccessToken(AuthTaskListener listener) {
		Session s = Session.getActiveSession();
		if (s != null && s.isOpened())
			listener.facebookAuthSuccess(getAccessToken());
		else
			validateFacebookTokens(listener);
	}

	public void getUserInfo(RequestTaskListener listener) {
		Session currentSession = Session.getActiveSession();
		mListener = listener;
		// With no active session nothing happens and the listener is never called.
		if (currentSession != null) {
			// validateFacebookTokens only posts the login, so the request below is still sent
			// right away on this session.
			if (!currentSession.isOpened())
				validateFacebookTokens(null);
			Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// If the response is successful
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.error(getClass(), error.toString());
						// The subclass hook runs with markInvalid true before the listener
						// receives the error type.
						handleError(error, true);

						if (mListener != null) {
							mListener.requestFailAuthorisedInvalid(error.getErrorType());
						}
					} else {
						setCurrentFacebookUser(user);

						if (mListener != null) {
							mListener.requestSuccess(null);
						}
					}
				}
			});
			request.executeAsync();
		}
	}

	protected void handleError(FacebookRequestError error, boolean markInvalid) {
		// hook for subclasses to handle specific request errors
	}

	protected void setCurrentFacebookUser(GraphUser user) {

		GameUtils.setFacebookName(user.getName());

		// The picture URL is built from the user's graph id.
		GameUtils.setFacebookPictureUrl(String.format("https://graph.facebook.com/%s/picture", user.getId()));

	}

	protected void resetFacebookUser() {
		// Empty strings mark "no user" rather than null.
		GameUtils.setFacebookName("");
		GameUtils.setFacebookPictureUrl("");
	}

	public void validateFacebookTokens(final AuthTaskListener listener) {
		// Start an Active Session for the Android Facebook SDK.
		Session currentSession = Session.getActiveSession();
		// A missing or closed session is replaced with a new one, because a closed session cannot
		// be opened again.
		if (currentSession == null || currentSession.isClosed()) {
			currentSession = new Session(mContext);
			Session.setActiveSession(currentSession);
		}
		if (!currentSession.isOpened()) {
			// Posted to the handler so the open request runs there, and only while the fragment is
			// attached; if detached, nothing opens and the listener is not called.
			mRunOnUi.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
						openRequest.setRequestCode(FACEBOOK_REQUEST_CODE);
						Session session = Session.getActiveSession();
						if (session != null && !session.isClosed()) {
							// request the appropriate read permissions and
							// open the session
							openRequest.setPermissions(Arrays.asList("public_profile", "user_friends"));
							session.openForRead(openRequest);
							// The callback removes itself only after a final failure or an open
							// state; intermediate states are ignored, and with a null listener it
							// stays registered and does nothing.
							session.addCallback(new Session.StatusCallback() {

								@Override
								public void call(final Session session, SessionState state, Exception exception) {
									if (listener != null) {
										if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED) {
											// problem
											String errorDesc = "Login failed";
											if (exception != null) {
												// User cancellation and authorization errors pass on
												// the exception's message; any other exception, or
												// CLOSED_LOGIN_FAILED with no exception, reports
												// "Login failed".
												if (exception instanceof FacebookOperationCanceledException) {
													errorDesc = exception.getLocalizedMessage();
													listener.facebookCancelled(errorDesc);
												} else if (exception instanceof FacebookAuthorizationException) {
													errorDesc = exception.getLocalizedMessage();
													listener.facebookAuthFailed(errorDesc);
												} else {
													listener.facebookAuthFailed(errorDesc);
												}
											} else {
												listener.facebookAuthFailed(errorDesc);
											}
											// marks that auth failed
											AppAnalytics.getInstance().facebookRequestFailed();
											session.removeCallback(this);
										} else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
											listener.facebookAuthSuccess(session.getAccessToken());
											session.removeCallback(this);
										}
									}
								}
							});
						}
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// dialogCallback receives the results of native share dialogs tracked by the helper.
		mFacebookUiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Every state change ends a publish-permission wait, so a later performPublish can ask
		// again.
		mPublishPermissionPending = false;
		if (session != null && session.isOpened()) {
			// update name, picture etc
			getUserInfo(null);
		}
		// A cancelled or unauthorized change drops the pending action. It runs only on
		// OPENED_TOKEN_UPDATED, for example after new publish permissions are granted, and not on
		// a plain OPENED.
		if (mPendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			// if operation cancelled, or it failed due to invalid
			// permissions, drop the action
			mPendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED && mPendingAction != PendingAction.NONE) {
			// session token was updated, so do the pending action
			handlePendingAction();
		}
	}

	// post status helper methods
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains(PUBLISH_PERMISSION);
	}

	public void performPublish(String message) {
		PendingAction action = PendingAction.POST_STATUS_UPDATE;

		// strip the share link from the message, it is passed separately
		// as the link parameter
		String msg = mSharedConfig != null ? message.replace(" " + mSharedConfig.defaultShareLink, "") : message;
		mPendingParam = new Bundle();
		mPendingParam.putString("name", msg);
		if (mSharedConfig != null) {
			mPendingParam.putString("link",  mSharedConfig.defaultShareLink);
		}

		Session session = Session.getActiveSession();
		// Without an active session the parameters are stored but no action is queued.
		if (session != null) {
			mPendingAction = action;

			// With publish permission the post runs at once. An open session first asks for the
			// permission, and the post runs from onSessionStateChange on the token update.
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
			} else if (session.isOpened()) {
				// We need to get new permissions, then complete the action when
				// we get called back.
				if (!mPublishPermissionPending) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), PUBLISH_PERMISSION));
					mPublishPermissionPending = true;
				}
			} else {
				// A closed or opening session starts a login with no listener; the action stays
				// pending until a later token update.
				validateFacebookTokens(null);
			}
		}
	}

	private void publishFeedDialog() {
		Session session = Session.getActiveSession();
		// An opened or closed session shows the web feed dialog with mPendingParam; any other
		// state opens for read with statusCallback.
		if (session.isOpened() || session.isClosed()) {
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(), session, mPendingParam)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// A success toast appears only when a post_id comes back; cancellation shows
					// nothing.
					if (error == null) {
						// When the story is posted, echo the success

						final String postId = values.getString("post_id");
						if (postId != null && mContext != null) {
							Toast.makeText(mContext, R.string.facebook_shared, Toast.LENGTH_SHORT).show();
						}
					} else if (!(error instanceof FacebookOperationCanceledException)) {
						// An error occurred, we need to handle the error
						if (mContext.getApplicationContext() != null) {
							Toast.makeText(mContext.getApplicationContext(), R.string.facebook_couldnt_share, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}).build();
			feedDialog.show();
		} else {
			session.openForRead(new Session.OpenRequest(getActivity()).setPermissions(Arrays.asList("basic_info")).setCallback(statusCallback));
		}
	}

	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
		// The link is null when mSharedConfig was unavailable in performPublish.
		return new FacebookDialog.ShareDialogBuilder(getActivity()).setName(mPendingParam.getString("name")).setLink(mPendingParam.getString("link"));
	}

	private void postStatusUpdate() {
		// The native dialog is preferred; the feed dialog needs publish permission, and without
		// either nothing is shown.
		if (mCanPresentShareDialog) {
			FacebookDialog shareDialog = createShareDialogBuilder().build();
			mFacebookUiHelper.trackPendingDialogCall(shareDialog.present());
		} else if (hasPublishPermission()) {
			publishFeedDialog();
		}
	}

	private void handlePendingAction() {
		// Cleared before dispatch so that a session change during the action does not run it
		// again.
		PendingAction previouslyPendingAction = mPendingAction;
		// These actions may re-set pendingAction if they are still pending,
		// but we assume they
		// will succeed.
		mPendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		default:
			mPendingParam = null;
			break;
		}
	}

}
