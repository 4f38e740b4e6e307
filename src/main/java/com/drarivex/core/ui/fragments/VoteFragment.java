/*
 * Runs the voting tab. It builds a carousel of contestants and the vote controls, then shows
 * either the voting view or a message panel, depending on the TECController status. onCreateView
 * inflates one of two layouts, wires up the pager, the vote ticks and the buttons, and then calls
 * updateView. Other code can call updateView later to reload contestants and switch panels on the
 * UI thread. The contestant that is current in the carousel, or the override contestant when the
 * carousel is hidden, decides which name is shown and whether the vote button may be enabled.
 * Tapping vote dims the button and passes that contestant to TECController.
 */
package com.drarivex.core.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.ui.activities.VoteSupportActivity;
import com.drarivex.core.ui.adapters.ContestantPageTransformer;
import com.drarivex.core.ui.adapters.ContestantPagerAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.core.ui.utils.FixedSpeedScroller;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.tec.ContestantsController;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteFragment extends TabFragment {

    /**
     * Number of tick views inflated in onCreateView. If the maximum vote count is above this, only
     * these eight ticks are shown.
     */
    private static final int MAX_VOTE_TICKS = 8;
    /**
     * Used in onCreateView to size the negative page margin so that this many avatars fit across
     * the screen width.
     */
    public static final int NUMBER_OF_AVATARS = 4;

    /**
     * Chooses the layout in getLayoutId. Only the one-argument constructor sets it, so the
     * no-argument constructor gives the plain vote layout.
     */
    private boolean mIsContestantVoteView = false;
    private RelativeLayout mLayoutCarouselArea = null;
    private ViewPager mContestantCarousel = null;
    private ContestantPagerAdapter mPagerAdapter = null;
    private TextView mContestantName = null;
    private TextView mContestantTeam = null;
    /**
     * May be set before the view exists. onCreateView applies it through
     * setContestantCarouselVisible, and it chooses between the carousel and mOverrideContestant as
     * the vote target.
     */
    private boolean mCarouselVisible = true;
    private RelativeLayout mWinnerLayout = null;

    public enum VoteRefresh {
        RefreshContestants,
        DontRefreshContestants
    }

    private RelativeLayout mLayoutVoteView = null;
    private FrameLayout mLayoutNoVotes = null;
    private RelativeLayout mLayoutVotes = null;
    private final ArrayList<VoteTick> mVoteTicks = new ArrayList<>();
    private TextView mTextVoteForPrefix = null;
    private TextView mTextVoteForName = null;
    private RelativeLayout mButtonVote = null;
    private TextView mTextVotesLeft = null;
    private TextView mTextLoading = null;
    /**
     * Dim state last applied to the vote button, so setVoteButtonDimmed only runs a fade when the
     * state actually changes.
     */
    private boolean mVoteDimmed = false;
    private FrameLayout mLayoutMsgView = null;
    private TextView mTextMsgViewHeading = null;
    private TextView mTextMsgViewSubtitle1 = null;
    private TextView mTextMsgViewSubtitle2 = null;
    private TextView mTextMsgViewSubtitle3 = null;
    /**
     * Contestant used for display and voting when the carousel is hidden. setOverrideContestant
     * ignores null, so once it is set it is only ever replaced, never cleared.
     */
    private ContestantJson mOverrideContestant = null;

    /**
     * Set in updateContestantNameAndTeam from TECController.isContestantVotable. While it is
     * false, setVoteButtonDimmed forces the button dimmed, so the button starts disabled until a
     * votable contestant is shown.
     */
    private boolean mContestantVoteable = false;

    public VoteFragment() {
    }

    public VoteFragment(boolean is_contestant_vote_view) {
        mIsContestantVoteView = is_contestant_vote_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests options-menu callbacks before the superclass setup runs; the activity title is
        // then blanked for this tab.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the analytics vote-view span, which is paired with endVoteView in onPause.
        AppAnalytics.getInstance().startVoteView();
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public void onPause() {
        AppAnalytics.getInstance().endVoteView();
        super.onPause();
    }

    /**
     * Format strings loaded in onCreateView. updateContestantNameAndTeam only uses them after the
     * mContestantTeam null check, and that view is looked up after these strings are set.
     */
    String mTeamPrefix = null;
    String mTeamAndCatPrefix = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getLayoutId depends on mIsContestantVoteView, so the flag must be set before the view is
        // created.
        View view = inflater.inflate(getLayoutId(), container, false);

        // Tablets hide the next-show banner, phones refresh it
        if( Utils.isTablet() ) {
            AppUtils.hideNextShowBanner(view);
        }
        else {
            AppUtils.updateNextShowBanner(view);
        }

        mTeamPrefix = view.getResources().getString(R.string.contestant_team_prefix);
        mTeamAndCatPrefix = view.getResources().getString(R.string.contestant_team_and_cat_prefix);

        mLayoutCarouselArea = (RelativeLayout) view.findViewById(R.id.layout_carousel_area);
        // Setup the pager
        mPagerAdapter = new ContestantPagerAdapter(getActivity());
        mContestantCarousel = (ViewPager) view.findViewById(R.id.contestant_carousel);
        mContestantCarousel.setAdapter(mPagerAdapter);
        // Keeps five pages on each side of the current one created, so the neighbouring avatars
        // that share the screen stay laid out.
        mContestantCarousel.setOffscreenPageLimit(5);

        // Work out the page margin needed for four avatars on the screen
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screen_width = size.x;
        int avatar_size = getActivity().getResources().getDimensionPixelOffset(R.dimen.contestant_large_avatar_size);

        // Each page is screen-wide. Example: width 1080 and avatar 200 give 880 left over and
        // (1080-800)/4 = 70 of gap per avatar, so the margin is 810. The next page then starts
        // 1080-810 = 270 pixels along, which fits four 270-pixel slots across the screen.
        int total_space_left = screen_width - avatar_size;
        int white_space_per_avatar = (screen_width - avatar_size * NUMBER_OF_AVATARS) / NUMBER_OF_AVATARS;
        int margin = total_space_left - white_space_per_avatar;

        mContestantCarousel.setPageMargin(-margin);
        mContestantCarousel.setPageTransformer(true, new ContestantPageTransformer());

        mContestantCarousel
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {

                        // The button is dimmed only while the user drags. It comes back as soon as
                        // the pager settles or is idle, so no vote can land on a contestant that
                        // is still sliding past.
                        if (state == ViewPager.SCROLL_STATE_IDLE
                                || state == ViewPager.SCROLL_STATE_SETTLING) {
                            setVoteButtonDimmed(false);
                        } else {
                            setVoteButtonDimmed(true);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the name, team and "vote for" prefix in step with the page that is
                        // now selected. This also refreshes mContestantVoteable, which drives the
                        // button dimming.
                        ContestantJson selectedContestant = mPagerAdapter.getItem(position);
                        updateContestantNameAndTeam(selectedContestant);
                    }
                });

        // Replaces ViewPager's private scroller, through reflection, with a FixedSpeedScroller
        // that uses a linear interpolator. If the field lookup or the assignment throws, the
        // exception is swallowed and the pager keeps its default scroller.
        try {
            Interpolator sInterpolator = new LinearInterpolator();
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mContestantCarousel.getContext(), sInterpolator);
            mScroller.set(mContestantCarousel, scroller);
        } catch (NoSuchFieldException
                | IllegalArgumentException
                | IllegalAccessException e) {
            // Do nothing
        }

        mContestantName = (TextView) view.findViewById(R.id.text_contestant_name);
        mContestantTeam = (TextView) view.findViewById(R.id.text_contestant_team);

        RelativeLayout standardVoteLayout = (RelativeLayout) view.findViewById(R.id.layout_standard_vote_area);
        mWinnerLayout = (RelativeLayout) view.findViewById(R.id.layout_winner_vote_area);
        WebView winnerWebView = (WebView) view.findViewById(R.id.winner_web_view);
        // A non-empty winner text switches the tab from the standard vote area to the winner web
        // view. An empty string keeps the standard layout.
        String winnerText = SharedConfig.getInstance().getSharedConfigJson().inappVotingWinnerText;

        if (winnerText.length() > 0) {
            standardVoteLayout.setVisibility(View.GONE);
            mWinnerLayout.setVisibility(View.VISIBLE);

            WebSettings websettings = winnerWebView.getSettings();
            websettings.setJavaScriptEnabled(true);
            // Colour 0 is fully transparent, so the layout behind the web view shows through.
            winnerWebView.setBackgroundColor(0);

            // Text that starts with "http" is treated as a URL to load. Anything else is rendered
            // directly as inline HTML.
            if (winnerText.startsWith("http")) {
                winnerWebView.loadUrl(winnerText);
            } else {
                winnerWebView.loadData(winnerText, "text/html", "UTF-8");
            }

            winnerWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each link tapped in the winner content opens in an external ACTION_VIEW
                    // activity. Returning true stops the web view from navigating away itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            });
        } else {
            standardVoteLayout.setVisibility(View.VISIBLE);
            mWinnerLayout.setVisibility(View.GONE);
        }

        mLayoutVoteView = (RelativeLayout) view.findViewById(R.id.layout_vote_view);
        mLayoutNoVotes = (FrameLayout) view.findViewById(R.id.layout_no_votes);
        mLayoutVotes = (RelativeLayout) view.findViewById(R.id.layout_votes);

        LinearLayout layoutVotesContainer = (LinearLayout) view.findViewById(R.id.layout_votes_container);
        // Clearing the list keeps the tick count at MAX_VOTE_TICKS when the view is created again.
        // Ticks get ids 0 to 7 and are added to the container in that order, hidden until
        // updateVoteTicks sets them.
        mVoteTicks.clear();
        for (int i = 0; i < MAX_VOTE_TICKS; i++) {
            VoteTick new_tick = new VoteTick();
            new_tick.createTick(inflater, i);
            if (new_tick.getView() != null) {
                layoutVotesContainer.addView(new_tick.getView());
            }
            mVoteTicks.add(new_tick);
            new_tick.mView.setVisibility(View.GONE);
        }

        // Sort them
        Collections.sort(mVoteTicks, new Comparator<VoteTick>() {
            // Orders the ticks by ascending id, so list position matches container order.
            // updateVoteTicks relies on this because it walks the list from the end.
            @Override
            public int compare(final VoteTick obj1, final VoteTick obj2) {
                return obj1.Id() < obj2.Id() ? -1 : obj1.Id() > obj2.Id() ? 1 : 0;
            }
        });

        mTextVoteForPrefix = (TextView) view.findViewById(R.id.text_votefor_prefix);
        mTextVoteForName = (TextView) view.findViewById(R.id.text_votefor_name);

        mButtonVote = (RelativeLayout) view.findViewById(R.id.button_vote);
        mButtonVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vote target is read at tap time, from either the carousel or the override
                // contestant.
                tryVoteForCurrentContestant();
            }
        });
        mTextVotesLeft = (TextView) view.findViewById(R.id.text_votes_left);
        TextView textNoVotes = (TextView) view.findViewById(R.id.text_no_votes);
        // The no-votes text comes from shared config, not from string resources.
        textNoVotes.setText(SharedConfig.getInstance().getSharedConfigJson().votingNoVotes);

        mTextLoading = (TextView) view.findViewById(R.id.text_loading);
        mTextLoading.setText(view.getResources().getString(R.string.voting_loading_contestants));

        mLayoutMsgView = (FrameLayout) view.findViewById(R.id.layout_message_view);
        mTextMsgViewHeading = (TextView) view.findViewById(R.id.text_heading);
        mTextMsgViewSubtitle1 = (TextView) view.findViewById(R.id.text_subtitle_1);
        mTextMsgViewSubtitle2 = (TextView) view.findViewById(R.id.text_subtitle_2);
        mTextMsgViewSubtitle3 = (TextView) view.findViewById(R.id.text_subtitle_3);

        RelativeLayout buttonHelpSupport = (RelativeLayout) view.findViewById(R.id.button_help);
        buttonHelpSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the support screen and logs the tap as a voting-history view.
                Intent settingsIntent = new Intent(getActivity(), VoteSupportActivity.class);
                startActivity(settingsIntent);
                AppAnalytics.getInstance().socialViewTappedVotingHistory();
            }
        });

        // Applies a visibility that may have been set before the view existed. This must run after
        // mContestantCarousel and mLayoutCarouselArea are assigned.
        setContestantCarouselVisible(mCarouselVisible);

        // Loads the contestant list and picks the panel for the current TEC status straight away,
        // so the tab isn't left blank.
        updateView(VoteRefresh.RefreshContestants);

        return view;
    }

    private void tryVoteForCurrentContestant() {
        // With no votes left nothing happens. Otherwise the target is the carousel's current page,
        // or the override contestant when the carousel is hidden; if neither exists, nothing is
        // sent.
        if (TECController.getInstance().getVotesLeft() != 0) {
            ContestantJson con = null;
            if (mCarouselVisible) {
                con = mPagerAdapter.getItem(mContestantCarousel.getCurrentItem());
            } else if (mOverrideContestant != null) {
                con = mOverrideContestant;
            }
            if (con != null) {
                // Stop the button from being pressed again
                setVoteButtonDimmed(true);

                TECController.getInstance().voteForContestant(Integer.valueOf(con.data.tectonics_id),
                        con.name);

            }
        }
    }

    private void updateContestantNameAndTeam(ContestantJson contestant) {
        // A null contestant leaves every label as it was. Each view is null-checked because this
        // can run from setOverrideContestant before onCreateView.
        if (contestant != null) {
            if (mContestantName != null) {
                mContestantName.setText(contestant.name);
            }
            if (mTextVoteForName != null) {
                mTextVoteForName.setText(contestant.name);
            }
            if (mTextVoteForPrefix != null) {
                // Sets both the prefix text and mContestantVoteable. If mTextVoteForPrefix is
                // null, the votable flag keeps its previous value.
                if (TECController.getInstance().isContestantVotable(contestant)) {
                    mTextVoteForPrefix.setText(SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteFor);
                    mContestantVoteable = true;
                } else {
                    mTextVoteForPrefix.setText(SharedConfig.getInstance().getSharedConfigJson().inappVotingGoneOut);
                    mContestantVoteable = false;
                }
            }


            if (mContestantTeam != null) {
                if (contestant.team != null) {
                    // With a category the team-and-category format takes two arguments, judge then
                    // category. Otherwise the team format takes only the judge. No team clears the
                    // label.
                    if (contestant.team.category.length() > 0) {
                        mContestantTeam.setText(String.format(mTeamAndCatPrefix, contestant.team.judge, contestant.team.category));
                    } else {
                        mContestantTeam.setText(String.format(mTeamPrefix, contestant.team.judge));
                    }
                } else {
                    mContestantTeam.setText("");
                }
            }
        }
    }

    /**
     * The requested state is overridden to dimmed while a vote is being sent or when the shown
     * contestant isn't votable. The fade and enabled toggle run only on a real change and only
     * while votes remain. With zero votes mVoteDimmed stays as it was, and updateVoteTicks hides
     * the button instead.
     */
    public void setVoteButtonDimmed(boolean is_dimmed) {
        if (mButtonVote != null) {
            if (TECController.getInstance().getTECStatus() == TECController.TECStatus.StatusSendingVote) {
                is_dimmed = true;
            }

            if (!mContestantVoteable) {
                is_dimmed = true;
            }

            if (is_dimmed != mVoteDimmed) {
                if (TECController.getInstance().getVotesLeft() != 0) {

                    mVoteDimmed = is_dimmed;
                    if (mVoteDimmed) {
                        // Fades alpha between 1.0 and 0.2 over 250 ms and toggles the enabled
                        // state to match, so a dimmed button also ignores taps.
                        GameUtils.fadeViewFromTo(mButtonVote, 250, 1.0f, 0.2f);
                        mButtonVote.setEnabled(false);
                    } else {
                        GameUtils.fadeViewFromTo(mButtonVote, 250, 0.2f, 1.0f);
                        mButtonVote.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until onCreateView has set mLayoutCarouselArea and the fragment is attached to
     * an activity. The work is posted to the UI thread, so callers on other threads may use it.
     */
    public void updateView(final VoteRefresh refresh_contestants) {

        // check we are on screen, otherwise we might not be initialized.
        if (mLayoutCarouselArea != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (refresh_contestants == VoteRefresh.RefreshContestants) {
                        generateVotableContestantList();
                    }

                    // Statuses up to and including registration show the loading message. The two
                    // not-registered statuses get their own messages. Ready, sending-vote and
                    // sending-report show the vote view only when voting is both open and visible;
                    // otherwise they show the closed message.
                    switch (TECController.getInstance().getTECStatus()) {
                        case StatusNotInitialized:
                        case StatusInitializing:
                        case StatusInitialized:
                        case StatusRegistering:
                            showLoadingMsg();
                            break;

                        case StatusNotRegistered:
                            showNotRegisteredMsg();
                            break;

                        case StatusNotRegisteredLimitReached:
                            showNotRegisteredLimitReachedMsg();
                            break;

                        case StatusReady:
                        case StatusSendingVote:
                        case StatusSendingReport:

                            if (TECController.getInstance().isVoteOpen() &&
                                    TECController.getInstance().isVoteVisible()) {
                                showVoteOpenView();
                                // Passing false still leaves the button dimmed when a send is in
                                // progress or the current contestant isn't votable, because
                                // setVoteButtonDimmed applies those overrides.
                                setVoteButtonDimmed(false);
                            } else {
                                showVoteClosedMsg();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Zero votes left shows the no-votes panel and hides both the ticks and the button. Otherwise
     * the ticks and button appear only if there is a contestant to vote for.
     */
    private void updateVoteTicks(int votes_left, int max_votes) {

        if (votes_left == 0) {
            mLayoutNoVotes.setVisibility(View.VISIBLE);
            mLayoutVotes.setVisibility(View.GONE);
            mButtonVote.setVisibility(View.GONE);
        } else {
            mLayoutNoVotes.setVisibility(View.GONE);

            // Are there any contestants which can be voted for?
            if (mPagerAdapter.getCount() > 0 || mOverrideContestant != null) {
                mLayoutVotes.setVisibility(View.VISIBLE);
                mButtonVote.setVisibility(View.VISIBLE);
            } else {
                mLayoutVotes.setVisibility(View.GONE);
                mButtonVote.setVisibility(View.GONE);
            }

            int index = 0;
            // Walks the ticks from the end of the list, so the last max_votes ticks are shown and
            // the first votes_left of those are active. Example with max 5 and 3 left: positions
            // 7, 6 and 5 are active, 4 and 3 are shown inactive, and 2 to 0 are hidden.
            for (int i = mVoteTicks.size() - 1; i >= 0; i--) {
                VoteTick tick = mVoteTicks.get(i);
                if (index < max_votes) {
                    tick.mView.setVisibility(View.VISIBLE);

                    if (index < votes_left) {
                        tick.setActive(true);
                    } else {
                        tick.setActive(false);
                    }
                } else {
                    tick.mView.setVisibility(View.GONE);
                }
                index++;
            }
        }

        // Asks for a new layout pass, since tick and panel visibility may have changed sizes.
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    /**
     * A Fragment subclass used here only to hold one inflated tick view, its "on" icon and its id.
     * getView is overridden to return that tick view.
     */
    public class VoteTick extends Fragment {

        private View mView;
        private FrameLayout mVoteActive = null;
        private int mId = -1;

        public VoteTick() {
        }

        @Override
        public View getView() {
            return mView;
        }

        public int Id() {
            return mId;
        }

        public void createTick(LayoutInflater layoutInflater, int pid) {
            // The tick is inflated without a parent; onCreateView adds it to the votes container
            // afterwards.
            mView = layoutInflater.inflate(R.layout.cv_votetick, null);
            mVoteActive = (FrameLayout) mView.findViewById(R.id.voting_vote_icon_on);
            // The id is the creation index, which the sort in onCreateView uses to order ticks.
            mId = pid;
        }

        public void setActive(boolean active) {
            if (active) {
                mVoteActive.setVisibility(View.VISIBLE);
            } else {
                mVoteActive.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        if (mIsContestantVoteView) {
            return R.layout.tab_contestant_vote;
        }
        return R.layout.tab_vote;
    }

    /**
     * Each message method hides the vote view, shows the message panel and fills its heading and
     * subtitles from shared config.
     */
    private void showNotRegisteredMsg() {
        mLayoutVoteView.setVisibility(View.GONE);
        mLayoutMsgView.setVisibility(View.VISIBLE);

        mTextMsgViewHeading.setText(SharedConfig.getInstance().getSharedConfigJson().votingNotRegisteredHeader);
        mTextMsgViewSubtitle1.setText(SharedConfig.getInstance().getSharedConfigJson().votingNotRegisteredText1);
        mTextMsgViewSubtitle2.setText(SharedConfig.getInstance().getSharedConfigJson().votingNotRegisteredText2);
        mTextMsgViewSubtitle3.setText(SharedConfig.getInstance().getSharedConfigJson().votingNotRegisteredText3);
    }

    private void showNotRegisteredLimitReachedMsg() {
        mLayoutVoteView.setVisibility(View.GONE);
        mLayoutMsgView.setVisibility(View.VISIBLE);

        // The per-id device limit is formatted into the second subtitle, and the third subtitle is
        // blanked.
        int limit = TECController.getInstance().getDevicesPerId();

        mTextMsgViewHeading.setText(SharedConfig.getInstance().getSharedConfigJson().votingLimitReachedHeader);
        mTextMsgViewSubtitle1.setText(SharedConfig.getInstance().getSharedConfigJson().votingLimitReachedText1);
        mTextMsgViewSubtitle2.setText(String.format(SharedConfig.getInstance().getSharedConfigJson().votingLimitReachedText2, limit));
        mTextMsgViewSubtitle3.setText("");
    }

    private void showLoadingMsg() {
        mLayoutVoteView.setVisibility(View.GONE);
        mLayoutMsgView.setVisibility(View.VISIBLE);

        mTextMsgViewHeading.setText(SharedConfig.getInstance().getSharedConfigJson().votingLoadingHeader);
        mTextMsgViewSubtitle1.setText(SharedConfig.getInstance().getSharedConfigJson().votingLoadingText);
        mTextMsgViewSubtitle2.setText("");
        mTextMsgViewSubtitle3.setText("");
    }

    private void showVoteClosedMsg() {
        // No closed message while the winner layout is shown
        if (mWinnerLayout.getVisibility() != View.VISIBLE) {
            mLayoutVoteView.setVisibility(View.GONE);
            mLayoutMsgView.setVisibility(View.VISIBLE);

            int votelimit = TECController.getInstance().getMaxVotes();
            int devicelimit = TECController.getInstance().getDevicesPerId();

            mTextMsgViewHeading.setText(SharedConfig.getInstance().getSharedConfigJson().votingClosedHeader);
            // The maximum vote count and the per-id device limit are formatted into the first and
            // second subtitles.
            mTextMsgViewSubtitle1.setText(String.format(SharedConfig.getInstance().getSharedConfigJson().votingClosedText1, votelimit));
            mTextMsgViewSubtitle2.setText(String.format(SharedConfig.getInstance().getSharedConfigJson().votingClosedText2, devicelimit));
        }
    }

    private void showVoteOpenView() {
        // Shows the vote view, updates the ticks, then picks a singular or plural format. For
        // example, 1 uses votingOneVote, while 3 uses votingVotesLeft with 3 filled in.
        int votes_left = TECController.getInstance().getVotesLeft();
        mLayoutVoteView.setVisibility(View.VISIBLE);
        mLayoutMsgView.setVisibility(View.GONE);
        updateVoteTicks(votes_left, TECController.getInstance().getMaxVotes());

        String formatter;
        if (votes_left == 1) {
            formatter = SharedConfig.getInstance().getSharedConfigJson().votingOneVote;
        } else {
            formatter = SharedConfig.getInstance().getSharedConfigJson().votingVotesLeft;
        }
        mTextVotesLeft.setText(String.format(formatter, votes_left));
    }

    /**
     * Always stores the flag. The layout change only happens once the carousel exists; before
     * that, onCreateView applies the stored value.
     */
    public void setContestantCarouselVisible(boolean visible) {
        mCarouselVisible = visible;
        if (mContestantCarousel != null) {
            if (mCarouselVisible) {
                mLayoutCarouselArea.setVisibility(View.VISIBLE);
            } else {
                mLayoutCarouselArea.setVisibility(View.GONE);
            }
        }
    }

    private void generateVotableContestantList() {

        // Merges the contestants from ContestantsController into one list through TECController,
        // then keeps only the votable ones. A null or empty list leaves the adapter and loading
        // text unchanged.
        List<ContestantJson> fullList = TECController.getInstance().generateCompleteContestantList(ContestantsController.getInstance().getContestants());

        List<ContestantJson> newList = new ArrayList<>();

        if (fullList != null && fullList.size() != 0) {
            // Filter out the contestants that aren't votable for
            for (ContestantJson aFullList : fullList) {
                if (TECController.getInstance().isContestantVotable(aFullList)) {
                    newList.add(aFullList);
                }
            }

            if (mCarouselVisible) {
                if (newList.size() > 0) {
                    mTextLoading.setVisibility(View.GONE);
                    // Replaces the adapter contents and then re-reads the current page.
                    // onPageSelected does not fire here, so the name, team and votable flag would
                    // otherwise stay on the previous contestant.
                    mPagerAdapter.updateContestants(newList.toArray(new ContestantJson[newList.size()]));
                    mContestantCarousel.requestLayout();
                    updateContestantNameAndTeam(mPagerAdapter.getItem(mContestantCarousel.getCurrentItem()));
                } else {
                    mTextLoading.setVisibility(View.VISIBLE);
                    // With the carousel visible but nobody votable, the loading label is reused to
                    // show the no-contestants text.
                    mTextLoading.setText(getActivity().getResources().getString(R.string.voting_no_contestants));
                }
            } else if (mOverrideContestant != null) {
                // With the carousel hidden, only the override contestant's labels are refreshed.
                // The adapter isn't touched.
                updateContestantNameAndTeam(mOverrideContestant);
            }
        }
    }

    /**
     * Null is ignored. A non-null contestant is stored and its labels are updated right away if
     * the views exist; otherwise they are filled when the list is generated.
     */
    public void setOverrideContestant(ContestantJson contestant) {
        if (contestant != null) {
            mOverrideContestant = contestant;
            updateContestantNameAndTeam(contestant);
        }
    }
}
