/*
 * Routes the results of DrariVex token retrieval, Facebook and Twitter login and logout, and the
 * Twitter fragment's sign-in to every registered OAuthControllerListener. An activity must call
 * setActiveActivity first. That call registers this controller with the Facebook and Twitter OAuth
 * singletons and attaches a headless TwitterFragment, and on its first run it starts DrariVex
 * setup and both social restores. mConsumer caches the latest DrariVex consumer and backs
 * isFBConnected. The do* methods start flows whose results come back through the callbacks below,
 * because this controller is the registered listener.
 */
package com.drarivex.shared.engine;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Singleton that relays every result from the DrariVex, Facebook and Twitter OAuth flows and the
 * Twitter fragment to registered listeners. It handles failures itself first (error dialog,
 * clearing tokens), so listeners only see the outcome.
 */
public class OAuthController implements DrarivexOAuth.DrariVexOAuthListener,
                                        TellyToFacebookOAuth.TellyToFacebookListener,
                                        TellyToTwitterOAuth.TellyToTwitterListener,
                                        TwitterFragment.TwitterFragmentListener
{

    /**
     * Each method here has a source callback of the same name in this class, and that callback
     * passes the same arguments to every listener whose referent is still alive.
     */
    public interface OAuthControllerListener
    {
        public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean fromDrariVexServer);
        public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e);
        public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer);
        public void onTBTwitterLogoutFail();
        public void onTBTwitterCancelled();
        public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean fromDrariVexServer);
        public void onTBFacebookFail();
        public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer);
        public void onTBFacebookLogoutFail();
        public void onTBFacebookCancelled();

        public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);
        public void accessTokenRetrievalFailed(final int failStep);
    }

    private TwitterFragment mTwitterFragment;

    /**
     * Listeners are held weakly, so a registered activity or fragment can be collected without
     * unregistering; a collected entry stays in the list and the null check in each dispatch loop
     * skips it.
     */
    private ArrayList<WeakReference<OAuthControllerListener>> mOAuthControllerListeners = new ArrayList<WeakReference<OAuthControllerListener>>();

    /**
     * Holder idiom: sInstance is created only when getInstance first touches this class, and class
     * initialization makes that creation happen once, even across threads.
     */
    private static class OAuthControllerHolder
    {
        static OAuthController sInstance = new OAuthController();
    };

    public static OAuthController getInstance()
    {
        return OAuthControllerHolder.sInstance;
    }

    /**
     * Registration is idempotent by identity: if any entry already refers to the same object the
     * call returns without adding it again, so a listener gets each event once.
     */
    public void addOAuthListener(OAuthControllerListener l)
    {
        for (WeakReference<OAuthControllerListener> listener : mOAuthControllerListeners)
        {
            if (listener.get() == l)
            {
                return;
            }
        }

        mOAuthControllerListeners.add(new WeakReference<>(l));
    }

    /**
     * Removes only the first entry whose referent is l, and does nothing if l was never added;
     * passing null removes the first entry whose referent has already been collected.
     */
    public void removeOAuthListener(OAuthControllerListener l)
    {
        if (mOAuthControllerListeners.size() == 0)
        {
            return;
        }

        for (int i = 0; i < mOAuthControllerListeners.size(); i++)
        {
            WeakReference<OAuthControllerListener> lc = mOAuthControllerListeners.get(i);
            if (lc.get() == l)
            {
                mOAuthControllerListeners.remove(i);
                break;
            }
        }
    }

    /**
     * Set by Facebook completion or DrariVex token retrieval and null until one succeeds, which
     * keeps isFBConnected false.
     */
    private CommonsHttpOAuthConsumer mConsumer = null;
    public CommonsHttpOAuthConsumer Consumer()
    {
        return mConsumer;
    }

    /**
     * Used for dialogs, toasts, strings and fragment lookups; each setActiveActivity call replaces
     * it, and it is null before the first call.
     */
    private ActionBarActivity mActivity = null;

    // when a user reauthenticates, reset the consumer and set up with DrariVex again
    public void reauthenticateToDrarivex()
    {
        DrarivexOAuth.getInstance().resetOAuthConsumer();
        DrarivexOAuth.getInstance().setupWithDrariVex(this);
    }

    /**
     * Call this from each activity that shows login UI, because several callbacks read mActivity.
     * Looking the TwitterFragment up by tag first lets a recreated activity reuse a restored
     * fragment instead of adding a second one, and in both cases the fragment's listener is
     * pointed back at this controller.
     */
    public void setActiveActivity(ActionBarActivity activity)
    {
        mActivity = activity;
        TellyToFacebookOAuth.getInstance().setListener(mActivity, this);
        TellyToTwitterOAuth.getInstance().addListener(mActivity, this);

        mTwitterFragment = (TwitterFragment)mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
        if (mTwitterFragment == null)
        {
            mTwitterFragment = new TwitterFragment();
            mActivity.getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
        }
        mTwitterFragment.setListener(this);
        
        // The flag lives on the singleton, so setup and both restores start once per process. They
        // start only after the listeners above are registered, so their results reach this
        // controller.
        if (!mPostSetupPerformed)
        {
            mPostSetupPerformed = true;

            performPostSetup();
        }
    }

    private boolean mPostSetupPerformed = false;

    private void performPostSetup()
    {
        DrarivexOAuth.getInstance().setupWithDrariVex(this);

        TellyToFacebookOAuth.getInstance().restoreFacebookUserToDrariVexServer();

        TellyToTwitterOAuth.getInstance().restoreTwitterUserToDrariVexServer();
    }

    /**
     * Stores the consumer before notifying, so a listener that calls isFBConnected or Consumer()
     * from its callback already sees it.
     */
    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean fromDrariVexServer) {
        mConsumer = consumer;

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBFacebookComplete(consumer, fromDrariVexServer);
            }
        }
    }

    /**
     * Needs mActivity set, because the message string is read from it. Facebook tokens are cleared
     * before listeners hear of the failure.
     */
    @Override
    public void onTBFacebookFail() {

        showFacebookError(mActivity.getString(R.string.social_network_login_failed));

        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBFacebookFail();
            }
        }
    }

    /**
     * Toast.show has to run on the main thread, so the toast is posted through runOnUiThread;
     * listeners are still called on whatever thread delivered this callback.
     */
    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, R.string.logged_out, Toast.LENGTH_SHORT).show();
                }
            });
        }

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBFacebookLogoutSuccess(consumer);
            }
        }
    }

    /**
     * Does the same cleanup as a login failure, but with the logout error message.
     */
    @Override
    public void onTBFacebookLogoutFail() {

        showFacebookError(mActivity.getString(R.string.facebook_logout_error));

        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBFacebookLogoutFail();
            }
        }
    }

    @Override
    public void onTBFacebookCancelled() {
        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBFacebookCancelled();
            }
        }
    }

    /**
     * Unlike the Facebook path, a Twitter login leaves mConsumer unchanged, so isFBConnected is
     * not affected.
     */
    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean fromDrariVexServer) {
        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBTwitterComplete(consumer, fromDrariVexServer);
            }
        }
    }

    /**
     * Before listeners are told, this signs out the TweetStore account, resets the store and
     * clears the stored Twitter tokens. The dialog is tagged TWITTER_ERROR and shows the
     * exception's localized message.
     */
    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e)
    {
        Log.debug(getClass(), "onTBTwitterFail ErrorType:" + errorType + " Exception:" + e.getLocalizedMessage());

        ErrorDialogFragment.show(mActivity.getSupportFragmentManager(),
                                    mActivity.getString(R.string.twitter_error_title),
                                    e.getLocalizedMessage(),
                                    "TWITTER_ERROR");

        TweetStore.getInstance().getAccount().signOut();
        TweetStore.getInstance().reset();
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBTwitterFail(errorType, e);
            }
        }
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer)
    {
        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBTwitterLogoutSuccess(consumer);
            }
        }
    }

    /**
     * Only the Twitter tokens are cleared here, with no dialog and no change to TweetStore.
     */
    @Override
    public void onTBTwitterLogoutFail()
    {
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBTwitterLogoutFail();
            }
        }
    }

    @Override
    public void onTBTwitterCancelled()
    {
        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().onTBTwitterCancelled();
            }
        }
    }

    /**
     * Caches the DrariVex consumer that isFBConnected checks, then forwards it.
     */
    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer)
    {
        Log.debug(getClass(), "DrarivexOAuth accessTokenRetrieved");

        mConsumer = consumer;

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().accessTokenRetrieved(consumer);
            }
        }
    }

    @Override
    public void accessTokenRetrievalFailed(final int failStep)
    {
        Log.debug(getClass(), "DrarivexOAuth accessTokenRetrievalFailed");

        // failed to get tokens so reset them and force regenerate.
        DrarivexOAuth.getInstance().resetOAuthConsumer();
        // The save comes straight after the reset, so the state that gets persisted is the reset
        // one.
        DrarivexOAuth.getInstance().saveAccessTokenAndSecret();

        for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners)
        {
            if (l.get() != null)
            {
                l.get().accessTokenRetrievalFailed(failStep);
            }
        }
    }

    /**
     * Does nothing when no activity is set. Any fragment tagged dialog is removed in the same
     * transaction, which goes on the back stack. With no connection, the no-network dialog is
     * shown instead of the given text. commitAllowingStateLoss lets the commit go through after
     * the activity has saved its state, where commit would throw.
     */
    private void showFacebookError(String error)
    {
        if (mActivity != null)
        {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            if (!Utils.hasInternet())
            {
                ErrorDialogFragment edf = ErrorDialogFragment.newInstance(mActivity.getString(R.string.no_network_connection_title), mActivity.getString(R.string.no_network_connection_message));
                ft.add(edf, null);
                ft.commitAllowingStateLoss();
            }
            else
            {
                ErrorDialogFragment edf = ErrorDialogFragment.newInstance(mActivity.getString(R.string.facebook_error_title), error);
                ft.add(edf, null);
                ft.commitAllowingStateLoss();
            }
        }
    }

    public boolean isFBConnected()
    {
        // Facebook counts as connected only with both a DrariVex consumer and a Facebook token.
        return (Consumer() != null && TellyToFacebookOAuth.getInstance().hasFacebookAccessToken());
    }

    /**
     * Needs both a stored Twitter token and a signed-in TweetStore account; either one alone
     * counts as not connected.
     */
    public boolean isTwitterConnected()
    {
        return (TellyToTwitterOAuth.getInstance().hasTwitterAccessToken() && TweetStore.getInstance().getAccount().isSignedIn());
    }

    /**
     * Records the press in both analytics services, then starts Facebook authentication against
     * the DrariVex server; the outcome comes back through the Facebook callbacks above.
     */
    public void doSignIntoFacebook()
    {
        AppAnalytics.getInstance().facebookConnectPressed();
        EchoAnalytics.getInstance().logSocialLogin("facebook");

        TellyToFacebookOAuth.getInstance().authenticateFacebookUserToDrariVexServer(false);
    }

    /**
     * Clears the tokens before asking for logout; the outcome is reported through the Facebook
     * logout callbacks.
     */
    public void doLogOutFacebook()
    {
        AppAnalytics.getInstance().facebookLogoutMenuPressed();
        EchoAnalytics.getInstance().logSocialLogout("facebook");

        TellyToFacebookOAuth.getInstance().clearAllTokens();
        TellyToFacebookOAuth.getInstance().logOut();
    }

    /**
     * Uses the fragment kept by setActiveActivity and falls back to a tag lookup; if neither finds
     * a fragment, only the analytics calls take effect.
     */
    public void doSignIntoTwitter(boolean fromTwitterScreen)
    {
        AppAnalytics.getInstance().gameTappedTwitterLogin();
        EchoAnalytics.getInstance().logSocialLogin("twitter");

        if (mTwitterFragment != null)
        {
            mTwitterFragment.signIn();
        }
        else
        {
            TwitterFragment frag = (TwitterFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
            if (frag != null)
            {
                frag.signIn();
            }
        }
    }

    /**
     * Signs out, resets and refreshes the local TweetStore state against the activity, then clears
     * the OAuth tokens and makes the logout request.
     */
    public void doLogOutTwitter()
    {
        AppAnalytics.getInstance().twitterLogoutMenuPressed();
        EchoAnalytics.getInstance().logSocialLogout("twitter");

        TweetStore.getInstance().getAccount().signOut();
        TweetStore.getInstance().reset();
        TweetStore.getInstance().getAccount().refresh(mActivity);

        TellyToTwitterOAuth.getInstance().clearAllTokens();
        TellyToTwitterOAuth.getInstance().logOut();
    }

    @Override
    public void twitterFragmentSignedIn()
    {
        // Runs after the fragment's own Twitter sign-in succeeds, passing that login on to the
        // DrariVex server.
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }
}
