/*
 * Builds and sends OAuth-signed requests to the Drarivex server and turns their results into
 * callbacks for registered listeners. authenticateTwitterUserToDrariVexServer posts the stored
 * Twitter token pair through an OAuthServerRequestTask. The task reports to an inner listener,
 * which stores user details through GameUtils and then notifies every TellyToTwitterListener;
 * logOut follows the same path with its own request and listener. mRequests acts as a
 * single-flight gate: it is raised by authenticate and cleared by onFail or hideLoadingDialog.
 * addListener(activity, listener) must run first, because restore, authenticate, logOut and the
 * token-clearing methods dereference mDrariVexOAuth, which only that method sets.
 */
package com.drarivex.shared.engine.oAuth;

import android.support.v7.app.ActionBarActivity;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs the user in to and out of the Drarivex server with stored Twitter tokens and an OAuth
 * consumer, and notifies registered listeners. Dialogs are shown on the activity at the top of
 * mActivityStack.
 */
public class TellyToTwitterOAuth implements DrarivexOAuth.DrariVexOAuthListener {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TellyToTwitterOAuth sInstance = null;
    private static final String PROGRESS_LOADER = "PROGRESS_LOADER";
    /**
     * Passed to listeners on completion; true by default, and set back to true after each round of
     * notifications.
     */
    private boolean mQuietTwitterSignIn = true;
    private final TellyToTwitterOAuthListener mTellyToTwitterOAuthListener = new TellyToTwitterOAuthListener();
    private final TellyToTwitterLogoutListener mTellyToTwitterLogoutListener = new TellyToTwitterLogoutListener();
    private final List<TellyToTwitterListener> mListeners = new ArrayList<TellyToTwitterListener>();
    private CommonsHttpOAuthConsumer mDrarivexOAuthConsumer;
    private ProgressDialogFragment mLoadingDialog;
    private ProgressDialogFragment mLogoutDialog;
    private DrarivexOAuth mDrariVexOAuth;
    /**
     * Activities are pushed by addListener(activity, listener) and popped by removeListener; the
     * top one hosts both progress dialogs.
     */
    private Stack<ActionBarActivity> mActivityStack = new Stack<>();
    /**
     * Is 0 or 1 in practice: authenticate sets it to 1 only when it is 0, and onFail and
     * hideLoadingDialog set it back to 0.
     */
    private int mRequests = 0;

    /**
     * Read from string preferences with a null default, so a missing token comes back as null.
     */
    private String getTwitterAccessToken(){
        return GameUtils.getStringPref("twitter_access_token",null);
    }

    private String getTwitterAccessTokenSecret(){
        return GameUtils.getStringPref("twitter_access_token_secret",null);
    }

    /**
     * Stricter than the check in restoreTwitterUserToDrariVexServer: an empty string counts as no
     * token here.
     */
    public boolean hasTwitterAccessToken(){
        String tokenA = getTwitterAccessToken();
        String tokenB = getTwitterAccessTokenSecret();
        if(tokenA!=null && !tokenA.isEmpty() && tokenB!=null && !tokenB.isEmpty()){
            return true;
        }
        return false;
    }


    /**
     * Backed by an ArrayList, so duplicates are kept: a listener added twice is notified twice.
     */
    public boolean addListener(TellyToTwitterListener listener) {
        return mListeners.add(listener);
    }

    /**
     * Pops the top activity whenever the stack is non-empty, whatever listener is passed, so each
     * removeListener should pair with one addListener(activity, listener). Only the first matching
     * listener entry is removed.
     */
    public boolean removeListener(TellyToTwitterListener listener){
        if(mActivityStack.size()!=0){
            mActivityStack.pop();
        }
        return mListeners.remove(listener);
    }


    public static TellyToTwitterOAuth getInstance() {
        if (sInstance == null) {
            sInstance = new TellyToTwitterOAuth();
        }
        return sInstance;
    }

    /**
     * Null arguments are skipped. The DrarivexOAuth singleton is set up and given this object as
     * its listener only once, on the first call.
     */
    public void addListener(ActionBarActivity activity,TellyToTwitterListener listener){
        if(activity!=null){
            mActivityStack.add(activity);
        }
        if(listener!=null) {
            addListener(listener);
        }
        if(mDrariVexOAuth==null){
            mDrariVexOAuth = DrarivexOAuth.getInstance();
            mDrariVexOAuth.setupWithDrariVex(this);
        }
        // The consumer can still be null here; authenticate and logOut fetch it again before use.
        if(mDrarivexOAuthConsumer==null){
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();
        }

    }

    /**
     * Sends nothing to the server: it notifies listeners with a consumer fetched fresh from
     * DrarivexOAuth rather than the cached field. Null tokens or a null consumer mean silent
     * return with no fail callback. Empty token strings pass this check.
     */
    public void restoreTwitterUserToDrariVexServer(){
        mRequests = 0;
        final String accessToken = getTwitterAccessToken();
        final String accessTokenSecret = getTwitterAccessTokenSecret();
        CommonsHttpOAuthConsumer consumer = mDrariVexOAuth.getAccessToken();

        if (accessToken!=null && accessTokenSecret!=null) {
            if(consumer!=null) {
                for (final TellyToTwitterListener listener : mListeners) {
                    listener.onTBTwitterComplete(consumer, mQuietTwitterSignIn);
                }
                // The flag goes back to quiet once every listener has been notified.
                mQuietTwitterSignIn = true;
            }
        }

    }

    public void authenticateTwitterUserToDrariVexServer(boolean quiet){
        // Set before the gate, so a second call made while a request is in flight still changes
        // the flag that the first request reports on completion.
        mQuietTwitterSignIn = quiet;
        // A request is already pending, so no second one is queued.
        if(mRequests>0){
            return;
        }
        if(mDrarivexOAuthConsumer==null) {
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();
            if(mDrarivexOAuthConsumer==null){
                Log.debug(getClass(),"authenticateTwitterUserToDrariVexServer aborted due to null OAuthConsumer");
                return;
            }
        }
        // The dialog is shown before the counter is raised, so the pending request always has a
        // dialog for onResult or onFail to dismiss.
        showLoadingDialog();
        mRequests++;
        final String appUid = SharedConfig.getInstance().getSharedConfigJson(true).appUid;
        // The resulting URL is host + "/api/2/oauth/" + appUid + "/twitter".
        final String cmd = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + "/api/2/oauth/"+appUid+"/twitter";
        // The same listener object serves as both the request listener and the task listener.
        TellyToTwitterOAuthRequest request = new TellyToTwitterOAuthRequest(cmd, Http.CacheMode.FORCE_DONT_USE, new JsonParser<DrarivexUserJson>(DrarivexUserJson.class), mTellyToTwitterOAuthListener);
        new OAuthServerRequestTask(mTellyToTwitterOAuthListener).execute(request);
    }

    /**
     * Leaves mRequests alone and shows no dialog itself. Completion dismisses whatever
     * mLogoutDialog holds.
     */
    public void logOut(){
        if(mDrarivexOAuthConsumer==null) {
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();
            if(mDrarivexOAuthConsumer==null){
                Log.debug(getClass(),"logout aborted due to null OAuthConsumer");
                return;
            }
        }
        final String appUid = SharedConfig.getInstance().getSharedConfigJson(true).appUid;
        // The path order differs from sign-in: "/api/2/oauth/twitter/" + appUid + "/logout".
        final String cmd = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + "/api/2/oauth/twitter/"+appUid+"/logout";
        TellyToTwitterLogoutRequest request = new TellyToTwitterLogoutRequest(cmd, Http.CacheMode.FORCE_DONT_USE,new JsonParser<DrarivexUserJson>(DrarivexUserJson.class), mTellyToTwitterLogoutListener);
        new OAuthServerRequestTask(mTellyToTwitterLogoutListener).execute(request);
    }

    /**
     * errorType is null when the call comes from the DrarivexOAuth token callbacks. Every listener
     * is notified before the loading dialog is dismissed.
     */
    public void onFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e){
        Log.debug(getClass(),"onFail exception:"+e.getLocalizedMessage());
        mRequests=0;
        for(TellyToTwitterListener listener :mListeners){
            listener.onTBTwitterFail(errorType, e);
        }
        hideLoadingDialog();
    }

    /**
     * It is an inner class, so the constructor reads the outer mDrarivexOAuthConsumer at
     * construction time and hands it to the superclass.
     */
    public class TellyToTwitterOAuthRequest extends OAuthServerRequest<DrarivexUserJson> {

        public TellyToTwitterOAuthRequest(String url,  Http.CacheMode cachemode, Parser<DrarivexUserJson> parser,  OAuthServerRequestListener<DrarivexUserJson> listener) {
            super(url, cachemode, mDrarivexOAuthConsumer, parser, listener);
        }

        @Override
        protected List<? extends NameValuePair> getPostData() {
            List<NameValuePair> pair = new ArrayList<>();
            // The tokens are read from preferences when the post data is built, not when
            // authenticate was called.
            pair.add(new BasicNameValuePair("twitter-token",getTwitterAccessToken()));
            pair.add(new BasicNameValuePair("twitter-token-secret",getTwitterAccessTokenSecret()));
            return pair;
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
            // The cast assumes the superclass builds an HttpImpl.ConnectionImpl. Signing after
            // creation lets the OAuth consumer add its signature to the finished Apache HTTP
            // request.
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
            if(mDrarivexOAuthConsumer==null){
                Log.debug(getClass(),"mDrarivexOAuthConsumer is null");
            }
            mDrarivexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }
    }

    public class TellyToTwitterLogoutRequest extends OAuthServerRequest<DrarivexUserJson> {

        public TellyToTwitterLogoutRequest(String url,  Http.CacheMode cachemode, Parser<DrarivexUserJson> parser,  OAuthServerRequestListener<DrarivexUserJson> listener) {
            super(url, cachemode, mDrarivexOAuthConsumer, parser, listener);
        }

        @Override
        protected List<? extends NameValuePair> getPostData() {
            // The body is empty; the request carries only the OAuth signature added in
            // createConnection.
            return new ArrayList<NameValuePair>();
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
            if(mDrarivexOAuthConsumer==null){
                Log.debug(getClass(),"mDrarivexOAuthConsumer is null");
            }
            mDrarivexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }
    }

    /**
     * Only onResult and onError do work; the start, finish and cancel hooks are empty.
     */
    public class TellyToTwitterOAuthListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> , OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        @Override
        public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result) {
            // User details are stored only when both the result and its user are present.
            // Listeners are told of completion even when the result is null.
            if(result!=null){
                if(result.user!=null){
                    GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                    GameUtils.setDrarivexUserName(result.user.name);
                    GameUtils.setDrarivexUserId(result.user.id);
                }
            }
            for(TellyToTwitterListener listener : mListeners){
                listener.onTBTwitterComplete(mDrarivexOAuthConsumer, mQuietTwitterSignIn);
            }
            // Same reset as in restoreTwitterUserToDrariVexServer, after all listeners are notified.
            mQuietTwitterSignIn = true;
            // This also resets mRequests to 0, which lets the next authenticate call proceed.
            hideLoadingDialog();
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<DrarivexUserJson> serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result, boolean success) {

        }

        @Override
        public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest, ErrorType type, Exception e) {
            onFail(type,e);
        }

        @Override
        public void onCancelled(OAuthServerRequest<DrarivexUserJson> serverRequest) {

        }
    }

    /**
     * Unlike sign-in, a logout result updates only the avatar URL and name, not the user id.
     */
    public class TellyToTwitterLogoutListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> , OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        @Override
        public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result) {
            if(result!=null){
                if(result.user!=null){
                    GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                    GameUtils.setDrarivexUserName(result.user.name);
                }
            }
            for(TellyToTwitterListener listener : mListeners){
                listener.onTBTwitterLogoutSuccess(mDrarivexOAuthConsumer);
            }
            hideLoggingOutDialog();
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<DrarivexUserJson> serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest, DrarivexUserJson result, boolean success) {

        }

        @Override
        public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest, ErrorType type, Exception e) {
            // The error type and exception are dropped; listeners receive only a no-argument
            // failure callback.
            for(TellyToTwitterListener listener : mListeners){
                listener.onTBTwitterLogoutFail();
            }
            hideLoggingOutDialog();
        }

        @Override
        public void onCancelled(OAuthServerRequest<DrarivexUserJson> serverRequest) {

        }
    }

    /**
     * The dialog reference is kept so hideLoadingDialog can dismiss it later; it is tagged
     * PROGRESS_LOADER.
     */
    public void showLoadingDialog(){
        // Shows nothing unless at least one activity was pushed through
        // addListener(activity, listener).
        if(!mActivityStack.isEmpty() && mActivityStack.peek()!=null) {
            if (mActivityStack.peek()!=null  && mActivityStack.peek().getSupportFragmentManager()!=null) {
                mLoadingDialog = ProgressDialogFragment.show(mActivityStack.peek().getSupportFragmentManager(), mActivityStack.peek().getString(R.string.authenticating), mActivityStack.peek().getString(R.string.please_wait), PROGRESS_LOADER);
            }
        }
    }

    /**
     * Resets the request counter even when no dialog was ever shown. dismissAllowingStateLoss lets
     * the dismissal go ahead after the activity has saved its state.
     */
    public void hideLoadingDialog(){
        mRequests=0;
        if(mLoadingDialog!=null){
            mLoadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Uses a separate tag and field from the loading dialog, so the two dialogs are tracked
     * independently.
     */
    private void showLoggingOutDialog(){
        if(!mActivityStack.isEmpty() && mActivityStack.peek()!=null) {
            if (mActivityStack.peek()!=null && mActivityStack.peek().getSupportFragmentManager()!=null) {
                mLogoutDialog = ProgressDialogFragment.show(mActivityStack.peek().getSupportFragmentManager(), mActivityStack.peek().getString(R.string.logging_out), mActivityStack.peek().getString(R.string.please_wait), "PROGRESS_LOGGING_OUT");
            }
        }
    }

    private void hideLoggingOutDialog(){
        if(mLogoutDialog!=null){
            mLogoutDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Both DrarivexOAuth calls are synchronous, so the logging-out dialog is shown and hidden
     * within this one method. The cached mDrarivexOAuthConsumer field is left unchanged, and no
     * listener is notified.
     */
    public void clearAllTokens(){
        showLoggingOutDialog();
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();
        hideLoggingOutDialog();
    }

    /**
     * Same reset-then-save sequence as clearAllTokens, without the dialog.
     */
    public void clearAllTokensQuietly(){
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();
    }

    @Override
    public void accessTokenRetrievalFailed(int failStep) {
        Log.debug(getClass(),"accessTokenRetrievalFailed");
        hideLoadingDialog();
        if(mRequests==0){
            return;
        }
        onFail(null,new Exception(AppContextProvider.getContext().getResources().getString(R.string.social_network_login_failed)));
    }

    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer token) {
        Log.debug(getClass(),"accessTokenRetrieved");
        // The token is cached even when no request is pending, so a later authenticate call uses
        // it without calling getAccessToken again.
        mDrarivexOAuthConsumer = token;
        if(mRequests==0){
            return;
        }
        if(mDrarivexOAuthConsumer!=null){
            authenticateTwitterUserToDrariVexServer(mQuietTwitterSignIn);
        } else{
            onFail(null,new Exception(AppContextProvider.getContext().getResources().getString(R.string.social_network_login_failed)));
        }
    }

    /**
     * Every callback runs once for each registered listener, in the order the listeners were
     * added.
     */
    public interface TellyToTwitterListener {
        public void onTBTwitterComplete(CommonsHttpOAuthConsumer oAuthConsumer,boolean quiet);
        public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer oAuthConsumer);
        public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e);
        public void onTBTwitterLogoutFail();
        public void onTBTwitterCancelled();
    }
}
