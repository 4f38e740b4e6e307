/*
 * Intro screen offering two banners, a preview game and a live play-along. Incoming events decide
 * which banner is active: a show_type of BLIND enables the live banner, and any other show_type
 * enables the preview banner. attachView wires both banners, whose clicks dismiss the intro
 * through the parent controller. It also starts a one-shot timer that dismisses the intro after
 * the configured delay. The timer runs on a java.util.Timer thread and posts its tick to a
 * Handler, so the dismissal itself runs on the handler's thread. onDestroyView cancels the timer
 * and removes any queued tick.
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
import com.drarivex.homecoach.engine.types.HomeCoachShowType;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class HomeCoachIntroBlinds extends GameSubViewBase {
    public enum SubStateType { PREVIEW, DURING }

    //preview
    private RelativeLayout mPreviewButton;
    private LinearLayout mPreviewBg;
    private TextView mPreviewText;
    private ImageView mPreviewGraphic;
    private ImageView mPreviewPlayButton;

    //lives
    private RelativeLayout mLivesButton;
    private LinearLayout mLivesBg;
    private TextView mLivesText;
    private ImageView mLivesGraphic;
    private ImageView mLivesPlayButton;

    //timer/callback for timeout to dismissal of intro
    private final Handler mDismissHandler = new Handler();
    private Timer mDismissTimer;
    private TimerTask mDismissTimerTask;
    /**
     * The last event that was acted on, kept so that repeats of the same event are skipped.
     */
    private EventJson mLastEvent;

    /**
     * Read once, when the object is built, and used for the title and the dismiss delay.
     */
    GameConfigJson mConfig = GameConfig.getInstance().getGameConfigJson();

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_shared_blinds_intro;
    }

    @Override
    public void attachView(View view) {
        //setup preview show
        mPreviewButton = (RelativeLayout) view.findViewById(R.id.preview_auditions_banner);
        if (mPreviewButton != null) {
            // Tapping either banner dismisses the intro immediately, and the auto-dismiss timer
            // may still fire later.
            mPreviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDismissIntro();
                }
            });
        }

        mPreviewBg = (LinearLayout) view.findViewById(R.id.preview_bg);
        mPreviewText = (TextView) view.findViewById(R.id.preview_text);
        mPreviewGraphic = (ImageView) view.findViewById(R.id.preview_graphic);

        //setup lives
        mLivesButton = (RelativeLayout) view.findViewById(R.id.live_playalong_banner);
        if (mLivesButton != null) {
            mLivesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDismissIntro();
                }
            });
        }

        mLivesBg = (LinearLayout) view.findViewById(R.id.lives_bg);
        mLivesText = (TextView) view.findViewById(R.id.lives_text);
        mLivesGraphic = (ImageView) view.findViewById(R.id.lives_graphic);

        //hide the your team banner
        RelativeLayout yourTeamCtaBanner = (RelativeLayout) view.findViewById(R.id.your_team_cta_banner);
        // The team banner from the shared layout is removed from the flow with GONE.
        if (yourTeamCtaBanner != null) {
            yourTeamCtaBanner.setVisibility(View.GONE);
        }

        TextView title = (TextView) view.findViewById(R.id.homecoach_title);
        if (title != null) {
            title.setText(mConfig.voiceTitleBlindsPreviewPlayalong);
        }

        //can make the play button go on and off
        mPreviewPlayButton = (ImageView) view.findViewById(R.id.preview_play_image);
        mLivesPlayButton = (ImageView) view.findViewById(R.id.lives_play_image);

        //start the timer to dismiss the intro
        int delay = (int) (1000.0 * mConfig.voiceHomeIntroDelay);
        startAutoDismissTimer(delay);
    }

    @Override
    public void onDestroyView() {
        stopAutoDismissTimer();
    }

    @Override
    public void safeServerUpdate(EventJson event) {
        // The event is handled when it is the first one, when its eventid differs, when either
        // state is null, or when the states differ ignoring case. The same id and state arriving
        // twice is ignored, so analytics are not logged again.
        if (event != null && (mLastEvent == null || mLastEvent.eventid != event.eventid || mLastEvent.state == null || event.state == null || !mLastEvent.state.equalsIgnoreCase(event.state))) {
            mLastEvent = event;

            // A null data or show_type still updates mLastEvent but leaves both banners unchanged.
            if (event.data != null &&
                    event.data.show_type != null) {
                if (event.data.show_type.equalsIgnoreCase(HomeCoachShowType.BLIND)) {
                    setUpForDuring();
                } else {
                    setUpForPreview();
                }
            }
        }
    }

    public void setUpForDuring() {
        //main
        EchoAnalytics.getInstance().logHomeCoachIntroLive();
        setPreviewEnabled(false);
        setLivesEnabled(true);
    }

    public void setUpForPreview() {
        //main
        EchoAnalytics.getInstance().logHomeCoachIntroMidweek();
        setPreviewEnabled(true);
        setLivesEnabled(false);
    }

    void setPreviewEnabled(boolean enabled) {
        // If any view in the group is missing, the whole method does nothing.
        if (mPreviewButton != null && mPreviewGraphic != null && mPreviewBg != null && mPreviewText != null && mPreviewPlayButton != null) {
            // The banner is shown in both states; enabled only controls whether it responds to
            // clicks and how it looks.
            mPreviewButton.setVisibility(View.VISIBLE);
            mPreviewButton.setEnabled(enabled);
            mPreviewGraphic.setImageResource(enabled ? R.drawable.preview_game_on : R.drawable.preview_game_off);
            // A disabled banner's text is dimmed to 40% opacity.
            mPreviewText.setAlpha(enabled ? 1.0f : 0.4f);

            //change the background
            mPreviewBg.setBackgroundResource(enabled ? R.drawable.hc_intro_btn_on_bg : R.drawable.hc_intro_btn_off_bg);

            //make the play button go on/off
            mPreviewPlayButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void setLivesEnabled(boolean enabled) {
        if (mLivesButton != null && mLivesGraphic != null && mLivesBg != null && mLivesText != null && mLivesPlayButton != null) {
            // This follows the same pattern as setPreviewEnabled for the live banner.
            mLivesButton.setVisibility(View.VISIBLE);
            mLivesButton.setEnabled(enabled);
            mLivesGraphic.setImageResource(enabled ? R.drawable.live_play_on : R.drawable.live_play_off);
            mLivesText.setAlpha(enabled ? 1.0f : 0.4f);

            //change the background
            mLivesBg.setBackgroundResource(enabled ? R.drawable.hc_intro_btn_on_bg : R.drawable.hc_intro_btn_off_bg);

            //make the play button go on/off
            mLivesPlayButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void doAnimateViewIn() { }

    /**
     * Dismissal is left to the parent controller; without a parent, nothing happens.
     */
    private void doDismissIntro() {
        if (mParent != null) {
            mParent.handleIntroDismissed();
        }
    }

    /**
     * Synchronized because start and stop share the timer fields and may be called from different
     * paths.
     */
    public synchronized void stopAutoDismissTimer() {
        //kill the old timer/timertask
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
            mDismissTimer = null;
        }
        if (mDismissTimerTask != null) {
            mDismissTimerTask.cancel();
            mDismissTimerTask = null;
        }
        // A tick that was already posted to the handler is also dropped, so a stop always prevents
        // a late dismissal.
        mDismissHandler.removeCallbacks(mDismissTimerTick);
    }

    public synchronized void startAutoDismissTimer(int delayMS) {
        // Stopping first leaves at most one pending timer, so calling start again restarts the
        // countdown instead of adding a second one.
        stopAutoDismissTimer();

        if (mDismissTimer == null) {
            mDismissTimer = new Timer();
            mDismissTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mDismissHandler.post(mDismissTimerTick);
                }
            };
            // A one-shot schedule; the task only posts the tick and does no UI work on the timer
            // thread.
            mDismissTimer.schedule(mDismissTimerTask, delayMS);
        }
    }

    private final Runnable mDismissTimerTick = new Runnable() {
        @Override
        public void run() {
            dismissTimerCallback();
        }
    };

    private void dismissTimerCallback() {
        // The timer is cleared before dismissing, so nothing is left scheduled afterwards.
        stopAutoDismissTimer();
        doDismissIntro();
    }


}
