/*
 * Drives a Twitter-style list. Its rows come in this order: an optional banner advert, an optional
 * sign-in or follow-contestant row, then either the tweets or a single placeholder row for
 * loading, no tweets or offline. getCount, getItem, getItemId and getItemViewType each work out
 * the same header offsets from mShouldShowAdvert, mShouldShowLogin and the contestant state.
 * getView switches on the resulting view type to build the matching row. Callers change flags,
 * listeners, the contestant and the tweets through the setters, and the list must then be asked to
 * redraw, since only replaceTweet calls notifyDataSetChanged itself.
 */
package com.drarivex.core.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.ui.utils.BannerAdRequestListener;
import com.drarivex.core.ui.utils.SocialViewUtils;
import com.drarivex.core.ui.views.SocialListItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class StatusAdapter extends BaseAdapter {

    /**
     * Each row kind's ordinal is the number handed back by getItemViewType, so the declaration
     * order here is what the list uses to keep recycled views apart.
     */
    public enum StatusViewType {
        TYPE_LOADING,
        TYPE_STATUS,
        TYPE_LOGIN,
        TYPE_OFFLINE,
        TYPE_NO_TWEETS,
        TYPE_ADVERT,
        TYPE_CONTESTANT_FOLLOWING
    }
    private final int mStatusViewCount = StatusViewType.values().length;
    /**
     * Lets getView turn the ordinal from getItemViewType back into the enum constant by indexing
     * this array.
     */
    private final StatusViewType[] mStatusViews = StatusViewType.values();

    private List<Status> mStatuses;

    /**
     * The adapter starts with the sign-in row showing, no advert and the loading placeholder, so
     * an empty list first appears as login plus spinner.
     */
    private boolean mShouldShowLogin = true;
    private boolean mShouldShowAdvert = false;
    private boolean mShowLoading = true;
    /**
     * Set when the next advert row drawn should ask the listener to load a new banner into it;
     * getView clears it once the request is made.
     */
    private boolean mRefreshBannerAd = false;
    private final Activity mActivity;
    private boolean mIsContestant = false;
    private ContestantJson mCurrentContestant = null;

    private SocialViewUtils.TwitterClickListener mLoginListener = null;
    private BannerAdRequestListener mBannerAdRequestListener = null;
    /**
     * A value of -1 marks no row as selected; the value is compared against full adapter
     * positions, header rows included.
     */
    private int mSelectedPosition = -1;
    /**
     * Holds a single advert view that is kept between getView calls so the banner is not rebuilt
     * each time the row scrolls back in.
     */
    private View mBannerAdView = null;

    /**
     * The starting tweets are read straight from the TweetStore singleton.
     */
    public StatusAdapter(final Activity activity, final boolean isContestantView) {

        mActivity = activity;

        mIsContestant = isContestantView;
        mStatuses = TweetStore.getInstance().getAllTweets();
    }

    public void setRefreshBannerAd(boolean refresh) {
        mRefreshBannerAd = refresh;
    }

    public void setTweets(final List<Status> statuses) {
        if(statuses != null) {
            Log.debug(StatusAdapter.class, "setTweets size=" + statuses.size());
        }
        // Copies into a fresh ArrayList, so replaceTweet and resetTweets change the adapter's own
        // list and not the list the caller passed in.
        mStatuses = new ArrayList<>(statuses);
    }

    public void resetTweets() {
        // Empties the list in place, after which getCount counts one placeholder row in place of
        // the tweets.
        mStatuses.clear();
    }

    @Override
    public int getCount() {
        // Adds the advert row, the sign-in/follow row, one placeholder row when there are no
        // tweets, and the tweets themselves. For example, advert on, login on and 3 tweets gives 1
        // + 1 + 0 + 3 = 5, while no advert, login on and an empty list gives 0 + 1 + 1 + 0 = 2.
        return ((mShouldShowAdvert ? 1 : 0)
                + ((mShouldShowLogin || (mIsContestant && followableContestant() && mStatuses != null && mStatuses.size() != 0)) ? 1 : 0)
                + ((mStatuses == null || mStatuses.size() == 0) ? 1 : 0)
                + (mStatuses == null? 0 : mStatuses.size()));
    }

    @Override
    public Status getItem(int position) {

        // the advert row and the login / follow row come before the tweets
        if(mShouldShowAdvert && (--position < 0)) {
            return null;
        }
        else if(!(mShouldShowLogin || (mIsContestant && followableContestant()))|| (--position >= 0)) {
            // An empty list means the row is the placeholder, which has no tweet behind it.
            if(mStatuses.size() == 0) {
                return null;
            }
            else {
                return mStatuses.get(position);
            }
        }
        return null;
    }

    /**
     * A contestant counts as followable only with a non-empty name and a non-empty twitter_follow
     * value; this gates both the follow row and the sign-in label text.
     */
    private boolean followableContestant() {
        return (mCurrentContestant != null
                    && mCurrentContestant.name != null
                    && !mCurrentContestant.name.isEmpty()
                    && mCurrentContestant.data != null
                    && mCurrentContestant.data.twitter_follow != null
                    && !mCurrentContestant.data.twitter_follow.isEmpty()
                );
    }

    @Override
    public long getItemId(int position) {

        // Uses the same offset steps as getItem, but returns the tweet's id. Header and
        // placeholder rows get -1.
        if(mShouldShowAdvert && (--position < 0)) {
            return -1;
        }
        else if (!(mShouldShowLogin || (mIsContestant && followableContestant()))|| (--position >= 0)) {
            if(mStatuses.size() == 0) {
                return -1;
            }
            else {
                return mStatuses.get(position).getId();
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {

        // The checks run in this order: advert at 0, then sign-in at 1 after an advert or at 0
        // without one. Only then is the row a follow row, a tweet, or the single placeholder.
        if(position == 0 && mShouldShowAdvert) {
            return StatusViewType.TYPE_ADVERT.ordinal();
        }
        else if(position == 1 && mShouldShowLogin && mShouldShowAdvert) {
            return StatusViewType.TYPE_LOGIN.ordinal();
        }
        else if(position == 0 && mShouldShowLogin) {
            return StatusViewType.TYPE_LOGIN.ordinal();
        }
        else if (mStatuses != null && mStatuses.size() != 0) {
            // With login off, the follow row takes the row after the advert, or row 0 without one.
            if( position == (mShouldShowAdvert ? 1 : 0) && mIsContestant && followableContestant()) {
                return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
            }
            else {
                return StatusViewType.TYPE_STATUS.ordinal();
            }
        }
        else if(Utils.hasInternet()) {
            return (mShowLoading ? StatusViewType.TYPE_LOADING.ordinal() : StatusViewType.TYPE_NO_TWEETS.ordinal());
        }
        else {
            return StatusViewType.TYPE_OFFLINE.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Reports one type per enum constant (7), which matches the range of ordinals
        // getItemViewType can return.
        return mStatusViewCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every row other than a tweet is built fresh below, and convertView is passed on only for
        // tweet rows.
        final StatusViewType viewType = mStatusViews[getItemViewType(position)];

        final View viewToUse;
        switch (viewType) {
            case TYPE_ADVERT:

                // The cached advert view is reused across calls until willBeDestroyed drops it.
                if(mBannerAdView == null) {
                    mBannerAdView = View.inflate(mActivity, R.layout.li_advert, null);
                }

                if(mRefreshBannerAd && mBannerAdView != null) {

                    FrameLayout banner = (FrameLayout)mBannerAdView.findViewById(R.id.banner);
                    if(banner != null && mBannerAdRequestListener != null) {
                        mBannerAdRequestListener.bannerAdRequested(banner);
                        // The flag is cleared only when a banner frame and a listener both exist,
                        // so a refresh asked for before setBannerAdRequestListener is still
                        // pending on the next draw.
                        mRefreshBannerAd = false;
                    }

                }
                viewToUse = mBannerAdView;
                break;
            case TYPE_CONTESTANT_FOLLOWING:
                viewToUse = View.inflate(mActivity, R.layout.li_social_login, null);
                // twitter_follow must parse as a numeric user id here, because Long.parseLong
                // throws on anything else.
                final boolean isFollowing = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));

                TextView loginButtonMsg = (TextView)viewToUse.findViewById(R.id.social_login_label);
                if(loginButtonMsg != null) {
                    // Reuses the sign-in layout and swaps its label for text showing whether the
                    // account already follows the contestant.
                    loginButtonMsg.setText(viewToUse.getResources().getString(isFollowing ? R.string.following_contestant : R.string.not_following_contestant));

                    if(isFollowing) {
                        loginButtonMsg.setTextColor(viewToUse.getResources().getColor(R.color.xfactor_blue));
                    }
                }

                final ImageView logo = (ImageView)viewToUse.findViewById(R.id.social_login_logo);
                final ProgressBar progress = (ProgressBar)viewToUse.findViewById(R.id.social_login_progress);

                if(isFollowing) {
                    // update view to show they're already following
                    LinearLayout background = (LinearLayout)viewToUse.findViewById(R.id.social_login_background);
                    if(background != null) {
                        // Zero is a fully transparent ARGB colour, so the layout's background is
                        // cleared for the following state.
                        background.setBackgroundColor(0);
                    }

                    if(logo != null) {
                        logo.setImageResource(R.drawable.sign_in_twitter_icon_blue);
                    }
                }

                // Friendship is checked again at click time, so the action matches the account's
                // current state and not the state when the row was drawn.
                viewToUse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // if already following, then unfollow on click
                        final boolean isFollowing = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));
                        if(isFollowing) {
                            mLoginListener.unfollowContestantClicked();
                        }
                        else {

                            mLoginListener.followContestantClicked();
                        }

                        // The spinner replaces the logo until the row is next rebuilt, since every
                        // getView inflates this row afresh.
                        if(progress != null && logo != null) {
                            progress.setVisibility(View.VISIBLE);
                            logo.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case TYPE_LOADING:
                viewToUse = View.inflate(mActivity, R.layout.li_social_loading, null);
                break;
            case TYPE_LOGIN:
                // Clicks are passed on only when a login listener has been set, and do nothing
                // otherwise.
                viewToUse = View.inflate(mActivity, R.layout.li_social_login, null);

                viewToUse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if(mLoginListener != null) {
                            mLoginListener.twitterLoginClicked();
                        }
                    }
                });

                TextView loginLabel = (TextView)viewToUse.findViewById(R.id.social_login_label);
                // For a followable contestant, the sign-in row's label is changed to ask the user
                // to sign in so they can follow.
                if(mIsContestant && followableContestant() && loginLabel != null) {
                    loginLabel.setText(viewToUse.getResources().getString(R.string.sign_in_to_follow_contestant));
                }
                break;
            case TYPE_NO_TWEETS:
                viewToUse = View.inflate(mActivity, R.layout.li_social_no_tweets, null);
                break;
            case TYPE_OFFLINE:
                viewToUse = View.inflate(mActivity, R.layout.li_social_offline, null);
                break;
            case TYPE_STATUS:
            default:
                viewToUse = createStatusView(position, convertView, parent);
                break;
        }

        return viewToUse;
    }

    private View createStatusView(int position, View convertView, ViewGroup parent) {

        SocialListItem listItem = null;
        // Only a recycled SocialListItem is reused. Any other recycled view is replaced by a fresh
        // inflate.
        if(convertView != null) {

            if(convertView instanceof SocialListItem) {
                listItem = (SocialListItem)convertView;
            }
        }

        if(listItem == null) {
            listItem = (SocialListItem)LayoutInflater.from(mActivity).inflate(R.layout.frag_social_status_item, parent, false);
        }

        // Uses getItem so the same header offsets apply; position is the full list position, not
        // an index into mStatuses.
        Status aStatus = getItem(position);

        listItem.setStatus(aStatus);

        // The selected state is set both ways each time, because a recycled item may still carry
        // the selection from another row.
        if (mSelectedPosition == position) {
            listItem.setSelected(true);
        } else {
            listItem.setSelected(false);
        }

        listItem.updateUI();
        return listItem;
    }

    public void setContestant(final ContestantJson currentContestant) {
        mCurrentContestant = currentContestant;
    }

    public void setShouldShowLogin(final boolean shouldShowLogin) {
        Log.debug(StatusAdapter.class, (shouldShowLogin ? "Login visible" : "Login hidden"));
        mShouldShowLogin = shouldShowLogin;
    }

    public void setShouldShowAdvert(final boolean shouldShowAdvert) {
        mShouldShowAdvert = shouldShowAdvert;
        Log.debug(StatusAdapter.class, (shouldShowAdvert ? "Advert banner visible" : "Advert banner hidden"));
    }

    /**
     * Finds the stored tweet with the same id and puts the new one at the same index, so its place
     * in the list is kept.
     */
    public void replaceTweet(final Status newTweet) {
        for (Status tweet : mStatuses) {

            if(tweet.getId() == newTweet.getId()) {
                int i = mStatuses.indexOf(tweet);
                mStatuses.remove(i);
                mStatuses.add(i, newTweet);
                notifyDataSetChanged();
                // Stops right after changing the list, because carrying on the for-each loop after
                // a remove and add would make its iterator throw ConcurrentModificationException.
                break;
            }
        }
    }

    public void setLoginListener(SocialViewUtils.TwitterClickListener loginListener) {
        mLoginListener = loginListener;
    }

    public void setBannerAdRequestListener(final BannerAdRequestListener listener) {
        mBannerAdRequestListener = listener;
    }

    public void hideLoading(boolean hideLoading) {
        Log.debug(StatusAdapter.class, (hideLoading ? "Loading hidden" : "Loading visible"));
        // The flag is stored inverted: hideLoading(true) makes an empty list show the no-tweets
        // row instead of the spinner.
        mShowLoading = !hideLoading;
    }

    public void willBeDestroyed() {
        // Drops the cached advert view, so any later advert row inflates a new one.
        mBannerAdView = null;
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }


}
