/*
 * Shows one tweet in detail and lets the user reply, retweet, favourite and follow its author from
 * that screen. onCreateView finds or adds a shared TwitterFragment by tag and takes its Twitter
 * client. It then binds the views and routes every button through one SocialListItemListener,
 * which checks sign-in and either starts a background task or starts the login flow. setStatus may
 * run before or after the view exists: mViewReady gates updateUI, so whichever of the two happens
 * second draws the tweet. Each task makes its network call in doInBackground, then in
 * onPostExecute updates the shared TweetStore, shows a popup and sets the matching button from the
 * result.
 */
package com.drarivex.core.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.SocialItemDetailActivity;
import com.drarivex.core.ui.adapters.StatusAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.core.ui.utils.SocialViewUtils;
import com.drarivex.core.ui.views.FollowButton;
import com.drarivex.core.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.StatusUpdateDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.HashSet;
import java.util.Set;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Implements the OAuth listener so it can report sign-in and logout results. Implements the
 * TwitterFragment listener so that a finished Twitter sign-in triggers authentication with the
 * app's server.
 */
public class SocialItemDetailFragment extends TabFragment implements TellyToTwitterOAuth.TellyToTwitterListener,
        TwitterFragment.TwitterFragmentListener {
    /**
     * Headless fragment shared through the activity's fragment manager under the tag
     * "TwitterFragment". It supplies the Twitter client, and this fragment is its listener only
     * between onResume and onPause.
     */
    private TwitterFragment mTwitterFragment = null;

    /**
     * The tweet on display, null until setStatus is called. When it is a retweet, most display
     * fields and actions use the retweeted original rather than the wrapper.
     */
    private twitter4j.Status mStatus = null;
    /**
     * Client used by every background task below; set in onCreateView from the TwitterFragment.
     */
    private Twitter mTwitter;

    /**
     * Becomes true once view references and listeners are bound; until then updateUI returns
     * without touching any view.
     */
    private boolean mViewReady = false;
    /**
     * True when screen density is above 1.0, e.g. false at 1.0 and true at 1.5 or 2.0; it makes
     * updateAvatarImage request the larger avatar image.
     */
    private Boolean mUseBiggerTwitterAvatar = false;

    private ImageView mAvatar;
    private ImageView mMediaEntityImage;
    private WebView mWebView;
    private FrameLayout mWebViewContainer;
    private LinearLayout mLoading;
    private FollowButton mFollow;
    private TextView mUsername;
    private TextView mTime;
    private TextView mAuthorName;
    private TextView mStatusText;
    private TextView mRetweetCount;
    private ToggleButton mRetweet;
    private ToggleButton mFavourite;
    private SocialViewUtils.SocialListItemListener mListener = null;
    private SocialViewUtils.TwitterClickListener mLoginListener = null;

    /**
     * User ids with a follow or unfollow call in flight. A task adds the id in doInBackground and
     * removes it in onPostExecute; socialListItemAttemptingFollow reads the set. It is a plain
     * HashSet, reached from both the background thread and the main thread.
     */
    private final Set<Long> mFollowing = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutId(); if it returns null, all binding
        // is skipped and null is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if ( view != null ) {
            mUseBiggerTwitterAvatar = (getResources().getDisplayMetrics().density > 1.0);
            if (getActivity() != null) {
                // Reuses a TwitterFragment that was already added, so re-creating this view does
                // not add a second copy. The commit is not immediate, but the new instance is used
                // at once below.
                mTwitterFragment = (TwitterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");
                if (mTwitterFragment == null) {
                    mTwitterFragment = new TwitterFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(mTwitterFragment, "TwitterFragment")
                            .commit();
                }
                // The client is read once here; every task reaches it through mTwitter.
                setTwitter(mTwitterFragment.getTwitter());

                if (Utils.isTablet()) {
                    AppUtils.hideNextShowBanner(view);
                }

                // Listeners and view references are bound on every view creation.
                // mViewReady is set only inside this block.
                {

                // Only login does anything on this screen; the contestant follow and unfollow
                // callbacks are left empty.
                mLoginListener = new SocialViewUtils.TwitterClickListener() {
                    @Override
                    public void twitterLoginClicked() {
                        AppAnalytics.getInstance().socialViewTappedTwitterLogin();
                        mTwitterFragment.signIn();
                    }

                    @Override
                    public void followContestantClicked() {
                    }

                    @Override
                    public void unfollowContestantClicked() {
                    }
                };

                // Central dispatcher for the button handlers below. Each action except unfollow
                // first checks that the account is signed in, and otherwise falls back to
                // mLoginListener, which starts sign-in.
                mListener = new SocialViewUtils.SocialListItemListener() {
                    @Override
                    public void socialListItemReplyRequested(twitter4j.Status status) {
                        if (TweetStore.getInstance().getAccount().isSignedIn()) {
                            AppAnalytics.getInstance().socialViewTweetReply();
                            // For a retweet, the reply goes to the original author, and the
                            // in-reply-to id is the original tweet's id rather than the wrapper's
                            // id.
                            final Boolean isRetweet = (status.isRetweet());
                            String authorScreenName;
                            if (isRetweet) {
                                authorScreenName = status.getRetweetedStatus().getUser().getScreenName();
                            } else {
                                authorScreenName = status.getUser().getScreenName();
                            }
                            // E.g. the screen name "abc" gives the prefilled text "@abc " with a
                            // trailing space, so the user's typing starts after the mention.
                            final String inReplyToName = "@" + authorScreenName + " ";
                            final StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(inReplyToName, (isRetweet ? status.getRetweetedStatus().getId() : status.getId()));
                            frag.show(getActivity().getSupportFragmentManager(), "reply");
                        } else {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    }

                    @Override
                    public void socialListItemFollowRequested(twitter4j.Status status) {
                        if (TweetStore.getInstance().getAccount().isSignedIn()) {
                            if (status.isRetweet()) {
                                // The whole User is passed so that FollowTask can read both the id
                                // and whether the account is protected.
                                new FollowTask().executeInParallel(status.getRetweetedStatus().getUser());
                            } else {
                                new FollowTask().executeInParallel(status.getUser());
                            }
                        } else {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    }

                    @Override
                    public void socialListItemFavouriteRequested(twitter4j.Status status) {
                        if (TweetStore.getInstance().getAccount().isSignedIn()) {
                            // The id passed is the displayed status's own id, also for a retweet;
                            // the favourite toggle in updateUI reads the same id.
                            new FavouriteTask().executeInParallel(status.getId());
                        } else {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    }

                    @Override
                    public boolean socialListItemAttemptingFollow(User user) {
                        // True while a FollowTask or UnfollowTask for this user id sits between
                        // its doInBackground and its onPostExecute.
                        return mFollowing.contains(user.getId());
                    }

                    @Override
                    public void socialListItemUnfavouriteRequested(twitter4j.Status status) {
                        if (TweetStore.getInstance().getAccount().isSignedIn()) {
                            new UnFavouriteTask().executeInParallel(status.getId());
                        } else {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    }

                    @Override
                    public void socialListItemRetweetPressed(twitter4j.Status status) {
                        if (TweetStore.getInstance().getAccount().isSignedIn()) {
                            // A ToggleButton has already flipped its checked state when onClick
                            // runs, so each refusal sets it back to unchecked. The own-tweet check
                            // compares against the original author. The protected check compares
                            // against status.getUser(), which is the retweeter when the status is
                            // a retweet.
                            if ((status.isRetweet() ? status.getRetweetedStatus().getUser() : status.getUser()).getId() == TweetStore.getInstance().getAccount().getUserId()) {
                                popupUpdate(R.string.social_retweet_own_tweet, false);
                                mRetweet.setChecked(false);
                            } else if (status.getUser().isProtected()) {
                                popupUpdate(R.string.social_retweet_protected, false);
                                mRetweet.setChecked(false);
                            } else if (status.isRetweet()) {
                                // TweetStore keeps retweet state by the original tweet's id, so a
                                // retweet is resolved to its original both for the check and for
                                // the task.
                                final long originalStatusId = status.getRetweetedStatus().getId();
                                // If already retweeted, the retweet is undone; otherwise the tweet
                                // is retweeted. Either way, the task's onPostExecute sets the
                                // toggle's final state.
                                if (TweetStore.getInstance().hasUserRetweeted(originalStatusId)) {
                                    new RemoveRetweetTask().executeInParallel(originalStatusId);
                                } else {
                                    new RetweetTask().executeInParallel(originalStatusId);
                                }
                            } else {
                                if (TweetStore.getInstance().hasUserRetweeted(status.getId())) {
                                    new RemoveRetweetTask().executeInParallel(status.getId());
                                } else {
                                    new RetweetTask().executeInParallel(status.getId());
                                }
                            }
                        } else {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    }

                    @Override
                    public void socialListItemUnfollowRequested(twitter4j.Status status) {
                        // No sign-in check here; the follow button reaches this path only after
                        // its own sign-in check.
                        if (status.isRetweet()) {
                            new UnfollowTask().executeInParallel(status.getRetweetedStatus().getUser().getId());
                        } else {
                            new UnfollowTask().executeInParallel(status.getUser().getId());
                        }
                    }

                    @Override
                    public void socialListItemRequestLogin() {
                        if (mLoginListener != null) {
                            mLoginListener.twitterLoginClicked();
                        }
                    }
                };


                // Every view comes from the inflated layout. The code using mWebView,
                // mWebViewContainer, mLoading and mMediaEntityImage checks for null before using
                // them.
                mAvatar = (ImageView) view.findViewById(R.id.avatar);
                mMediaEntityImage = (ImageView) view.findViewById(R.id.image_media_entity);
                mWebView = (WebView)view.findViewById(R.id.twitter_webview);
                mWebViewContainer = (FrameLayout)view.findViewById(R.id.twitter_webview_container);
                mLoading = (LinearLayout)view.findViewById(R.id.webview_loading);
                mFollow = (FollowButton) view.findViewById(R.id.follow_button);
                mTime = (TextView) view.findViewById(R.id.time);
                mAuthorName = (TextView) view.findViewById(R.id.author_name);
                mUsername = (TextView) view.findViewById(R.id.username);
                mStatusText = (TextView) view.findViewById(R.id.status);
                Button replyButton = (Button) view.findViewById(R.id.reply);
                mRetweet = (ToggleButton) view.findViewById(R.id.retweet);
                mRetweetCount = (TextView) view.findViewById(R.id.retweets);
                mFavourite = (ToggleButton) view.findViewById(R.id.favourite);

                // The follow button acts on the original author when the status is a retweet.
                mFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TweetStore.getInstance().getAccount().isSignedIn()) {
                            mListener.socialListItemRequestLogin();
                        } else {
                            // isBusy stops a second tap from starting another task while one is
                            // pending. setBusy is called before dispatching, and the tasks end by
                            // calling setFollowing on the button.
                            if (!mFollow.isBusy()) {
                                final User author = (mStatus.isRetweet() ? mStatus.getRetweetedStatus().getUser() : mStatus.getUser());

                                // When a follow request to a protected account is already pending,
                                // only a notice is shown; no task starts and the button is not set
                                // busy.
                                if (author.isFollowRequestSent()) {
                                    popupUpdate(R.string.social_protected_account_follow_request_pending, false);
                                } else {
                                    mFollow.setBusy();
                                    // The signed-in account's friend list decides whether this tap
                                    // unfollows or follows.
                                    if (TweetStore.getInstance().getAccount().isFriend(author)) {
                                        mListener.socialListItemUnfollowRequested(mStatus);
                                    } else {
                                        mListener.socialListItemFollowRequested(mStatus);
                                    }
                                }
                            }
                        }
                    }
                });

                replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.socialListItemReplyRequested(mStatus);
                    }
                });
                mRetweet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.socialListItemRetweetPressed(mStatus);
                    }
                });
                mFavourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // TweetStore decides whether this tap favourites or unfavourites; the
                        // task's result then sets the toggle's checked state.
                        if (TweetStore.getInstance().isUserFavourite(mStatus.getId())) {
                            mListener.socialListItemUnfavouriteRequested(mStatus);
                        } else {
                            mListener.socialListItemFavouriteRequested(mStatus);
                        }
                    }
                });
                // Avatar, author name and username all open the original author's profile page in
                // a browser through ACTION_VIEW.
                final View.OnClickListener tweetAuthorClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String username;
                        if (mStatus.isRetweet()) {
                            username = mStatus.getRetweetedStatus().getUser().getScreenName();
                        } else {
                            username = mStatus.getUser().getScreenName();
                        }
                        // The screen name is appended directly to the profile URL prefix.
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + username));
                        startActivity(browserIntent);
                    }

                };

                mAuthorName.setOnClickListener(tweetAuthorClickListener);
                mAvatar.setOnClickListener(tweetAuthorClickListener);
                mUsername.setOnClickListener(tweetAuthorClickListener);


                // This comes before the check below, so updateUI is no longer a no-op when it
                // runs.
                mViewReady = true;
                // If setStatus ran before the view existed, its updateUI call did nothing, so the
                // stored status is drawn here.
                if (mStatus != null) {
                    updateUI();
                }
            }
                // Registers for OAuth callbacks each time the view is created; onDestroy removes
                // this listener.
                TellyToTwitterOAuth.getInstance().addListener((ActionBarActivity)getActivity(), this);
            }
        }
        return view;
    }

    /**
     * Stores the status and redraws at once when the view is ready; otherwise onCreateView draws
     * it later.
     */
    public void setStatus(final twitter4j.Status status) {
        mStatus = status;
        updateUI();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_social_status_item_detail;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, the TwitterFragment has no listener, so sign-in callbacks do not reach
        // this fragment; onResume sets it again.
        mTwitterFragment.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!Utils.isTablet()) {
            // Sponsor logo tracking is sent on every resume, on phones only.
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }

        mTwitterFragment.setListener(this);
    }

    /**
     * Loads the avatar into mAvatar as a square of the dimension's pixel size, cropped to a
     * circle. A null or empty URL draws the black circle drawable instead.
     */
    public void updateAvatarImage(String imageURL) {
        final Context context = getActivity().getApplicationContext();
        final int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.social_detail_avatar_size);

        if (imageURL != null && imageURL.length() > 0) {
            String uri = imageURL;
            if (mUseBiggerTwitterAvatar) {
                // E.g. an image name ending in "_normal.png" becomes "_bigger.png"; a URL without
                // "_normal" is left as it is.
                uri = uri.replace("_normal", "_bigger");
            }
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.circle_black)
                    .resize(avatarSize, avatarSize)
                    .transform(new CircleTransform()).into(mAvatar);
        } else {
            Picasso.with(context)
                    .load(R.drawable.circle_black)
                    .resize(avatarSize, avatarSize)
                    .into(mAvatar);
        }
    }


    /**
     * Shows the first media image when there is a URL and hides the view otherwise; does nothing
     * if the layout has no such view.
     */
    private void updateMediaEntityImage(final String imageURL) {
        if (mMediaEntityImage != null) {
            if (imageURL != null && imageURL.length() > 0) {
                Picasso.with(getActivity().getApplicationContext())
                        .load(imageURL)
                        .into(mMediaEntityImage);
                mMediaEntityImage.setVisibility(View.VISIBLE);
            } else {
                mMediaEntityImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every field from mStatus and requires mStatus to be set. It is skipped until
     * mViewReady is true.
     */
    private void updateUI() {
        if (mViewReady) {
            // Logs a detail page view on each redraw, so each setStatus on a ready view is counted
            // again.
            EchoAnalytics.getInstance().logTweetDetailPage();
            String authorName = SocialViewUtils.getTweetAuthor(mStatus);
            String username = SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()) + " ";
            long tweetTimeStamp;
            // For a retweet, the time shown is the original tweet's creation time.
            if (mStatus.isRetweet()) {
                tweetTimeStamp = mStatus.getRetweetedStatus().getCreatedAt().getTime();
            }else {
                tweetTimeStamp = mStatus.getCreatedAt().getTime();
            }

            // Relative time, measured against the device's current clock.
            final String time = DateUtils.getTwitterTimeOffset(tweetTimeStamp, System.currentTimeMillis());
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, e.g. 1 selects the singular form and fills in "1".
            final String retweets = getActivity().getApplicationContext().getResources().getQuantityString(R.plurals.retweets, mStatus.getRetweetCount(), mStatus.getRetweetCount());
            mAuthorName.setText(authorName);
            mUsername.setText(username);
            mTime.setText(time);
            mRetweetCount.setText(retweets);

            mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());
            // For a retweet, the original author's image is used, and a null image URL leaves the
            // avatar unchanged. Otherwise the status user's image goes through updateAvatarImage,
            // which handles null or empty URLs.
            if ((mStatus.isRetweet()) && (mStatus.getRetweetedStatus() != null) && (mStatus.getRetweetedStatus().getUser() != null)) {
                final User retweetAuthor = mStatus.getRetweetedStatus().getUser();
                if (retweetAuthor.getProfileImageURL() != null) {
                    updateAvatarImage(retweetAuthor.getProfileImageURL());
                }
            } else {
                updateAvatarImage(mStatus.getUser().getProfileImageURL());
            }

            updateStandardUI();

            // The retweet toggle reads the same original-id key that socialListItemRetweetPressed
            // uses.
            if (mStatus.isRetweet()) {
                final Boolean isReweeted = TweetStore.getInstance().hasUserRetweeted(mStatus.getRetweetedStatus().getId());
                mRetweet.setChecked(isReweeted);
            } else {
                mRetweet.setChecked(TweetStore.getInstance().hasUserRetweeted(mStatus.getId()));
            }
            // The favourite toggle can be checked only while signed in.
            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                mFavourite.setChecked(TweetStore.getInstance().isUserFavourite(mStatus.getId()));
            } else {
                mFavourite.setChecked(false);
            }

            // For the user's own tweet, the follow button is hidden but INVISIBLE keeps its space
            // in the layout.
            if (SocialViewUtils.isUsersTweet(mStatus)) {
                mFollow.setVisibility(View.INVISIBLE);
            } else {
                mFollow.setFollowing(SocialViewUtils.isFollowingAuthor(mStatus));
            }
        }
    }

    /**
     * Renders the tweet text as HTML with tappable links, then chooses between the media image and
     * a web preview of the first link.
     */
    @SuppressWarnings("deprecation")
    private void updateStandardUI() {
        final String status_text = SocialViewUtils.getStatusWithDisplayURLsAndLinks(mStatus);
        // The Html.fromHtml result is cast to Spannable so that underline spans can be removed in
        // place.
        Spannable status_html = (Spannable)Html.fromHtml(status_text);
        SocialViewUtils.removeUnderlines(status_html);

        mStatusText.setEllipsize(TextUtils.TruncateAt.END);
        mStatusText.setLinksClickable(true);
        // LinkMovementMethod makes the link spans in the text respond to taps.
        mStatusText.setMovementMethod(LinkMovementMethod.getInstance());
        mStatusText.setText(status_html);

        mUsername.setLinksClickable(false);
        mUsername.setMovementMethod(null);
        // The username is set again here without the trailing space added in updateUI, with link
        // handling turned off.
        mUsername.setText(SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()));

        mTime.setVisibility(View.VISIBLE);

        // A media image takes precedence: when the tweet has one, the first URL entity is not
        // previewed.
        boolean showUrlEntity = true;
        MediaEntity[] entries = mStatus.getMediaEntities();
        if ((entries != null) && (entries.length > 0)) {
            updateMediaEntityImage(entries[0].getMediaURL());
            showUrlEntity = false;
        } else {
            updateMediaEntityImage(null);
        }

        // The link preview is only used on tablets; on phones the web view is never touched by
        // this method.
        if (Utils.isTablet()) {
            URLEntity urlEntries[] = mStatus.getURLEntities();
            if ((urlEntries != null) && (urlEntries.length > 0) && (showUrlEntity)) {
                updateWebView(urlEntries[0].getURL());
            } else {
                updateWebView(null);
            }
        }
    }

    /**
     * Loads the page into the web view, creating one if none exists. A null page destroys the web
     * view and hides the loading indicator.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void updateWebView(final String page) {
        if (mWebView == null) {
            // No webview from the layout (or it was destroyed): create one in code.
            mWebView = new WebView(getActivity());
            if (mWebViewContainer != null) {
                mWebViewContainer.addView(mWebView);
            }
        }
        if (page != null) {
            // The loading indicator stays visible until the client's onPageFinished hides it.
            if (mLoading != null) {
                mLoading.setVisibility(View.VISIBLE);
            }

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            // A new client is set on each load. It is given the loading layout so onPageFinished
            // can hide it, and it loads every followed URL inside this same web view.
            mWebView.setWebViewClient(new WebViewClientProgress(mLoading) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            WebSettings webSettings = mWebView.getSettings();
            if (webSettings != null) {
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                // setMediaPlaybackRequiresUserGesture is only available from API 17, hence the
                // version check.
                if (Build.VERSION.SDK_INT >= 17) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
            }

            // Software rendering on API 15
            if (Build.VERSION.SDK_INT == 15) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            mWebView.loadUrl(page);
            mWebView.setVisibility(View.VISIBLE);
        } else {
            // With no page, the web view is torn down completely; a later page builds a new one.
            destroyWebview();
            if (mLoading != null) {
                mLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a popup over the activity's content view with the text and a success or failure icon;
     * does nothing once the fragment has no activity.
     */
    private void popupUpdate(final int textResourceId, final boolean success) {
        if (getActivity() != null) {
            final SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());
            popup.setText(textResourceId);
            popup.setIcon(success);
            popup.popup(getActivity().findViewById(android.R.id.content));
        }
    }

    private void setTwitter(final Twitter twitter) {
        mTwitter = twitter;
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the OAuth listener is removed and the base class is
        // torn down.
        destroyWebview();
        TellyToTwitterOAuth.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Detaches the web view from its parent before destroy, then nulls the field so updateWebView
     * creates a fresh one next time.
     */
    private void destroyWebview() {
        if (mWebView != null) {
            ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Hides the given loading layout when a page finishes; a null layout is allowed.
     */
    private class WebViewClientProgress extends WebViewClient {
        private LinearLayout mLoadingLayout;
        public WebViewClientProgress(final LinearLayout loadingLayout) {
            mLoadingLayout = loadingLayout;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mLoadingLayout != null) {
                mLoadingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void twitterFragmentSignedIn() {
        // Once Twitter sign-in finishes in the TwitterFragment, the user is authenticated with the
        // app's server, passing false.
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }

    /**
     * Unfavourites a tweet off the main thread; a non-null returned status counts as success.
     */
    private class UnFavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

        @Override
        protected twitter4j.Status doInBackground(Long... statusId) {
            twitter4j.Status status = null;
            try {
                AppAnalytics.getInstance().socialViewUnfavouriteTweet();
                // Only the first argument is used.
                status = mTwitter.destroyFavorite(statusId[0]);
            } catch (TwitterException e) {
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                // On error code 34 the tweet is fetched again to confirm its state.
                 if (e.getErrorCode() == 34) {
                     try {
                         // If the re-fetch works, its non-null status is treated as success in
                         // onPostExecute.
                         status = mTwitter.showStatus(statusId[0]);
                     } catch (TwitterException exc) {
                         Log.error(StatusAdapter.class, "TwitterException", exc);
                         AppAnalytics.getInstance().twitterError(exc.getErrorCode());
                     }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status newTweet)
        {
            // On success, TweetStore drops the favourite and the toggle is unchecked. On failure,
            // the toggle is checked again, undoing the flip that the tap already made.
            if (newTweet != null) {
                TweetStore.getInstance().removeFavourite(newTweet.getId());
                popupUpdate(R.string.social_unfavourite_success, true);
                mFavourite.setChecked(false);
            } else {
                popupUpdate(R.string.social_unfavourite_failed, false);
                mFavourite.setChecked(true);
            }
        }
    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer oAuthConsumer, boolean silent) {
        // Posts to the UI thread before showing the toast.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextProvider.getContext(), R.string.toast_signed_in_to_twitter, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception e) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs the failure, shows an error dialog only while still attached, then clears
                // all stored tokens.
                Log.debug(SocialItemDetailActivity.class, "onTBTwitterFail ErrorType:" + String.valueOf(errorType) + " Exception:" + e.getLocalizedMessage());
                if (getActivity() != null) {
                    ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.twitter_error_title), e.getLocalizedMessage(), "TWITTER_ERROR");
                }
                TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
            }
        });
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextProvider.getContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTBTwitterLogoutFail() {
        // A failed logout clears the stored tokens without showing anything.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
    }

    @Override
    public void onTBTwitterCancelled() {

    }

    /**
     * Mirror of UnFavouriteTask: favourites by id, and a non-null status means success.
     */
    private class FavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {
        @Override
        protected twitter4j.Status doInBackground(Long... statusId) {
            twitter4j.Status status = null;
            try {
                AppAnalytics.getInstance().socialViewFavouriteTweet();
                status = mTwitter.createFavorite(statusId[0]);
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                // On error code 139 the tweet is fetched again to confirm its state.
                if (e.getErrorCode() == 139) {
                    try {
                        // A successful re-fetch here is treated as a successful favourite.
                        status = mTwitter.showStatus(statusId[0]);
                    } catch (TwitterException exc) {
                        Log.error(StatusAdapter.class, "TwitterException", exc);
                        AppAnalytics.getInstance().twitterError(exc.getErrorCode());
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status newTweet)
        {
            // On success, the id is added to TweetStore and the toggle is checked; on failure, the
            // toggle is unchecked again.
            if (newTweet != null) {
                TweetStore.getInstance().addFavourite(newTweet.getId());
                popupUpdate(R.string.social_favourite_success, true);
                mFavourite.setChecked(true);
            } else {
                popupUpdate(R.string.social_favourite_failed, false);
                mFavourite.setChecked(false);
            }
        }
    }

    /**
     * Unfollows a user by id, keeping the id in mFollowing while the call is in flight.
     */
    private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {
        private long mUnfollowId = 0;
        @Override
        protected Boolean doInBackground(Long... userId) {
            try {
                // The id is stored in a field so that onPostExecute can remove it from mFollowing
                // even when the call throws.
                mUnfollowId = userId[0];
                mFollowing.add(mUnfollowId);
                mTwitter.destroyFriendship(userId[0]);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The id leaves mFollowing whatever the result. The last call sets the final button
            // state: a true result gives setFollowing(false), a false result gives
            // setFollowing(true).
            mFollowing.remove(mUnfollowId);
            if (result) {
                TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
                popupUpdate(R.string.social_unfollowing_success, true);
            } else {
                mFollow.setFollowing(true);
                popupUpdate(R.string.social_unfollowing_failed, false);
            }
            mFollow.setFollowing(!result);
        }
    }

    /**
     * Follows a user and remembers whether the account is protected, so the right popup text can
     * be chosen.
     */
    private class FollowTask extends ParallelAsyncTask<User, Void, Boolean> {
        private long mFollowedId = 0;
        private Boolean isProtected = false;
        @Override
        protected Boolean doInBackground(User... user) {
            try {
                AppAnalytics.getInstance().socialViewTweetFollow();
                mFollowedId = user[0].getId();
                // Read before the call, so the popup choice works even though onPostExecute has
                // only the stored fields.
                isProtected = user[0].isProtected();

                mFollowing.add(mFollowedId);
                mTwitter.createFriendship(mFollowedId);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mFollowing.remove(mFollowedId);
            if (result) {
                // The user is added as a friend whether or not the account is protected.
                TweetStore.getInstance().getAccount().addFriend(mFollowedId);

                if (!isProtected) {
                    popupUpdate(R.string.social_following_success, true);
                } else {
                    popupUpdate(R.string.social_protected_account_follow_request_sent, true);
                }

            } else {
                popupUpdate(R.string.social_following_failed, false);
            }
            // E.g. a failed follow leaves the button in its not-following state.
            mFollow.setFollowing(result);

        }
    }

    /**
     * Undoes a retweet: TweetStore maps the original tweet's id to the id of the user's own
     * retweet, and that own status is deleted.
     */
    private class RemoveRetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {
        long mRetweetedStatusId;
        @Override
        protected twitter4j.Status doInBackground(Long... statusId) {
            twitter4j.Status status = null;
            try {
                AppAnalytics.getInstance().socialViewRemoveRetweet();
                mRetweetedStatusId = statusId[0];
                // This mapping is written by RetweetTask on success and cleared in onPostExecute
                // below.
                long usersRetweetStatusId = TweetStore.getInstance().getUserRetweet(mRetweetedStatusId);
                status = mTwitter.destroyStatus(usersRetweetStatusId);
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
                AppAnalytics.getInstance().twitterError(e.getStatusCode());
            }

            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status result)
        {
            // On success, the mapping is removed and the toggle is unchecked; on failure, the
            // toggle is checked again.
            if (result != null) {
                TweetStore.getInstance().removeRetweet(mRetweetedStatusId);
                popupUpdate(R.string.social_remove_retweet_success, true);
                mRetweet.setChecked(false);
            } else {
                popupUpdate(R.string.social_remove_retweet_failure, false);
                mRetweet.setChecked(true);
            }

        }
    }

    /**
     * Retweets by the original id; the returned status is the user's own retweet, whose id differs
     * from the original's.
     */
    private class RetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {
        private long mStatusIdToRetweet;
        @Override
        protected twitter4j.Status doInBackground(Long... statusId) {
            twitter4j.Status status = null;
            try {
                mStatusIdToRetweet = statusId[0];
                AppAnalytics.getInstance().socialViewRetweet();
                status = mTwitter.retweetStatus(mStatusIdToRetweet);
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
                AppAnalytics.getInstance().twitterError(e.getStatusCode());
            }
            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status usersRetweet)
        {
            if (usersRetweet != null) {
                // Stores the original id mapped to the user's retweet id, so that
                // RemoveRetweetTask can later find which status to delete.
                TweetStore.getInstance().addRetweet(mStatusIdToRetweet, usersRetweet.getId());
                popupUpdate(R.string.social_retweet_success, true);
                mRetweet.setChecked(true);
            } else {
                popupUpdate(R.string.social_retweet_failed, false);
                mRetweet.setChecked(false);
            }
        }
    }

}
