/*
 * Obtains and keeps an OAuth access token through a chain of three signed requests that all share
 * one signpost consumer. setupWithDrariVex either returns the stored consumer at once, or queues
 * the caller and, if no flow is running, sends the request-token call. Each step's listener starts
 * the next request: first an anonymous-user call that yields a verifier and a user key, then an
 * access-token call that posts the verifier. Each token response is written into the shared
 * consumer, which also signs every request, so the steps only work in this order. Success saves
 * the token and secret to preferences and notifies all queued listeners; a failure resets the
 * consumer and reports the step number 1, 2 or 3.
 */
package com.drarivex.shared.engine.oAuth;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DrarivexOAuth {

    /**
     * Preference key for the stored access token; the constructor reads it and
     * saveAccessTokenAndSecret writes it.
     */
    public static final String DRARIVEX_ACCESS_TOKEN = "DRARIVEX_ACCESS_TOKEN";

    private static final String DRARIVEX_ACCESS_TOKEN_SECRET = "DRARIVEX_ACCESS_TOKEN_SECRET";

    /**
     * Filled from string resources by the constructor and empty until the first instance is built;
     * resetOAuthConsumer reuses these values.
     */
    private static String DRARIVEX_CONSUMER_KEY = "";

    private static String DRARIVEX_CONSUMER_SECRET = "";


    private static DrarivexOAuth sInstance = null;

    /**
     * accessTokenRetrievalFailed receives 1, 2 or 3, the step at which the flow failed.
     */
    public interface DrariVexOAuthListener {
        void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);

        void accessTokenRetrievalFailed(int errorCode);
    }

    /**
     * Each step has one listener, shared by every flow, which serves as both the request listener
     * and the task listener.
     */
    final OAuthStepOneListener mStepOneListener = new OAuthStepOneListener();
    final OAuthStepTwoListener mStepTwoListener = new OAuthStepTwoListener();
    final OAuthStepThreeListener mStepThreeListener = new OAuthStepThreeListener();
    /**
     * Set when a flow starts and cleared on success, error or cancel; while it is set,
     * setupWithDrariVex only queues callers.
     */
    private Boolean mRequestInProgress = false;

    /**
     * Callers waiting on a flow. Entries leave only through removeListener, so a listener stays
     * queued and is called again by later flows.
     */
    private final List<DrariVexOAuthListener> mAccessTokenRetrieveListeners = new ArrayList<>();

    /**
     * Holds the consumer key and secret plus the current request or access token, signs every
     * step's request, and is the object the token parser fills in.
     */
    private CommonsHttpOAuthConsumer mOAuthConsumer;

    /**
     * Needs AppContextProvider to already hold a context, since it reads the consumer credentials
     * from resources and the stored token from preferences.
     */
    protected DrarivexOAuth() {

        Context ctx = AppContextProvider.getContext();
        DRARIVEX_CONSUMER_KEY = ctx.getResources().getString(R.string.drarivex_consumer_key);
        DRARIVEX_CONSUMER_SECRET = ctx.getResources().getString(R.string.drarivex_consumer_secret);

        mOAuthConsumer = new CommonsHttpOAuthConsumer(DRARIVEX_CONSUMER_KEY, DRARIVEX_CONSUMER_SECRET);
        mOAuthConsumer.setSendEmptyTokens(false);

        String access_token = GameUtils.getStringPref(DRARIVEX_ACCESS_TOKEN, null);
        String access_token_secret = GameUtils.getStringPref(DRARIVEX_ACCESS_TOKEN_SECRET, null);

        // A token without a secret still gets set, but getAccessToken returns null for it and
        // setupWithDrariVex starts a new flow.
        if (access_token != null) {
            mOAuthConsumer.setTokenWithSecret(access_token, access_token_secret);
        }
    }

    /**
     * Builds the single instance lazily on the first call, and that is when resources and
     * preferences are read.
     */
    public static DrarivexOAuth getInstance() {
        if (sInstance == null) {
            sInstance = new DrarivexOAuth();
        }
        return sInstance;
    }

    /**
     * Persists whatever token and secret the consumer holds now; the constructor restores them on
     * the next start.
     */
    public void saveAccessTokenAndSecret() {

        GameUtils.saveStringPref(DRARIVEX_ACCESS_TOKEN, mOAuthConsumer.getToken());
        GameUtils.saveStringPref(DRARIVEX_ACCESS_TOKEN_SECRET, mOAuthConsumer.getTokenSecret());
    }

    /**
     * Swaps in a consumer with the same key and secret but no token, which drops a failed or
     * half-finished flow's token; the stored preferences are left as they are.
     */
    public void resetOAuthConsumer() {
        mOAuthConsumer = new CommonsHttpOAuthConsumer(DRARIVEX_CONSUMER_KEY, DRARIVEX_CONSUMER_SECRET);
    }


    /**
     * Splits a form-encoded token body into {token, secret}, or returns null when the response is
     * null or malformed.
     */
    private String [] getTokenAndSecret(String response) {

        String[] ret = null;

        if (response != null) {
            String token = null, secret = null;
            try {

                String[] tokensAndSecret = response.split("&");
                // Position decides meaning, not the field name. For "s=abc&t=xyz" this yields
                // {"xyz", "abc"}. Both "s=abc" alone and "s=&t=xyz" throw out of bounds and give
                // null, a third field is ignored, and "s=a=b" keeps only "a".
                secret = tokensAndSecret[0].split("=")[1];
                token = tokensAndSecret[1].split("=")[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                return ret;
            }

            // Token comes first and secret second, matching the argument order of
            // setTokenWithSecret.
            ret = new String[] {
                token,
                secret,
            };
        }
        return ret;
    }


    private CommonsHttpOAuthConsumer getOAuthConsumer() {
        return this.mOAuthConsumer;
    }

    /**
     * A consumer that holds a token but no secret counts as having no access token here.
     */
    public CommonsHttpOAuthConsumer getAccessToken() {

        if (getOAuthConsumer().getToken() != null && getOAuthConsumer().getTokenSecret() != null) {
            return getOAuthConsumer();
        } else {
            return null;
        }
    }

    /**
     * A plain list add, so adding the same listener twice makes it fire twice.
     */
    public boolean addListener(DrariVexOAuthListener listener) {
        return mAccessTokenRetrieveListeners.add(listener);
    }

    public boolean removeListener(DrariVexOAuthListener listener) {
        return mAccessTokenRetrieveListeners.remove(listener);
    }

    public void setupWithDrariVex(DrariVexOAuthListener listener) {

        // Both parts are already present, so this caller is answered at once and is not queued.
        if (getOAuthConsumer().getToken() != null && getOAuthConsumer().getTokenSecret() != null) {
            listener.accessTokenRetrieved(getOAuthConsumer());
        } else {

            mAccessTokenRetrieveListeners.add(listener);

            // A caller arriving during a running flow only joins the queue and is notified along
            // with the others.
            if (!mRequestInProgress) {

                mRequestInProgress = true;
                // Reset so step one carries no stale token, whether it came from preferences or
                // from an earlier flow.
                resetOAuthConsumer();
                String url = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + "/api/1.0/oauth/request_token/";

                final OAuthStepOneRequest stepOneRequest = new OAuthStepOneRequest(mStepOneListener, new OAuthStepOneResponseParser(),url, Http.CacheMode.FORCE_DONT_USE);

                final OAuthServerRequestTask<CommonsHttpOAuthConsumer> stepOneTask = new OAuthServerRequestTask<>(mStepOneListener);

                stepOneTask.execute(stepOneRequest);
            }
        }
    }

    public class OAuthStepOneListener implements OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer>, OAuthServerRequestTask.OAuthServerRequestTaskListener<CommonsHttpOAuthConsumer>{

        @Override
        public void onResult(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest, CommonsHttpOAuthConsumer result) {
            Log.debug(getClass(), "onResult");
            // result is the shared consumer. The parser clears its token when the body can't be
            // split, and that case ends here as a step-1 failure.
            if (result == null || result.getToken() == null) {
                onError(serverRequest, null, null);
                return;
            }
            String UNIQUEID = Utils.generateUniqueAppID();
            String app_uid = SharedConfig.getInstance().getSharedConfigJson(true).appUid;
            String apiRootSecure = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname();
            // Step two asks for an anonymous user keyed by the shared-config app uid and a freshly
            // generated unique id; it is signed with the request token just stored.
            String url = apiRootSecure + "/api/2/oauth/" + app_uid + "/anon/" + UNIQUEID;
            OAuthStepTwoRequest request = new OAuthStepTwoRequest(url , Http.CacheMode.FORCE_DONT_USE, new OAuthStepTwoResponseParser(), mStepTwoListener);
            final OAuthServerRequestTask<StepTwoResponse> stepTwoTask = new OAuthServerRequestTask<>(mStepTwoListener);
            stepTwoTask.execute(request);
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest, CommonsHttpOAuthConsumer result, boolean success) {

        }

        @Override
        public void onError(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest, ErrorType type, Exception e) {
            mRequestInProgress = false;
            resetOAuthConsumer();
            // Iterates over a copy so a listener can call removeListener inside its callback
            // without breaking the loop; the queue itself is kept.
            for (DrariVexOAuthListener listener : new ArrayList<>(mAccessTokenRetrieveListeners)) {
                if (listener != null) {
                    listener.accessTokenRetrievalFailed(1);
                }
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
            // Clears only the flag so the next setupWithDrariVex can start a new flow. Queued
            // listeners get no callback here.
            mRequestInProgress = false;
        }
    }

    /**
     * Also parses the step-three access-token body, which has the same two-field form.
     */
    public class OAuthStepOneResponseParser implements Parser<CommonsHttpOAuthConsumer> {

        @Override
        public CommonsHttpOAuthConsumer parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
            // Mutates and returns the shared consumer rather than a new one, so the parsed token
            // is what later requests sign with. If reading or parsing fails, the consumer's token
            // and secret are cleared.
            CommonsHttpOAuthConsumer consumer = getOAuthConsumer();
            String response = null;
            try {
                // On a read failure response stays null, so getTokenAndSecret returns null and the
                // token is cleared below.
                response = Utils.drainInputStream(inputStream, encoding);
            } catch (UnsupportedEncodingException e) {
                Log.debug(getClass(), e.toString());
            } catch (IOException e) {
                Log.debug(getClass(), e.toString());
            }

            String [] tokenAndSecret = getTokenAndSecret(response);
            if(tokenAndSecret != null){
                consumer.setTokenWithSecret(tokenAndSecret[0], tokenAndSecret[1]);
            } else {
                consumer.setTokenWithSecret(null, null);
            }
            return consumer;
        }
    }

    public class OAuthStepOneRequest extends OAuthServerRequest<CommonsHttpOAuthConsumer> {

        public OAuthStepOneRequest(OAuthServerRequestListener<CommonsHttpOAuthConsumer> listener,
                                   Parser<CommonsHttpOAuthConsumer> parser, String url, Http.CacheMode cachemode) {
            // Hands the base class the consumer as it is now, while createConnection signs with
            // whichever consumer the field holds when the connection is built.
            super(url, cachemode, mOAuthConsumer, parser, listener);
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
            // The cast requires the base class to build an HttpImpl connection; the underlying
            // HTTP request is then signed with the shared consumer's current token.
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
            getOAuthConsumer().sign(connection.getHttpRequest());
            return connection;
        }
    }


    public class OAuthStepTwoListener implements OAuthServerRequest.OAuthServerRequestListener<StepTwoResponse>, OAuthServerRequestTask.OAuthServerRequestTaskListener<StepTwoResponse> {

        /**
         * Verifier from the latest step-two result. It is kept across flows and read by the
         * post-data pair when step three builds its body.
         */
        private String oAuthVerifier = "";

        @Override
        public void onResult(OAuthServerRequest<StepTwoResponse> serverRequest, StepTwoResponse result) {

            Log.debug(getClass(), "onResult");

            // Both the verifier and the user key are required; the parser leaves them null when
            // the JSON lacks them.
            if (result == null || result.oauth_verifier == null || result.key == null) {
                onError(serverRequest, null, null);
                return;
            }

            List<NameValuePair> pair = new ArrayList<>();

            // The value is read lazily, so it picks up the verifier assigned below
            pair.add(new NameValuePair() {
                @Override
                public String getValue() {
                    return oAuthVerifier;
                }

                @Override
                public String getName() {
                    return "oauth_verifier";
                }
            });

            oAuthVerifier = result.oauth_verifier;

            // The user key is stored as the user id before any access token exists, so it stays
            // set even if step three later fails.
            GameUtils.setDrarivexUserId(result.key);

            //Set UserId for crashlytics
            // only if feature enabled
            boolean enableCrashlyticsUserId = AppContextProvider.getContext().getResources().getBoolean(R.bool.enable_crashlytics_userid);

            if(enableCrashlyticsUserId){
                AppAnalytics.getInstance().setUserId(result.key);
            }

            String mRequestAccessTokenUrl = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname() + "/api/1.0/oauth/access_token/";

            // Reuses the token parser, so the access token and secret replace the request token on
            // the shared consumer.
            OAuthStepThreeRequest request = new OAuthStepThreeRequest(mRequestAccessTokenUrl, Http.CacheMode.FORCE_DONT_USE, new OAuthStepOneResponseParser(), mStepThreeListener);
            request.setPostData(pair);
            // This task runs step three and reports to mStepThreeListener.
            final OAuthServerRequestTask<CommonsHttpOAuthConsumer> stepTwoTask = new OAuthServerRequestTask<>(mStepThreeListener);
            stepTwoTask.execute(request);
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<StepTwoResponse> serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<StepTwoResponse> serverRequest, StepTwoResponse result, boolean success) {

        }

        @Override
        public void onError(OAuthServerRequest<StepTwoResponse> serverRequest, ErrorType type, Exception e) {
            mRequestInProgress = false;
            resetOAuthConsumer();
            for (DrariVexOAuthListener listener : new ArrayList<>(mAccessTokenRetrieveListeners)) {
                if (listener != null) {
                    listener.accessTokenRetrievalFailed(2);
                }
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest<StepTwoResponse> serverRequest) {
            // As in step one, only the flag is cleared and queued listeners hear nothing.
            mRequestInProgress = false;
        }

    }

    /**
     * Filled field by field by OAuthStepTwoResponseParser; a null field means it was missing or
     * unreadable.
     */
    public class StepTwoResponse {
        public String oauth_verifier;
        public String app_uid;
        public String key;
    }

    public class OAuthStepTwoResponseParser implements Parser<StepTwoResponse> {

        @Override
        public StepTwoResponse parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {

            StepTwoResponse stepTwoResponse = new StepTwoResponse();

            try {

                String response = Utils.drainInputStream(inputStream, encoding);
                JSONObject responseJSON;

                try {

                    responseJSON = new JSONObject(response);
                    stepTwoResponse.oauth_verifier = responseJSON.getString("oauth_verifier");

                    JSONObject userObject = responseJSON.getJSONObject("user");

                    stepTwoResponse.app_uid = userObject.getString("app_uid");
                    stepTwoResponse.key = userObject.getString("key");

                } catch (JSONException e) {
                    Log.error(getClass(), e.toString());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return stepTwoResponse;
        }
    }

    public class OAuthStepTwoRequest extends OAuthServerRequest<StepTwoResponse> {

        public OAuthStepTwoRequest(String url,
                                   Http.CacheMode cachemode,
                                   Parser<StepTwoResponse> parser,
                                   OAuthServerRequestListener<StepTwoResponse> listener) {

            // Signed with the request token stored by step one.
            super(url, cachemode, mOAuthConsumer, parser, listener);
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
            getOAuthConsumer().sign(connection.getHttpRequest());
            return connection;
        }
    }


    public class OAuthStepThreeListener implements OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer>, OAuthServerRequestTask.OAuthServerRequestTaskListener<CommonsHttpOAuthConsumer> {

        @Override
        public void onResult(OAuthServerRequest<CommonsHttpOAuthConsumer> OAuthServerRequest, CommonsHttpOAuthConsumer result) {
            Log.debug(getClass(), "onResult");
            // Checks the shared consumer rather than result, since both are the same object; its
            // token is null when the access-token body couldn't be parsed.
            if (getAccessToken() == null) {
                onError(OAuthServerRequest, null, null);
                return;
            }
            // The flag is cleared before the callbacks, so a listener that calls setupWithDrariVex
            // again is answered at once because both parts are now set.
            mRequestInProgress = false;
            // Saved before notifying, so the token is already persisted when callbacks run.
            saveAccessTokenAndSecret();
            for (DrariVexOAuthListener listener : new ArrayList<>(mAccessTokenRetrieveListeners)) {
                if (listener != null) {
                    listener.accessTokenRetrieved(getOAuthConsumer());
                }
            }
        }

        @Override
        public void onRequestStarted(OAuthServerRequest<CommonsHttpOAuthConsumer> OAuthServerRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<CommonsHttpOAuthConsumer> OAuthServerRequest, CommonsHttpOAuthConsumer result, boolean success) {
        }

        @Override
        public void onError(OAuthServerRequest<CommonsHttpOAuthConsumer> OAuthServerRequest, ErrorType type, Exception e) {
            mRequestInProgress = false;
            resetOAuthConsumer();
            for (DrariVexOAuthListener listener : new ArrayList<>(mAccessTokenRetrieveListeners)) {
                if (listener != null) {
                    listener.accessTokenRetrievalFailed(3);
                }
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
            mRequestInProgress = false;
        }
    }

    public class OAuthStepThreeRequest extends OAuthServerRequest<CommonsHttpOAuthConsumer> {

        public OAuthStepThreeRequest(String url,
                                     Http.CacheMode cachemode,
                                     Parser<CommonsHttpOAuthConsumer> parser,
                                     OAuthServerRequestListener<CommonsHttpOAuthConsumer> listener) {

            // Signed with the request token, and the step-two listener sets the verifier as the
            // post body.
            super(url, cachemode, mOAuthConsumer, parser, listener);
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);
            getOAuthConsumer().sign(connection.getHttpRequest());
            return connection;
        }

    }
}
