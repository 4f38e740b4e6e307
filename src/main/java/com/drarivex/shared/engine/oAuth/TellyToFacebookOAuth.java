package com.drarivex.shared.engine.oAuth;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

/**
 * This class encompasses the workflow for ensuring a user is properly
 * authenticated and authorized with the DrariVex server.
 */
public class TellyToFacebookOAuth implements DrarivexOAuth.DrariVexOAuthListener, FacebookHelper.AuthTaskListener {
	public static final String FACEBOOK_FRAG = "FACEBOOK_FRAG";
	private static final String PROGRESS_LOADER = "PROGRESS_LOADER";

	/**
	 * Created lazily by the first getInstance call. The null check is not synchronized.
	 */
	private static TellyToFacebookOAuth sInstance = null;

	/**
	 * Callback to inform whether or not auth went through.
	 *
	 */
	public static interface TellyToFacebookListener {
		public void onTBFacebookComplete(CommonsHttpOAuthConsumer commonsHttpOAuthConsumer, boolean quiet);
		public void onTBFacebookFail();
		public void onTBFacebookCancelled();
		public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer commonsHttpOAuthConsumer);
		public void onTBFacebookLogoutFail();
	}


	private ProgressDialogFragment logoutDialog;
	private ProgressDialogFragment mLoadingDialog;
	private CommonsHttpOAuthConsumer mDrariVexOAuthConsumer;
	private FacebookHelper mFaceBookHelper;

	private String mFBAccessToken;
	private FragmentActivity mActivity;
	private boolean mQuietFacebookSignIn = true;
	private TellyToFacebookListener mListener;

	private DrarivexOAuth mDrariVexOAuth;
	private final TellyToFBOAuthListener mTellyToFBOAuthListener = new TellyToFBOAuthListener();
	private final TellyToFBLogoutListener mTellyToFBLogoutListener = new TellyToFBLogoutListener();
	
	// Number of authentication steps in progress; zero when idle.
	private int mRequests = 0;
	
	/*********************
	 * ACCESS TOKEN STUFF
	 *********************/


	 /**
     * return saved facebook access token string
     * @return access token
     */
    private String getFacebookAccessToken() { return mFBAccessToken;}

    public boolean hasFacebookAccessToken() {
        // Reads the helper's token, not mFBAccessToken. This needs mFaceBookHelper, which only
        // setListener with a non-null activity creates.
        String token = mFaceBookHelper.getAccessToken();
        return (token != null) && (!token.isEmpty());
    }


	/*
	 * Singleton Retrieval
	 *
	 */
	public static TellyToFacebookOAuth getInstance() {
		if (sInstance == null) {
			sInstance = new TellyToFacebookOAuth();
		}

		return sInstance;
	}
	
	
	/**
	 * Setting listener / activity if necessary, and also initializing FacebookHelper
	 * @param activity
	 * @param listener
	 */
	/*
	 * Public API
	 */

	// Sets the Fragmentactivity
	public void setListener(FragmentActivity activity, TellyToFacebookListener listener) {
		mActivity = activity;
		setListener(listener);

		if (mActivity != null) {
			// ****** If we set the activity, we also initialize the facebook helper
			mFaceBookHelper =  (FacebookHelper)mActivity.getSupportFragmentManager().findFragmentByTag(FACEBOOK_FRAG);
			// Looking the fragment up by tag reuses the helper already attached to this activity
			// instead of adding a second one.
			if(mFaceBookHelper == null) {
				mFaceBookHelper = new FacebookHelper();
				mActivity.getSupportFragmentManager().beginTransaction().add(mFaceBookHelper, FACEBOOK_FRAG).commit();
			}
		}

		// The DrarivexOAuth link and the consumer are set up only once. Later calls keep the
		// existing ones.
		if (mDrariVexOAuth == null) {
			mDrariVexOAuth = DrarivexOAuth.getInstance();
			mDrariVexOAuth.setupWithDrariVex(this);
		}
		if (mDrariVexOAuthConsumer == null) {
			mDrariVexOAuthConsumer = mDrariVexOAuth.getAccessToken();
		}

	}
		
	/**
	 * Return User's basic info
	 * @param listener
	 */
	public void getUserInfo(FacebookHelper.RequestTaskListener listener) {
		if(mFaceBookHelper != null) { mFaceBookHelper.getUserInfo(listener); }
	}
	
	
	
	/**
	 * Shares the result to facebook
	 * @param articleUrl
	 */
	public void shareResult(final String articleUrl) {
		if(mFaceBookHelper != null) {
			mFaceBookHelper.performPublish(articleUrl);
		}
	}

	public void restoreFacebookUserToDrariVexServer() {
        // Drops any in-progress count. Completion is reported without network access only when
        // both tokens exist; otherwise nothing is reported.
        mRequests = 0;
        if (mFaceBookHelper != null) {
            String facebookToken = mFaceBookHelper.getAccessToken();
            CommonsHttpOAuthConsumer tbConsumer = mDrariVexOAuth.getAccessToken();

            if (facebookToken != null && tbConsumer != null) {
                if(mListener != null) {
                    mListener.onTBFacebookComplete(tbConsumer, mQuietFacebookSignIn);
                    // Resets the flag so the next sign-in is quiet unless
                    // authenticateFacebookUserToDrariVexServer says otherwise.
                    mQuietFacebookSignIn = true;
                }
            }
        }
    }
	
	/**
	 * Only call this this when you'd like to do the end to end workflow of
	 * authenticating and authorizing a user.
	 */
	public void authenticateFacebookUserToDrariVexServer(boolean quiet) {
		mQuietFacebookSignIn = quiet;
		// While a sign-in is in progress (count above zero), a call only updates the quiet flag.
		if (mRequests <= 0) {
			setListener(mListener);
			if (mFaceBookHelper != null) {
				mFaceBookHelper.getOrRetrieveAccessToken(this);
			}
		}
	}

    /**
     * Here, we make a post request to /api/2/oauth/{app-uid}/facebook/{facebook_token},
     * signed with the DrariVex OAuth consumer.
     *
     */
    private void executeDrariVexFinalPhase() {
        // Any non-zero count marks the sign-in as running, which is what accessTokenRetrieved
        // checks.
        mRequests = 2;
        final String siteKey = SharedConfig.getInstance().getSharedConfigJson(true).appUid;
        // Host, then "/api/2/oauth/", the app uid, "/facebook/" and the Facebook token, in that
        // order.
        final String remoteUrl = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname()  + "/api/2/oauth/"+ siteKey +"/facebook/" + getFacebookAccessToken();
        final TellyToFBOAuthRequest request = new TellyToFBOAuthRequest(remoteUrl, Http.CacheMode.FORCE_DONT_USE, new JsonParser<DrarivexUserJson>(DrarivexUserJson.class), mTellyToFBOAuthListener);
        new OAuthServerRequestTask<DrarivexUserJson>(mTellyToFBOAuthListener).execute(request);
    }

    private void onCompleteDrariVexFinalPhase() {
    	// The count is reset before notifying, so a listener can start a new sign-in straight
    	// away.
    	mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookComplete(mDrariVexOAuthConsumer, mQuietFacebookSignIn);
            mQuietFacebookSignIn = true;
        }

        hideLoadingDialog();
    }

    public void onFail() {
    	mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookFail();
        }

        hideLoadingDialog();
    }

	@Override
	public void accessTokenRetrieved(CommonsHttpOAuthConsumer oAuthConsumer) {
		Log.debug(getClass(), "accessTokenRetrieved");

        mDrariVexOAuthConsumer = oAuthConsumer;
        // Acts only during a sign-in. The callback that follows the first setupWithDrariVex in
        // setListener arrives with the count at zero and just stores the consumer.
        if(mRequests != 0) {
        	if (mDrariVexOAuthConsumer != null) {
        		executeDrariVexFinalPhase();
        	} else {
            	onFail();
        	}
        }
	}

	@Override
	public void accessTokenRetrievalFailed(int statusCode) {
		Log.debug(getClass(), "accessTokenRetrievalFailed");

        if(mRequests != 0) {
			onFail();
        }
		hideLoadingDialog();
	}


    /**
     * Executes the request to log out of DrariVex
     */
    public void logOut(){
        setListener(mListener);
        final String siteKey = SharedConfig.getInstance().getSharedConfigJson(true).appUid;
        // In logout the app uid comes after "/facebook/", the reverse of the login path.
        final String remoteUrl = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + "/api/2/oauth/facebook/" + siteKey + "/logout";
        final TellyToFBLogoutRequest request = new TellyToFBLogoutRequest(remoteUrl, Http.CacheMode.FORCE_DONT_USE , new JsonParser<DrarivexUserJson>(DrarivexUserJson.class),mTellyToFBLogoutListener);
        new OAuthServerRequestTask<DrarivexUserJson>(mTellyToFBLogoutListener).execute(request);
    }



	/**
	 * This custom request class binds the given commonsHTTPOAuth
	 *
	 */
	public class TellyToFBOAuthRequest extends OAuthServerRequest<DrarivexUserJson> {
		public TellyToFBOAuthRequest(final String url, final Http.CacheMode cachemode, final Parser<DrarivexUserJson> parser,
				final OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {
			super(url, cachemode, mDrariVexOAuthConsumer, parser, listener);
		}

		@Override
		protected List<? extends NameValuePair> getPostData() {
			// An empty list, not null. Passed to HttpImpl.createConnection, any non-null list
			// selects POST.
			return new ArrayList<NameValuePair>();
		}

		// Signs the request with the DrariVex OAuth consumer.
		@Override
		protected Http.Connection createConnection(final String url, final List<? extends NameValuePair> postData) throws Exception {
			// ConnectionImpl executes lazily, so signing here puts the signature on the request
			// before it is sent.
			HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
			// Uses the consumer held at signing time, not necessarily the one given to the
			// constructor.
			mDrariVexOAuthConsumer.sign(connection.getHttpRequest());
			return connection;
		}
	}

	/**
	 * This custom request class binds the given commonsHTTPOAuth
	 *
	 */
	public class TellyToFBLogoutRequest extends OAuthServerRequest<DrarivexUserJson> {
		public TellyToFBLogoutRequest(final String url, final Http.CacheMode cachemode, final Parser<DrarivexUserJson> parser,
				final OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {
			super(url, cachemode, mDrariVexOAuthConsumer, parser, listener);
		}

		@Override
		protected List<? extends NameValuePair> getPostData() {
			return new ArrayList<NameValuePair>();
		}

		// Signs the request with the DrariVex OAuth consumer.
		@Override
		protected Http.Connection createConnection(final String url, final List<? extends NameValuePair> postData) throws Exception {
			HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
			mDrariVexOAuthConsumer.sign(connection.getHttpRequest());
			return connection;
		}
	}


	
	/**
	 * Listener for login.
	 *
	 */
	public class TellyToFBOAuthListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson>{

		@Override
		public void onRequestStarted(OAuthServerRequest<DrarivexUserJson> serverRequest) {
		}

		@Override
		public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result) {
			// The profile is stored only when the server returned a user. Completion is reported
			// either way.
			if (result != null && result.user != null) {
				GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
				GameUtils.setDrarivexUserName(result.user.name);
				GameUtils.setDrarivexUserId(result.user.id);
			}
			
			onCompleteDrariVexFinalPhase();
		}

		@Override
		public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest,
				OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception) {
			onFail();
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result, boolean success) {
		}

		@Override
		public void onCancelled(OAuthServerRequest<DrarivexUserJson> serverRequest) {
		}
	}

    /**
     * Listener for logout.
     *
     */
    public class TellyToFBLogoutListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson>{

        @Override
        public void onRequestStarted(OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }



        @Override
        public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result) {
            // As with login, the profile is updated only when a user came back. Success is
            // reported either way.
            if (result != null && result.user != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }
            if (mListener != null)
                mListener.onTBFacebookLogoutSuccess(mDrariVexOAuthConsumer);
        }

        @Override
        public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception) {
            if (mListener != null)
                mListener.onTBFacebookLogoutFail();
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result, boolean success) {
        }

        @Override
        public void onCancelled(OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }
    }

	
	/*
	 * ######################### FACEBOOK CALLBACKS ##############################
	 * 
	 * The following methods deal with communicating with facebook.
	 * 
	 * ##############################################################################
	 */
	@Override
	public void facebookAuthFailed(String exception) {
        AppAnalytics.getInstance().facebookAuthenticationFailed();
		Log.debug(getClass(), "facebookAuthFailed: " + exception);
		onFail();
	}

	/*
	 * Callback on facebook authentication from the FacebookHelper
	 */
	@Override
	public void facebookAuthSuccess(String accessToken) {
        AppAnalytics.getInstance().facebookAuthenticationSuccess();
        // Counts the Facebook step, so the accessTokenRetrieved callback that setupWithDrariVex
        // leads to runs the final phase.
        mRequests++;
		Log.debug(getClass(), "authSuccess");
		mFBAccessToken = accessToken;
		if (mFBAccessToken != null) {
			showloadingDialog();
			mDrariVexOAuth.setupWithDrariVex(this);
		} else {
			onFail();
		}
	}

	@Override
	public void facebookCancelled(String cause) {
		hideLoadingDialog();
		if (mListener != null)
			mListener.onTBFacebookCancelled();
	}

	/*#########################################################
	 * 						HELPER
	 *#########################################################*/
	
	public void setListener(TellyToFacebookListener listener) {
		mListener = listener;
	}

    @TargetApi(17)
    public void showloadingDialog() {
        if (mActivity != null && mActivity.getSupportFragmentManager() != null) {
            // isDestroyed exists only from API 17. On older versions the dialog is shown without
            // this check.
            if (Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed()) {
                // No need to show
            } else {
                mLoadingDialog = ProgressDialogFragment.show(mActivity.getSupportFragmentManager(),
                        mActivity.getString(R.string.authenticating),
                        mActivity.getString(R.string.please_wait), PROGRESS_LOADER);
            }
        } 
    }

	public void hideLoadingDialog() {
	    // Hiding the dialog also ends any sign-in in progress by zeroing the count.
	    mRequests = 0;
		if (mLoadingDialog != null) {
			// dismissAllowingStateLoss also works after the activity has saved its state.
			mLoadingDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Pops up a loading dialog when the user is in the process of logging out
	 */
	public void showLoggingOutDialog(){
		// Needs mActivity, which only setListener with an activity provides.
		logoutDialog = ProgressDialogFragment.show(mActivity.getSupportFragmentManager(),
				mActivity.getString(R.string.logging_out),
				mActivity.getString(R.string.please_wait), "PROGRESS_LOGGING_OUT");
	}

	/**
	 * Hides the dialog for logging out
	 */
	public void hideLoggingOutDialog() {
		if (logoutDialog != null) {
			logoutDialog.dismissAllowingStateLoss();
		}
	}
	
	
	/*
	 * Clears out all tokens while showing the logging out dialog
	 */
	public void clearAllTokens() {
		showLoggingOutDialog();
		clearAllTokensQuietly();
		hideLoggingOutDialog();
	}

	public void clearAllTokensQuietly() {
		mDrariVexOAuth.resetOAuthConsumer();
		mDrariVexOAuth.saveAccessTokenAndSecret();
		
		if (mFaceBookHelper != null) {
			mFaceBookHelper.logOut();
		}
	}
	
}
