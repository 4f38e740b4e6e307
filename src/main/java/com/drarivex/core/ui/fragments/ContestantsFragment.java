/*
 * Shows a swipeable carousel of contestant avatars and, below it, one content pane (videos,
 * Twitter, Instagram or voting) for the selected contestant. Contestant data comes from the
 * ContestantsController and TECController singletons, which this fragment listens to from
 * onViewCreated until onDestroyView; each update rebuilds mContestants, feeds the pager adapter
 * and reapplies the current selection. Page changes flow through updateContestant, which fills the
 * name, team and tablet avatar, and setContestantView, which commits the selection, tab states and
 * the contestant shown by the active pane. Analytics view timers are started and ended in step
 * with resume, pause, page changes and tab switches.
 */
package com.drarivex.core.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.ui.adapters.ContestantPageTransformer;
import com.drarivex.core.ui.adapters.ContestantPagerAdapter;
import com.drarivex.core.ui.fragments.VoteFragment.VoteRefresh;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.core.ui.utils.FixedSpeedScroller;
import com.drarivex.core.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.tec.ContestantsController;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to both controllers: contestant list updates drive the carousel, and TEC voting
 * callbacks are forwarded to the vote pane when one exists.
 */
public class ContestantsFragment extends TabFragment implements ContestantsController.ContestantsListener, TECController.TECListener {

    /**
     * Tabs of the navbar under the carousel; mCurrentTab holds one of them, and readableTabName
     * maps each to the name sent to analytics.
     */
    public enum ContestantNavbarButton {
        VOTE,
        VIDEOS,
        INSTAGRAM,
        TWITTER
    };

    /**
     * Number of avatars meant to fit across the screen at once; it is read only by the page margin
     * computation in onViewCreated.
     */
    public static final int NUMBER_OF_AVATARS = 4;
    
    /**
     * Starts at VIDEOS and is set by selectNavItem before its transaction commits, so onResume
     * reports the tab chosen last.
     */
    ContestantNavbarButton mCurrentTab = ContestantNavbarButton.VIDEOS;
    View mView = null;
    ViewPager mContestantCarousel = null;
    ContestantPagerAdapter mPagerAdapter = null;
    ContestantJson mSelectedContestant = null;
    /**
     * Position of mSelectedContestant in mContestants, or -1 before any choice.
     * setContestantByIndex ignores a position equal to this, which also stops its mutual calls
     * with setContestantView from looping.
     */
    int mSelectedContestantIndex = -1;
    TextView mContestantName = null;
    TextView mTeamName = null;
    /**
     * Format string with one placeholder, read once in onCreateView and filled with the
     * contestant's team judge in updateContestant.
     */
    String mTeamPrefix = null;

    ImageView mVideosTabButton = null;
    ImageView mTwitterTabButton = null;
    ImageView mInstagramTabButton = null;
    ImageView mVoteTabButton = null;

    /**
     * Replaced by a new list on each doUpdateContestants; pager positions index straight into it.
     */
    List<ContestantJson> mContestants = new ArrayList<>();

    /**
     * At most one of these four fields is non-null at a time: selectNavItem calls
     * destroyAllFragments before creating the pane for a new tab, so a non-null field identifies
     * the pane now in the content frame.
     */
    SocialFragment mSocialFragment;
    LatestFragment mLatestFragment;
    InstagramFragment mInstagramFragment;
    VoteFragment mVoteFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables options menu callbacks for this fragment; the activity title is then cleared so
        // this screen shows none.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the view that onPause ended, choosing the tablet detail view or the phone
        // contestants view to match onPause; nothing is started before a contestant is chosen.
        if (mSelectedContestant != null) {
            if (Utils.isTablet()) {
                AppAnalytics.getInstance().startContestantDetailView(mSelectedContestant.id, mSelectedContestant.name);
            }
            else {
                AppAnalytics.getInstance().startContestantsView(mSelectedContestant.id, mSelectedContestant.name);
            }
        }

        String tab_name = readableTabName(mCurrentTab);
        // The tab view is ended before it is started, so a tab view still open is closed rather
        // than left running.
        if (!tab_name.isEmpty() && mSelectedContestant != null) {
            AppAnalytics.getInstance().endContestantsTabView();
            AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id, mSelectedContestant.name, tab_name);
        }

        // The sponsor logo event is sent on phones only, here and on each contestant change in
        // setContestantByIndex.
        if (Utils.isTablet() == false) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
    }

    @Override
    public void onPause() {
        // Ends every view onResume may have started, even when no contestant was selected and
        // nothing was started.
        AppAnalytics.getInstance().endContestantsTabView();

        if (Utils.isTablet()) {
            AppAnalytics.getInstance().endContestantDetailView();
        }
        else {
            AppAnalytics.getInstance().endContestantsView();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_contestants, container, false);

        // Tablets hide the next-show banner in this layout; phones refresh its contents.
        if (Utils.isTablet()) {
            AppUtils.hideNextShowBanner(view);
        }
        else {
            AppUtils.updateNextShowBanner(view);
        }

        mContestantName = (TextView) view.findViewById(R.id.contestant_name);
        mTeamName = (TextView) view.findViewById(R.id.team_name);
        mTeamPrefix = view.getResources().getString(R.string.contestant_team_prefix);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept so addTabs, selectNavItem and updateContestant can look up views later; each of
        // them checks it for null.
        mView = view;


        mContestantCarousel = (ViewPager) mView.findViewById(R.id.contestant_carousel);
        // The carousel is looked up rather than assumed; without it no adapter is created and
        // doUpdateContestants skips the adapter update.
        if (mContestantCarousel != null) {
            mPagerAdapter = new ContestantPagerAdapter(getActivity());
            mContestantCarousel.setAdapter(mPagerAdapter);
            // Keeps five pages on each side of the current one attached, so the overlapped
            // neighbouring avatars stay drawn instead of being released.
            mContestantCarousel.setOffscreenPageLimit(5);


            // Negative page margin so several avatars are visible side by side
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int avatarSize = getActivity().getResources().getDimensionPixelOffset(R.dimen.contestant_large_avatar_size);

            // Worked example: screenWidth 1080 and avatarSize 200 give a gap of (1080 - 800) / 4 =
            // 70 and a margin of 1080 - 200 - 70 = 810. With a page margin of -810, each
            // full-width page starts 270 px after the previous one, one avatar plus one gap, so
            // 1080 / 270 = 4 avatars fit across. Integer division rounds the gap down.
            int margin = screenWidth - avatarSize - (screenWidth - (avatarSize * NUMBER_OF_AVATARS)) / NUMBER_OF_AVATARS;
            mContestantCarousel.setPageMargin(-margin);

            ContestantPageTransformer transformer = new ContestantPageTransformer();
            // The true flag reverses drawing order, so pages are drawn from last to first while
            // they overlap.
            mContestantCarousel.setPageTransformer(true, transformer);

            mContestantCarousel.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Fires on every scroll frame, so the name and team labels follow the page
                    // under the swipe before the selection settles; position is the page on the
                    // left of the current offset.
                    updateContestant(position);
                }

                @Override
                public void onPageSelected(int position) {
                    // Only a settled page commits the selection, analytics, tab states and pane
                    // contents through setContestantView.
                    updateContestant(position);
                    setContestantView(position);
                }
            });

            // Replace the pager's scroller with a fixed-speed one via reflection
            try {
                Interpolator sInterpolator = new LinearInterpolator();
                // "mScroller" is the private field of ViewPager that is swapped here. If the field
                // is missing or not writable, the exception is swallowed and the pager keeps its
                // default scroller.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedSpeedScroller scroller = new FixedSpeedScroller(mContestantCarousel.getContext(), sInterpolator);
                mScroller.set(mContestantCarousel, scroller);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        // Registered here and removed in onDestroyView, so callbacks arrive only while the views
        // exist. addTabs runs before doUpdateContestants so the buttons are wired and styled
        // before the first selection reaches selectNavItem.
        ContestantsController.getInstance().addListener(this);
        TECController.getInstance().addTECListener(this);
        addTabs();

        doUpdateContestants();
    }

    /**
     * Commits the contestant at position as the selection; positions outside mContestants are
     * ignored. For example, with the selection at 0, choosing page 2 restarts the analytics view,
     * and setContestantByIndex(2) stores index 2 and calls back into this method, whose own
     * setContestantByIndex(2) returns at once because the index already matches.
     */
    private void setContestantView(int position) {

        if (position < mContestants.size() && position >= 0) {
            ContestantJson contestant = mContestants.get(position);
            if (contestant != null) {

                if (Utils.isTablet()) {
                    AppAnalytics.getInstance().endContestantDetailView();
                    AppAnalytics.getInstance().startContestantDetailView(contestant.id, contestant.name);
                }
                else {
                    AppAnalytics.getInstance().endContestantsView();
                    AppAnalytics.getInstance().startContestantsView(contestant.id, contestant.name);
                }
            }

            setContestantByIndex(position);
            // Falls back to the default tab when the tab on show is Twitter or Instagram and the
            // new contestant has that feature turned off.
            if (updateTabs()) {
                selectDefaultTab();
            }

            // Because only one pane field is non-null, this chain sends the new contestant to
            // whichever pane is showing; the vote pane takes it as an override and reloads its
            // list.
            if (mSocialFragment != null) {
                mSocialFragment.updateContestantView(mSelectedContestant);
            }
            else if (mLatestFragment != null) {
                mLatestFragment.updateContestantView(mSelectedContestant);
            }
            else if (mInstagramFragment != null) {
                mInstagramFragment.updateContestantView(mSelectedContestant);
            }
            else if (mVoteFragment != null) {
                mVoteFragment.setOverrideContestant(mContestants.get(position));
                mVoteFragment.updateView(VoteRefresh.RefreshContestants);
            }
        }
    }

    /**
     * Enables or disables the Twitter and Instagram buttons from the selected contestant's flags.
     * Disabled buttons are faded to half opacity on black, and enabled ones get the active or
     * inactive background by their selected state. Returns true only when the current tab is one
     * of those two and its flag is now off; without contestant data nothing changes and it returns
     * false.
     */
    private boolean updateTabs() {
        boolean resetToDefaultTab = false;

        if (mSelectedContestant != null && mSelectedContestant.data != null) {
            // Update custom tab button states
            if (mTwitterTabButton != null) {
                boolean enabled = mSelectedContestant.data.twitter_enabled;
                mTwitterTabButton.setEnabled(enabled);

                if (enabled) {
                    mTwitterTabButton.setAlpha(1.0f);
                    mTwitterTabButton.setBackgroundResource(mTwitterTabButton.isSelected() ? R.drawable.contestant_tab_item_active : R.drawable.contestant_tab_item_inactive);
                }
                else {
                    // Fade out and apply black background
                    mTwitterTabButton.setAlpha(0.5f);
                    mTwitterTabButton.setBackgroundColor(Color.BLACK);
                }
            }

            if (mInstagramTabButton != null) {
                boolean enabled = mSelectedContestant.data.instagram_enabled;
                mInstagramTabButton.setEnabled(enabled);

                if (enabled) {
                    // Clear fade and restore tab background
                    mInstagramTabButton.setAlpha(1.0f);
                    mInstagramTabButton.setBackgroundResource(mInstagramTabButton.isSelected() ? R.drawable.contestant_tab_item_active : R.drawable.contestant_tab_item_inactive);
                }
                else {
                    // Fade out and apply black background
                    mInstagramTabButton.setAlpha(0.5f);
                    mInstagramTabButton.setBackgroundColor(Color.BLACK);
                }
            }

            resetToDefaultTab = (mCurrentTab == ContestantNavbarButton.TWITTER && !mSelectedContestant.data.twitter_enabled) || (mCurrentTab == ContestantNavbarButton.INSTAGRAM && !mSelectedContestant.data.instagram_enabled);
        }

        return resetToDefaultTab;
    }

    /**
     * Fills the labels, and on tablets the avatar, for position without changing the selection.
     * Only the upper bound is checked, so callers pass non-negative positions. The avatar image
     * and dim state are set only for a non-empty image URL, and the winner flag only when data is
     * present.
     */
    private void updateContestant(int position) {
        if (position < mContestants.size()) {
            ContestantJson contestant = mContestants.get(position);
            if (mContestantName != null) {
                mContestantName.setText(contestant.name);
            }

            if (mTeamName != null) {
                mTeamName.setText(String.format(mTeamPrefix, contestant.team.judge));
            }

            if (Utils.isTablet()) {
                ContestantAvatar avatar = (ContestantAvatar) mView.findViewById(R.id.avatar_container);
                if (avatar != null) {
                    if (contestant.image != null && !contestant.image.isEmpty()) {
                        avatar.setImageUrl(contestant.image, true);
                        if (contestant.data != null) {
                            avatar.setWinner(contestant.data.winner);
                        }
                        avatar.setDimmed(contestant.shouldDim());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Remove contestant listener
        ContestantsController.getInstance().removeListener(this);
        TECController.getInstance().removeTECListener(this);
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        // Names the same layout that onCreateView inflates.
        return R.layout.tab_contestants;
    }

    /**
     * Looks up the four tab buttons, wires each one to selectNavItem and leaves all of them
     * unselected. The vote button is forced visible only on tablets; on phones it keeps the
     * visibility set in the layout, which selectDefaultTab checks against GONE.
     */
    private void addTabs() {
        if (mView != null) {
            mInstagramTabButton = (ImageView) mView.findViewById(R.id.ic_tab_instagram);
            mTwitterTabButton = (ImageView) mView.findViewById(R.id.ic_tab_twitter);
            mVideosTabButton = (ImageView) mView.findViewById(R.id.ic_tab_videos);
            mVoteTabButton = (ImageView) mView.findViewById(R.id.ic_tab_vote);

            if (mVideosTabButton != null) {
                mVideosTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectNavItem(ContestantNavbarButton.VIDEOS);
                    }
                });
            }

            if (mInstagramTabButton != null) {
                mInstagramTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectNavItem(ContestantNavbarButton.INSTAGRAM);
                    }
                });
            }

            if (mTwitterTabButton != null) {
                mTwitterTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectNavItem(ContestantNavbarButton.TWITTER);
                    }
                });
            }

            if (mVoteTabButton != null) {
                if (Utils.isTablet()) {
                    mVoteTabButton.setVisibility(View.VISIBLE);
                }

                mVoteTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectNavItem(ContestantNavbarButton.VOTE);
                    }
                });
            }

            deselectTabs();
        }
    }

    /**
     * Picks Vote when the vote button is not GONE, voting is both open and visible, and the
     * contestant is votable; otherwise it picks Videos. With no selected contestant, votable stays
     * true, so the choice rests on the voting state and the button alone.
     */
    private void selectDefaultTab() {
        boolean voteOpen = TECController.getInstance().isVoteOpen() && TECController.getInstance().isVoteVisible();
        boolean votable = true;
        if (mSelectedContestant != null) {
            votable = TECController.getInstance().isContestantVotable(mSelectedContestant);
        }

        if (mVoteTabButton != null && mVoteTabButton.getVisibility() != View.GONE && voteOpen && votable) {
            selectNavItem(ContestantNavbarButton.VOTE);
        }
        else {
            selectNavItem(ContestantNavbarButton.VIDEOS);
        }
    }

    /**
     * Clears the selected state of all four buttons. Twitter and Instagram get the inactive
     * background only when the selected contestant has that feature on; otherwise they get black,
     * the same look updateTabs gives disabled buttons.
     */
    private void deselectTabs() {
        if (mVoteTabButton != null) {
            mVoteTabButton.setSelected(false);
            mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
        }

        if (mVideosTabButton != null) {
            mVideosTabButton.setSelected(false);
            mVideosTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
        }

        if (mTwitterTabButton != null) {
            mTwitterTabButton.setSelected(false);
            if (mSelectedContestant != null && mSelectedContestant.data != null && mSelectedContestant.data.twitter_enabled){
                mTwitterTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
            }
            else {
                mTwitterTabButton.setBackgroundColor(Color.BLACK);
            }
        }

        if (mInstagramTabButton != null) {
            mInstagramTabButton.setSelected(false);
            if (mSelectedContestant != null && mSelectedContestant.data != null && mSelectedContestant.data.instagram_enabled){
                mInstagramTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
            }
            else {
                mInstagramTabButton.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Each of the four constants has a case, so a non-null button always yields a non-empty name;
     * the empty default is what callers test before logging.
     */
    private String readableTabName(ContestantNavbarButton button) {
        String tab_name = "";

        switch (button) {
            case VIDEOS:
                tab_name = "videos";
                break;

            case INSTAGRAM:
                tab_name = "instagram";
                break;

            case TWITTER:
                tab_name = "twitter";
                break;

            case VOTE:
                tab_name = "vote";
                break;
        }

        return tab_name;
    }

    /**
     * Shows the pane for button and marks its button active. A pane is created only when its field
     * is null: destroyAllFragments clears the other fields, and replace swaps the new pane into
     * contestant_content_frame. Choosing the tab already shown keeps its pane and commits an empty
     * transaction, but still restyles the buttons and restarts the tab analytics. Nothing happens
     * if the view or the content frame is missing.
     */
    private void selectNavItem(ContestantNavbarButton button) {
        if (mView != null && mView.findViewById(R.id.contestant_content_frame) != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            mCurrentTab = button;
            switch (button) {
                case VIDEOS:
                    if (mLatestFragment == null) {
                        destroyAllFragments();

                        mLatestFragment = new LatestFragment();

                        Bundle bundle = new Bundle();
                        // The argument bundle is attached before the transaction commits, so the
                        // pane has it when it is created.
                        bundle.putBoolean("EXTRA_CONTESTANT_MODE", true);
                        mLatestFragment.setArguments(bundle);

                        // The contestant is handed over before the pane is attached; later changes
                        // reach it through updateContestantView in setContestantView.
                        mLatestFragment.setContestant(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mLatestFragment);
                    }

                    // All buttons are reset first, so only the chosen one ends up styled active.
                    deselectTabs();
                    if (mVideosTabButton != null) {
                        mVideosTabButton.setSelected(true);
                        mVideosTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }

                    break;

                case TWITTER:
                    if (mSocialFragment == null) {
                        destroyAllFragments();
                        mSocialFragment = new SocialFragment(true);

                        mSocialFragment.setContestant(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mSocialFragment);
                    }

                    deselectTabs();
                    if (mTwitterTabButton != null) {
                        mTwitterTabButton.setSelected(true);
                        mTwitterTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }

                    break;


                case INSTAGRAM:
                    if (mInstagramFragment == null) {
                        destroyAllFragments();
                        mInstagramFragment = new InstagramFragment();
                        mInstagramFragment.updateContestantView(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mInstagramFragment);
                    }

                    deselectTabs();
                    if (mInstagramTabButton != null) {
                        mInstagramTabButton.setSelected(true);
                        mInstagramTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }

                    break;

                case VOTE:
                    if (mVoteFragment == null) {
                        destroyAllFragments();
                        mVoteFragment = new VoteFragment(true);
                        ft.replace(R.id.contestant_content_frame, mVoteFragment);
                    }

                    deselectTabs();
                    if (mVoteTabButton != null) {
                        mVoteTabButton.setSelected(true);
                        mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }

                    // Runs for a new or an existing vote pane: it passes the current contestant
                    // when the index is valid, reloads the contestant list and turns off the
                    // pane's own carousel.
                    if (mVoteFragment != null && mContestants != null) {
                        if (mSelectedContestantIndex > -1 && mSelectedContestantIndex < mContestants.size()) {
                            mVoteFragment.setOverrideContestant(mContestants.get(mSelectedContestantIndex));
                        }
                        mVoteFragment.updateView(VoteRefresh.RefreshContestants);
                        mVoteFragment.setContestantCarouselVisible(false);
                    }

                    break;

                default:
                    break;
            }

            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state; in that case the change may be missing when that state is restored.
            ft.commitAllowingStateLoss();

            String tab_name = readableTabName(button);
            // Tab analytics are recorded only when a contestant is selected, ending the previous
            // tab view before starting the new one.
            if (!tab_name.isEmpty() && mSelectedContestant != null) {
                AppAnalytics.getInstance().endContestantsTabView();
                AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id, mSelectedContestant.name, tab_name);
            }
        }
    }

    /**
     * Only drops the references; the old pane leaves the content frame through the replace that
     * each caller adds to its transaction.
     */
    private void destroyAllFragments() {
        mSocialFragment = null;
        mLatestFragment = null;
        mInstagramFragment = null;
        mVoteFragment = null;
    }

    /**
     * Forwards the sign-out only when the Twitter pane is the one showing.
     */
    public void onTwitterSignOut() {
        if (mSocialFragment != null) {
            mSocialFragment.onSignOut();
        }
    }

    /**
     * Selects a contestant by position. A position equal to the current index, or at or past the
     * end of the list, is ignored. On the first selection, when no contestant was set before, the
     * default tab is also chosen; later selections keep the current tab unless setContestantView's
     * updateTabs call resets it.
     */
    public void setContestantByIndex(int contestantIndex) {
        if (contestantIndex != mSelectedContestantIndex && mContestants != null && contestantIndex < mContestants.size()) {
            if (Utils.isTablet() == false) {
                SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
            }

            mSelectedContestantIndex = contestantIndex;
            if (mContestants != null && !mContestants.isEmpty()) {
                boolean hadSelectedContestant = mSelectedContestant != null;
                mSelectedContestant = mContestants.get(mSelectedContestantIndex);
                setContestantView(mSelectedContestantIndex);
                updateContestant(mSelectedContestantIndex);
                if (!hadSelectedContestant) {
                    selectDefaultTab();
                }
            }
        }
    }

    @Override
    public void handleContestantsUpdated(ContestantJson[] contestants) {
        // Post the update to the UI thread
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateContestants();
                }
            });
        }
    }

    @Override
    public void handleContestantsUpdateFailed() {
    }

    /**
     * Rebuilds mContestants from the controller's list, passes an array copy to the pager adapter,
     * then reapplies the selection. A previous index still in range is refreshed with the new list
     * at that position. Otherwise, phones select position 0, while tablets select nothing until
     * the user does.
     */
    private void doUpdateContestants() {
        ContestantJson[] contestants = ContestantsController.getInstance().getContestants();
        mContestants = TECController.getInstance().generateCompleteContestantList(contestants);
        ContestantJson[] contestants_array = mContestants.toArray(new ContestantJson[mContestants.size()]);

        if (mPagerAdapter != null) {
            mPagerAdapter.updateContestants(contestants_array);
        }

        if (mContestants.size() > 0) {
            if (mSelectedContestantIndex > -1 && mSelectedContestantIndex < mContestants.size()) {
                updateContestant(mSelectedContestantIndex);
                setContestantView(mSelectedContestantIndex);
            }
            else if(Utils.isTablet() == false) {
                // For tablets don't set initial contestant
                setContestantView(0);
            }
        }
    }

    @Override
    public void TECInitCompleted() {
        // TEC callbacks matter only to the vote pane. Those that can change who is listed or
        // whether voting is shown pass RefreshContestants, while vote counts, login results and
        // vote results pass DontRefreshContestants.
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void TECInitFailed(int error) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVotesLeftChanged(int votes_left) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleBroadcastLiveMsgChanged(String msg) {
    }

    @Override
    public void handleBroadcastVotingOpenStateChanged(boolean voting_open) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastVotesAvailableChanged() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleBroadcastContestantsUpdated() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastDevicesPerIdUpdated() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteCompleted(String contestant_name) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteFailedWithMessage(String message, int contestant_id, String contestant_name) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteTimedOut() {
    }

    @Override
    public void handleRegistrationLoginOK() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleRegistrationLoginFailed(String message) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleReportCompleted() {
    }
}
