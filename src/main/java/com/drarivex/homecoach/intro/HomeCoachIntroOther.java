/*
 * Drives an intro banner that shows either a team call-to-action or a live play-along button,
 * depending on the latest server event. attachView binds the inflated layout, hides the preview
 * banner, sets the title and starts a one-shot timer; safeServerUpdate then switches between the
 * midweek and DURING sub-states, restyling both banners and logging analytics. Both the banner
 * click and the timer end in doDismissIntro, which tells the parent only in the DURING sub-state.
 * The timer runs on a java.util.Timer thread and hands its tick to mDismissHandler, so the
 * dismissal itself runs on the handler's thread.
 */
package com.drarivex.homecoach.intro;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class HomeCoachIntroOther extends GameSubViewBase {

    public enum SubStateType {
        YOUR_TEAM_CTA,
        DURING
    }

	/**
	 * Read once from the GameConfig singleton at construction; supplies the title text and the
	 * auto-dismiss delay in seconds.
	 */
	GameConfigJson mConfig;

    /**
     * Bound to the Looper of the thread that constructs this object, so the tick posted here runs
     * on that thread rather than on the Timer thread.
     */
    private final Handler mDismissHandler = new Handler();
    private Timer mDismissTimer;
    private TimerTask mDismissTimerTask;

    private RelativeLayout mLivesButton;
	private RelativeLayout mYourTeam;
    /**
     * Compared in safeServerUpdate so that a repeated event with the same id and state does not
     * re-run setup and re-log analytics.
     */
    private EventJson mLastEvent;

    /**
     * Starts as YOUR_TEAM_CTA, so neither the lives click nor the timer dismisses anything until
     * an event with a state other than "nothing" arrives.
     */
    private SubStateType mSubState = SubStateType.YOUR_TEAM_CTA;

    private TextView mLivesText;
    private ImageView mLivesGraphic;
    private ImageView mLivesPlayButton;
    private LinearLayout mLivesBg;

    public HomeCoachIntroOther() {
        mConfig = GameConfig.getInstance().getGameConfigJson();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_shared_lives_intro;
    }

    @Override
    public void attachView(View view) {

        // Each lookup here is null-checked, or used only inside a guarded method, so a layout
        // missing one of these ids leaves that part untouched instead of failing.
        RelativeLayout preview = (RelativeLayout) view.findViewById(R.id.preview_auditions_banner);
        if (preview != null) {
            preview.setVisibility(View.GONE);
        }

        mLivesButton = (RelativeLayout) view.findViewById(R.id.live_playalong_banner);
        if (mLivesButton != null) {
            mLivesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doDismissIntro();
                }
            });
        }

        mLivesBg = (LinearLayout) view.findViewById(R.id.lives_bg);
        mLivesText = (TextView) view.findViewById(R.id.lives_text);
        mLivesGraphic = (ImageView) view.findViewById(R.id.lives_graphic);
        mLivesPlayButton = (ImageView) view.findViewById(R.id.lives_play_image);

		mYourTeam = (RelativeLayout) view.findViewById(R.id.your_team_cta_banner);
		if( mYourTeam != null ) {
			mYourTeam.setVisibility(View.VISIBLE);
		}

        TextView title = (TextView) view.findViewById(R.id.homecoach_title);
        if (title != null) {
            title.setText(mConfig.voiceTitleBlindsPreviewPlayalong);
        }

        // The config delay is in seconds and the cast truncates, so 2.5 gives 2500 ms and 0.0004
        // gives 0; Timer.schedule rejects a negative delay.
        int delayMS = (int)(mConfig.voiceHomeIntroDelay * 1000.0);
        startAutoDismissTimer(delayMS);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a pending tick from dismissing after the view is gone.
        stopAutoDismissTimer();
    }

    @Override
    public void safeServerUpdate(EventJson event) {
        // A null event resets to the midweek state every time, without touching mLastEvent.
        if( event == null ) {
            mSubState = SubStateType.YOUR_TEAM_CTA;
            setUpForMidweek();
        } else if( (mLastEvent == null || mLastEvent.eventid != event.eventid || mLastEvent.state == null || event.state == null) ||
                (!mLastEvent.state.equalsIgnoreCase(event.state)) ) {
            // Reached when there is no previous event, the id changed, either state is null, or
            // the states differ ignoring case; for example "live" followed by "LIVE" for the same
            // id is skipped.
            mLastEvent = event;
            // An event with a null state is remembered but leaves the sub-state and banners as
            // they were.
            if( event.state != null ) {
                // Only "nothing", in any case, means midweek; every other non-null state counts as
                // DURING.
                if( event.state.equalsIgnoreCase("nothing") ) {
                    mSubState = SubStateType.YOUR_TEAM_CTA;
                    setUpForMidweek();
                } else {
                    mSubState = SubStateType.DURING;
                    setUpForDuring();
                }
            }
        }
    }

    @Override
    public void doAnimateViewIn() {
        // nothing to do for intro!
    }

    /**
     * Logs on each call; safeServerUpdate calls it only when the event changed, which limits
     * repeated live logs.
     */
    public void setUpForDuring() {
        EchoAnalytics.getInstance().logHomeCoachIntroLive();
        setYourTeamEnabled(false);
        setLivesEnabled(true);
    }

    public void setUpForMidweek() {
        EchoAnalytics.getInstance().logHomeCoachIntroMidweek();
        setYourTeamEnabled(true);
        setLivesEnabled(false);
    }

    /**
     * Does nothing unless all five lives views were found. When disabled, the button stays visible
     * but is dimmed to 40% alpha, swaps to the off images and hides the play icon with INVISIBLE,
     * so the layout keeps its space; a disabled view does not deliver clicks.
     */
    void setLivesEnabled(boolean bEnabled) {
        if(mLivesButton != null && mLivesGraphic != null && mLivesBg != null && mLivesText != null && mLivesPlayButton != null) {
            mLivesButton.setVisibility(View.VISIBLE);
            mLivesButton.setEnabled(bEnabled);
            mLivesGraphic.setImageResource(bEnabled ? R.drawable.live_play_on : R.drawable.live_play_off );
            mLivesText.setAlpha(bEnabled ? 1.0f: 0.4f);
            mLivesBg.setBackgroundResource( bEnabled ? R.drawable.hc_intro_btn_on_bg : R.drawable.hc_intro_btn_off_bg );
            mLivesPlayButton.setVisibility(bEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only fades the call-to-action to 40% alpha; its visibility and enabled state are left
     * unchanged.
     */
    void setYourTeamEnabled(boolean bEnabled) {
        if(mYourTeam != null ) {
            mYourTeam.setAlpha( bEnabled ? 1.0f: 0.4f );
        }
    }

    /**
     * Shared end point of the banner click and the timer. Outside DURING it does nothing and the
     * timer is not restarted, so an intro still in midweek when the timer fires is dismissed only
     * by a later click after switching to DURING.
     */
    private void doDismissIntro() {
        if( mSubState == SubStateType.DURING ) {
            if (mParent != null) {
                mParent.handleIntroDismissed();
            }
        }
    }

    /**
     * Cancels the Timer and its task, then removes any tick already posted to the handler, because
     * the task may have fired and queued the tick before it ran. Repeated calls do nothing
     * further.
     */
    public synchronized void stopAutoDismissTimer() {
        if (null != mDismissTimer) {
            mDismissTimer.cancel();
            mDismissTimer = null;
        }
        if (null != mDismissTimerTask) {
            mDismissTimerTask.cancel();
            mDismissTimerTask = null;
        }
        mDismissHandler.removeCallbacks(mDismissTimerTick);
    }

    /**
     * One-shot: the task fires once after delayMS and only posts the tick. Because stop runs
     * first, the null check always passes, and any earlier timer is replaced rather than stacked.
     */
    public synchronized void startAutoDismissTimer(int delayMS) {
        stopAutoDismissTimer();

        if (null == mDismissTimer) {
            mDismissTimer = new Timer();
            mDismissTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mDismissHandler.post(mDismissTimerTick);
                }
            };
            mDismissTimer.schedule(mDismissTimerTask, delayMS);
        }
    }

    /**
     * Cancelling before dismissing lets the Timer's background thread end.
     */
    private void dismissTimerCallback() {
        stopAutoDismissTimer();
        doDismissIntro();
    }

    private final Runnable mDismissTimerTick = new Runnable() {
        public void run() {
            dismissTimerCallback();
        }
    };
}
