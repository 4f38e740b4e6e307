/*
 * Shows a tweet list in one of two modes, chosen at construction: a general feed backed by the
 * shared TweetStore, or a single contestant's timeline fetched by list name. It joins a headless
 * TwitterFragment for sign-in, polling and compose, TellyToTwitterOAuth for the server-side
 * sign-in that follows, and a StatusAdapter that holds the rows, the login prompt, loading state
 * and banner ads. Callbacks from the store, the OAuth flow and background tasks may arrive off the
 * UI thread, so each one posts its adapter changes through runOnUiThread. onViewCreated must run
 * before onResume and the callbacks, because it builds mAdapter, which they use without a null
 * check.
 */
package com.drarivex.core.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SocialItemDetailActivity;
import com.drarivex.core.ui.adapters.StatusAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.core.ui.utils.BannerAdRequestListener;
import com.drarivex.core.ui.utils.SocialViewUtils;
import com.drarivex.core.ui.views.SocialListItem;
import com.drarivex.core.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.TwitterException;

public class SocialFragment extends TabFragment implements TwitterFragment.TwitterFragmentListener, TweetStore.TweetStoreListener, TellyToTwitterOAuth.TellyToTwitterListener{

    private ListView mListView;
    private StatusAdapter mAdapter;
    private ContestantJson mCurrentContestant = null;
    /**
     * Picks the mode: true for a contestant's timeline, false for the general TweetStore feed; it
     * also chooses the layout.
     */
    private boolean mIsContestantTweetView = false;
    /**
     * Pending contestant timeline request; null when none is in flight, which lets a new request
     * for the same list start.
     */
    private GetTwitProxyTimeline mContestantTwitProxyTimelineTask = null;
    /**
     * List name of the latest contestant request; replies for any other name are dropped.
     */
    private String mContestantTwitProxyListName = null;
    private SocialItemDetailFragment mDetailFragment = null;
    private RelativeLayout mComposeArea = null;
    private TwitterFragment mTwitterFragment = null;
    /**
     * True until the first successful server sign-in, so that first completion shows no toast.
     */
    private Boolean mQuietTwitterSignIn = true;
    /**
     * Row highlighted on tablets, kept so its highlight can be cleared when another row is picked.
     */
    private SocialListItem mPrevSelectedItem = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public SocialFragment() {
    }

    /**
     * Only this constructor sets contestant mode; the no-argument one leaves the general feed
     * mode.
     */
    public SocialFragment(boolean tab) {
        mIsContestantTweetView = tab;
    }

    @Override
    protected int getLayoutId() {
        return mIsContestantTweetView ? R.layout.tab_contestant_social : R.layout.tab_social;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            // Reuses the TwitterFragment already held under this tag, so a recreated
            // SocialFragment does not add a second one. Later lifecycle methods use
            // mTwitterFragment directly and rely on this having found or added it.
            mTwitterFragment = (TwitterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");
            if (mTwitterFragment == null) {
                mTwitterFragment = new TwitterFragment();
                getActivity().getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
            }
            setHasOptionsMenu(true);
            getActivity().setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.getInstance().startSocialView();
        EchoAnalytics.getInstance().logTwitterPage();
        // Paired with setListener(null) in onPause, so sign-in events reach this fragment only
        // while it is resumed.
        mTwitterFragment.setListener(this);

        if (!mIsContestantTweetView) {
            // Only feed mode listens to the store and polls; polling is switched off again in
            // onStop.
            TweetStore.getInstance().setListener(this);
            mTwitterFragment.enablePolling();
            if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled) {
                // Marks the banner ad for a reload, and the following notify redraws the list so
                // the new ad is fetched.
                mAdapter.setRefreshBannerAd(true);
                mAdapter.notifyDataSetChanged();//refresh the ad
            }
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppAnalytics.getInstance().endSocialView();
        SocialConfig.getInstance().setRemoteSocialCategoriesListener(null);
        mTwitterFragment.setListener(null);

    }

    @Override
    public void onStop() {
        super.onStop();
        mTwitterFragment.disablePolling();
    }

    public void onSignOut() {
        mTwitterFragment.signOut();
        // In contestant mode the contestant's list rows are kept and only the login prompt is
        // shown again.
        if (!mIsContestantTweetView) {
            mAdapter.resetTweets();
            mAdapter.hideLoading(false);
        }
        mAdapter.setShouldShowLogin(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers for the server sign-in result; removed again in onDestroyView.
        TellyToTwitterOAuth.getInstance().addListener((ActionBarActivity)getActivity(), this);
        if (view != null) {

            if (Utils.isTablet()) {
                // Tablets show the detail pane beside the list, so a child detail fragment is
                // added now, hidden until a row is tapped.
                mDetailFragment = new SocialItemDetailFragment();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.socialItemDetailFragmentContainer, mDetailFragment).hide(mDetailFragment).commit();
            }

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_social_list_view);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped in mHandleRefreshCompleteTask once the store
                        // reports new tweets or none.
                        TweetStore.getInstance().refreshAllTweetFeeds();
                    }
                });
                mSwipeRefreshLayout.setColorSchemeResources(R.color.red);
            }
            if (!mIsContestantTweetView) {
                // The next-show banner exists only in feed mode; tablets hide it, phones fill it
                // in.
                if (Utils.isTablet()) {
                    AppUtils.hideNextShowBanner(view);
                } else {
                    AppUtils.updateNextShowBanner(view);
                }
            }

            mListView = (ListView) view.findViewById(R.id.listview);
            mAdapter = new StatusAdapter(getActivity(), mIsContestantTweetView);
            if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled && !mIsContestantTweetView) {
                mAdapter.setRefreshBannerAd(true);
            }

            mAdapter.setLoginListener(new SocialViewUtils.TwitterClickListener() {
                @Override
                public void twitterLoginClicked() {
                    AppAnalytics.getInstance().socialViewTappedTwitterLogin();
                    mTwitterFragment.signIn();
                }

                @Override
                public void followContestantClicked() {
                    // Acts only when the contestant has a non-empty follow id; the id string is
                    // parsed to the long that the follow task sends to Twitter.
                    if (mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        new FollowTask().executeInParallel(Long.parseLong(mCurrentContestant.data.twitter_follow));
                        AppAnalytics.getInstance().contestantsTappedTwitterFollow(mCurrentContestant.id, mCurrentContestant.name);
                    }
                }

                @Override
                public void unfollowContestantClicked() {
                    if (mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        new UnfollowTask().executeInParallel(Long.parseLong(mCurrentContestant.data.twitter_follow));
                    }
                }
            });

            if (mIsContestantTweetView) {
                // In contestant mode ads are fetched on demand for each ad slot, through the main
                // activity, using the configured ad space name.
                mAdapter.setBannerAdRequestListener(new BannerAdRequestListener() {
                    @Override
                    public void bannerAdRequested(FrameLayout container) {
                        String adSpace = Config.getInstance().getConfigJson().bannerAdSpaceName;
                        MainActivity.sInstance.fetchNewBannerAd(container, adSpace);
                    }
                });
                mAdapter.setShouldShowAdvert(Config.getInstance().getConfigJson().bannerAdAndroidEnabled);
            }
            // Shows the login row whenever the stored account is not signed in.
            mAdapter.setShouldShowLogin(!TweetStore.getInstance().getAccount().isSignedIn());

            AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Adapter positions exclude list headers, so the clicked position is shifted
                    // back first; with one header, list position 3 is adapter item 2.
                    int headerviews = mListView.getHeaderViewsCount();
                    // Only status rows open a detail view; other row types, such as login or ad
                    // rows, ignore clicks.
                    if (mAdapter.getItemViewType(position - headerviews) == StatusAdapter.StatusViewType.TYPE_STATUS.ordinal()) {
                        if (Utils.isTablet()) {
                            if (mPrevSelectedItem != null) {
                                mPrevSelectedItem.setSelected(false);
                            }
                            mPrevSelectedItem = (SocialListItem) view;
                            // The unshifted list position is stored in the adapter as the
                            // selection.
                            mAdapter.setSelectedPosition(position);
                            view.setSelected(true);
                        }

                        SocialFragment.this.showSocialItemDetail(((SocialListItem) view).getStatus());
                    }
                }
            };

            if (!mIsContestantTweetView) {
                // Feed mode starts loading at once; the rows appear when the store calls back.
                refreshAllTweetFeeds();
                mAdapter.notifyDataSetChanged();
            } else {
                // Applies a contestant given through setContestant before the view existed.
                if (mCurrentContestant != null) {
                    updateContestantView(mCurrentContestant);
                }
            }
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(clicklistener);

            mComposeArea = (RelativeLayout)view.findViewById(R.id.layout_compose);
            if (mComposeArea != null) {
                mComposeArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the compose area hands off to TwitterFragment to write a tweet.
                        if (mTwitterFragment != null) {
                            mTwitterFragment.comment();
                        }
                    }
                });
            }

            TextView composeHashtag = (TextView)view.findViewById(R.id.tweet_compose_hashtag);
            if (composeHashtag != null) {
                // Fills the compose hint with the configured hashtag.
                composeHashtag.setText(SharedConfig.getInstance().getSharedConfigJson().twitterHashTag);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Pairs with addListener in onViewCreated. The detail fragment reference is dropped because the
        // child fragments go with the view.
        TellyToTwitterOAuth.getInstance().removeListener(this);
        // Lets the adapter release what it holds before the view goes away.
        if (mAdapter != null) {
            mAdapter.willBeDestroyed();
        }
        mDetailFragment = null;
        super.onDestroyView();
    }

    private void refreshAllTweetFeeds() {
        TweetStore.getInstance().refreshAllTweetFeeds();
    }

    private void refreshTweetList() {
        // Contestant mode fills its rows from its own timeline request, not from the store.
        if (!mIsContestantTweetView) {
            mAdapter.setTweets(TweetStore.getInstance().getAllTweets());
        }
    }

    @Override
    public void twitterFragmentSignedIn() {
        //need to auth with our server as well.
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }

    /**
     * Shared by both store callbacks: reloads rows, hides loading when the store is empty, and
     * stops the swipe spinner.
     */
    private final Runnable mHandleRefreshCompleteTask = new Runnable() {
        @Override
        public void run() {
            refreshTweetList();

            if (!TweetStore.getInstance().hasTweets()) {
                mAdapter.hideLoading(true);
            }

            mAdapter.notifyDataSetChanged();
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void tweetStoreTweetsUpdated() {
        if (getActivity() != null) {
            // Store callbacks may arrive on a worker thread, so the adapter and views are changed
            // on the UI thread.
            getActivity().runOnUiThread(mHandleRefreshCompleteTask);
        }
    }

    @Override
    public void tweetStoreNoNewTweets() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(mHandleRefreshCompleteTask);
        }
    }

    private void showSocialItemDetail(twitter4j.Status statusItem) {
        if (Utils.isTablet()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // Shows the detail pane added hidden in onViewCreated and gives it the tapped status;
            // commitAllowingStateLoss lets this run even after state has been saved.
            ft.show(mDetailFragment).commitAllowingStateLoss();
            mDetailFragment.setStatus(statusItem);
        } else {
            // On phones the detail opens as a separate activity.
            SocialItemDetailActivity.launch(getActivity(), statusItem);
        }
    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Signed in, so the login row is removed and, in feed mode, feeds are loaded
                    // with the new account.
                    mAdapter.setShouldShowLogin(false);

                    if (!mIsContestantTweetView) {
                        refreshAllTweetFeeds();//connected so need the tweets now
                    }
                    mAdapter.notifyDataSetChanged();

                    // Trace: mQuietTwitterSignIn starts true, so the first completion only sets it
                    // false; the second and any later completion show the toast.
                    if (!mQuietTwitterSignIn) {
                        Toast.makeText(AppContextProvider.getContext(), R.string.toast_signed_in_to_twitter, Toast.LENGTH_SHORT).show();
                    } else {
                        mQuietTwitterSignIn = false;
                    }
                }
            });
        }
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.debug(SocialFragment.class, "onTBTwitterFail ErrorType:" + errorType + " Exception:" + e.getLocalizedMessage());
                    if (getActivity() != null) {
                        // The dialog is shown only while an activity is still attached when the
                        // runnable runs, but tokens are cleared either way.
                        ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.twitter_error_title), e.getLocalizedMessage(), "TWITTER_ERROR");
                    }
                    // Clears stored tokens so the next attempt starts from a signed-out state.
                    TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.logged_out, Toast.LENGTH_SHORT).show();
                    if (!mIsContestantTweetView) {
                        // After logout the feeds are fetched again without the account.
                        refreshAllTweetFeeds();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutFail() {
        // A failed server logout still clears local tokens.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
    }

    @Override
    public void onTBTwitterCancelled() {
        //  ignore.
    }


    /**
     * Only stores the contestant; it is loaded when the view is created, or right away through
     * updateContestantView.
     */
    public void setContestant(ContestantJson contestant) {
        mCurrentContestant = contestant;
    }

    public void updateContestantView(ContestantJson contestant) {
        mCurrentContestant = contestant;
        // Clears the previous contestant's rows and shows loading until the timeline request
        // answers.
        mAdapter.resetTweets();
        mAdapter.hideLoading(false);

        mAdapter.setContestant(mCurrentContestant);
        mAdapter.notifyDataSetChanged();

        // The contestant's display name is used as the list name for the timeline request; with no
        // name, loading stays on.
        if (mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.twitter_display != null) {
            requestContestantTwitProxyTimeline(mCurrentContestant.data.twitter_display);
        }
    }

    private void requestContestantTwitProxyTimeline(final String listName) {
        Log.debug(TweetStore.class, "requestContestantTwitProxyTimeline");
        // A call for the same list while one is pending is dropped. A call for another list starts
        // a new request, and answers for the older list are ignored.
        if (listName != null && (mContestantTwitProxyTimelineTask == null || !listName.equals(mContestantTwitProxyListName))) {
            mContestantTwitProxyListName = listName;
            mContestantTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus() {
                @Override
                public void onReceivedStatuses(final List<twitter4j.Status> statuses) {
                    Log.debug(TweetStore.class, "ContestantTwitProxyTimeline:onReceivedStatuses:size=" + statuses.size());
                    // The UI update is posted only while an activity is attached; the task field
                    // is cleared in either case.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Trace: a request for list A is pending and list B is then
                                // requested; when A answers, the name no longer matches, so A's
                                // rows are dropped and B's task stays in place.
                                if (!listName.equals(mContestantTwitProxyListName)) {
                                    return;
                                }
                                mAdapter.setTweets(statuses);
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Clears the task only if it still belongs to this list, so a stale reply
                    // cannot clear a newer pending request.
                    if (listName.equals(mContestantTwitProxyListName)) {
                        mContestantTwitProxyTimelineTask = null;
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + errorCode);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!listName.equals(mContestantTwitProxyListName)) {
                                    return;
                                }
                                // On failure the loading state ends with no rows set.
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if (listName.equals(mContestantTwitProxyListName)) {
                        mContestantTwitProxyTimelineTask = null;
                    }
                }
            });

            final SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
            // The list name is appended straight onto the configured base URL, with no separator
            // added.
            mContestantTwitProxyTimelineTask.executeInParallel(configJson.socialTwitproxyListsUrl + listName);

        }
    }

    /**
     * Unfollows a Twitter user in the background, then updates the cached friend list and shows a
     * popup.
     */
    private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        private long mUnfollowId = 0;

        @Override
        protected Boolean doInBackground(Long... userId) {
            try {
                // Kept in a field so onPostExecute knows which friend to remove from the cached
                // account.
                mUnfollowId = userId[0];
                mTwitterFragment.getTwitter().destroyFriendship(userId[0]);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }
            // Reached after a TwitterException or an IllegalStateException from getTwitter; false
            // leads to the failure popup.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) { //Executed on UI thread, safe to change UI here

            if (result) {
                // The cached friend list changes only after Twitter confirms.
                TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
                popupUpdate(R.string.social_unfollowing_success, true);
            } else {
                popupUpdate(R.string.social_unfollowing_failed, false);
            }
        }

    }

    /**
     * Mirror of UnfollowTask: follows a user, adds them to the cached account on success, and
     * shows a popup.
     */
    private class FollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        private long mFollowedId = 0;

        @Override
        protected Boolean doInBackground(Long... userid) {

            try {
                // Counted before the request, so failed follows are counted too.
                AppAnalytics.getInstance().socialViewTweetFollow();
                mFollowedId = userid[0];
                mTwitterFragment.getTwitter().createFriendship(mFollowedId);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) { //Executed on UI thread, safe to change UI here

            if (result) {
                // Updating the cached friends before the popup's list redraw lets the rows reflect
                // the new follow state.
                TweetStore.getInstance().getAccount().addFriend(mFollowedId);
                popupUpdate(R.string.social_following_success, true);
            } else {
                popupUpdate(R.string.social_following_failed, false);
            }
        }

    }

    private void popupUpdate(final int textResourceId, final boolean success) {
        // Skipped when the fragment is detached or has no activity, since the popup needs the
        // activity window.
        if (!isDetached() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());
                    popup.setText(textResourceId);
                    popup.setIcon(success);

                    // Popup
                    popup.popup(getActivity().getWindow().findViewById(android.R.id.content));
                    // Redraws rows so follow state changed by the tasks shows at once.
                    mAdapter.notifyDataSetChanged();
                }

            });
        }
    }
}
