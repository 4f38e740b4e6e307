/*
 * Titleless dialog that shows a heading, subtitle, footer and icon passed to the constructor, and
 * closes after the given duration or on a click. onCreate fills the views and starts a
 * java.util.Timer. When the timer fires on its own thread, the task posts a Runnable to a Handler,
 * so the dismissal runs on the Handler's thread. Every dismissal cancels the timer first, and the
 * start and stop methods synchronize on the shared timer fields.
 */
package com.drarivex.core.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomVoteAlert extends Dialog implements android.view.View.OnClickListener {

	private Context mContext;
	
    private Timer mVoteAlertTimer;
    private TimerTask mVoteAlertTimerTask;
    /**
     * The Handler takes the constructing thread's Looper, so the dialog must be built on a thread
     * that has one, normally the UI thread.
     */
    private final Handler mVoteAlertHandler = new Handler();
    
    private String mHeading = "";
    private String mSubtitle = "";
    private String mFooter = "";
    private int mIconResourceId = -1;
    private int mDurationMS = 5000;
    
	//The function run by our timers, this will be run on the UI thread
    private final Runnable mVoteAlertTimerTick = new Runnable() {

        @Override
        public void run() {
        	dismissDialog();
        }
    };
	
	public CustomVoteAlert(Context pContext, String pHeading, String pSubtitle, String pFooter, int pIconResourceId, int pDurationMS) {
		super(pContext);

		this.mContext = pContext;
		mHeading = pHeading;
		mSubtitle = pSubtitle;
		mFooter = pFooter;
		mIconResourceId = pIconResourceId;
		mDurationMS = pDurationMS;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The layout must contain every id looked up below; a missing one yields a null view and
		// the calls that follow throw.
		setContentView(R.layout.frag_vote_alert_popups);
		
		RelativeLayout container 		= (RelativeLayout) findViewById(R.id.layout_vote_alert);
		TextView heading 				= (TextView) findViewById(R.id.text_heading);
		TextView subtitle 				= (TextView) findViewById(R.id.text_subtitle);
		TextView footer 				= (TextView) findViewById(R.id.text_footer);
		ImageView icon 					= (ImageView) findViewById(R.id.image_icon);
		RelativeLayout mRetryButton 	= (RelativeLayout) findViewById(R.id.button_retry);
        
        container.setOnClickListener(this);

		// The shared layout has a retry button that this alert does not use, so it is hidden.
		mRetryButton.setVisibility(View.GONE);
		
		heading.setText(mHeading);
		subtitle.setText(mSubtitle);
		footer.setText(mFooter);
		icon.setImageResource(mIconResourceId);	
		
		startVoteAlertTimer(mDurationMS);
	}
	
	@Override
	public void onClick(View v) {
		// Any click closes the dialog. A repeated dismissal does no harm because the timer fields
		// are already cleared and errors from dismiss are swallowed.
		if (v.getId() == R.id.layout_vote_alert) {
            dismissDialog();
        }
		dismissDialog();
	}
	
    private void dismissDialog() {
        stopVoteAlertTimer();
	    // Any exception from dismiss is ignored, so a late timer tick or a second dismissal does
	    // not crash.
	    try {
		    dismiss();
        } catch (Exception e) {
        }
    }
    
    public  synchronized void stopVoteAlertTimer() {
        if (mVoteAlertTimer != null) {
            mVoteAlertTimer.cancel();
            mVoteAlertTimer = null;
        }
        if (mVoteAlertTimerTask != null){
        	mVoteAlertTimerTask.cancel();
        	mVoteAlertTimerTask = null;
        }
    }
    
    public synchronized void startVoteAlertTimer(int duration_ms) {

        // Clearing first leaves at most one pending task. For example, calling with 3000 after a
        // 5000 start replaces the earlier timeout.
        stopVoteAlertTimer();

        if (mVoteAlertTimer == null) {

            mVoteAlertTimer = new Timer();
            
            mVoteAlertTimerTask = new TimerTask() {

                @Override
                public void run() {
                    mVoteAlertHandler.post(mVoteAlertTimerTick);
                }
            };
            
            mVoteAlertTimer.schedule(mVoteAlertTimerTask, duration_ms);
        }
    }


    
}
