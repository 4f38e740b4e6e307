/*
 * Shows a chair that turns by playing a frame-by-frame image sequence, and shows the home coach's
 * name beside it. A caller calls createChair to inflate the view and create the main-thread
 * handler, then calls animateChair. That method starts a Timer whose TickClass steps the static
 * _index through drawable ids and posts each frame to MyHandler, which decodes it into the static
 * mChair. animateChair and TickClass both lock on the fragment, and a tick that belongs to a
 * replaced timer does nothing. On Jelly Bean and later the name is animated in or out alongside
 * the turn; on older releases it only appears after the turn finishes.
 */
package com.drarivex.homecoach.shared;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.gamecards.ui.items.ThrobberItem;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.GameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TheChair extends Fragment {

	private MyHandler handler;
	/**
	 * Holds the current frame's drawable id. It is static and shared by all instances, because the
	 * static MyHandler reads it.
	 */
	private static int _index = 0;
	/**
	 * Milliseconds between frames, so a 44-step turn lasts about 4.4 seconds.
	 */
	private final int FRAME_DELAY = 100;

	private final int CHAIR_UNSELECTED_START = R.drawable.tvc_rotate_out_light_red_00000;
	private final int CHAIR_UNSELECTED_END = R.drawable.tvc_rotate_out_light_red_00044;
	private final int CHAIR_SELECTED_START = R.drawable.tvc_rotate_out_light_white_00000;
	private final int CHAIR_SELECTED_END = R.drawable.tvc_rotate_out_light_white_00044;
	
	private Timer _timer;

	/**
	 * Static so the static setChairImage can reach them. mRes is set only by the constructor that
	 * takes an activity, and createChair needs it to be non-null.
	 */
	private static ImageView mChair;
	private static Resources mRes;
	private OutlineTextView mHomeCoachName;
	private View mView;
	private float mCoachNameTranslationX;
	private ChairDirection _direction = ChairDirection.NOT_TURNED;
	private boolean _selected = false;
	private float mChairScaleX;
	private ThrobberItem mChairThrobber;
	private FragmentActivity mActivity;
	
	public enum ChairDirection {NOT_TURNED, TURNED}

	public TheChair() {
		super();
	}
	
	public TheChair(FragmentActivity act) {
		super();
		mActivity = act;
		if (act != null) {
			mRes = act.getApplicationContext().getResources();
		}
	}

	@Override
	public View getView() {
		return mView;
	}
	
	/**
	 * With a non-null parent, inflate attaches the layout and returns the parent, so mView and the
	 * lookups below work on that parent. The handler is created here, so this must run on the main
	 * thread, the one that owns the views.
	 */
	public void createChair(LayoutInflater layoutInflater, ViewGroup parent) {
		mView = layoutInflater.inflate(R.layout.homecoach_shared_thechair, parent);
		mChair = (ImageView) mView.findViewById(R.id.chair);
		mHomeCoachName = (OutlineTextView) mView.findViewById(R.id.chair_homecoach_name);
		mHomeCoachName.setStroke(GameUtils.DpToPx(2), mRes.getColor(android.R.color.white));
		mHomeCoachName.setText(GameUtils.getDrarivexUserName(""));
		mHomeCoachName.setVisibility(View.INVISIBLE);
		mHomeCoachName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
				if (mActivity != null) {
					Intent intent = new Intent(mActivity, PlayerProfileActivity.class);
					mActivity.startActivityForResult(intent, value);
				}
			}
		});
		// The name stays unclickable until animateCoachName shows it in the TURNED state.
		mHomeCoachName.setEnabled(false);
		mCoachNameTranslationX = mRes.getDimensionPixelSize(R.dimen.chair_name_translation_x);
		mChairThrobber = (ThrobberItem) mView.findViewById(R.id.layout_throbber_tap_chair);
		ViewTreeObserver observer = mChair.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// Computes the ratio between the laid-out height and the design height only once,
				// on the first layout, and then removes the listener. For example, a height of 300
				// px against 200 gives 1.5.
				mChairScaleX = (float) mChair.getHeight() 
						/ mRes.getDimension(R.dimen.chair_unscaled_height);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                	mChair.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                	mChair.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
			}
		});
		handler = new MyHandler();
		stopAnimation();
	}

	private void stopAnimation() {
		if (_timer != null) {
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
	}

	/**
	 * Picks the frame to start from: the first frame when turning forwards, and the last frame
	 * when turning back. It stops any running timer under the same lock that TickClass uses, so a
	 * tick already in progress can't advance the old run.
	 */
	public void animateChair(ChairDirection direction, boolean selected) {
		synchronized (this) {
		stopAnimation();
		mHomeCoachName.setText(GameUtils.getDrarivexUserName(""));
		_direction = direction;
		_selected = selected;
		
		if (_direction == ChairDirection.TURNED) {
			// Animate forwards.
			if (_selected) {
				_index = CHAIR_SELECTED_START;
			} else {
				_index = CHAIR_UNSELECTED_START;
			}
		} else {
			// Animate backwards.
			if (_selected) {
				_index = CHAIR_SELECTED_END;
			} else {
				_index = CHAIR_UNSELECTED_END;
			}
		}
		_timer = new Timer();
		// Passing a delay of 0 shows the starting frame right away. The TickClass is built after
		// _timer is assigned, so it captures this new timer.
		_timer.schedule(new TickClass(), 0, FRAME_DELAY);
		}

        // Below Jelly Bean only hiding happens here. Showing the name waits until the last tick.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	if (direction == ChairDirection.NOT_TURNED) {
        		mHomeCoachName.setVisibility(View.INVISIBLE);
        	}
        } else {
        	animateCoachName(_direction);
    		mHomeCoachName.setVisibility(View.VISIBLE);
        }
	}

	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Decodes whichever frame _index holds when the message is handled. It does not use
			// the message's what value.
			setChairImage(_index);
		}
	}

	private static void setChairImage(int resource_id) {
		InputStream is = mRes.openRawResource(resource_id);
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
		mChair.setImageBitmap(bmp);
	}

	private class TickClass extends TimerTask {
		/**
		 * Remembers the timer this task was scheduled on. If the timer has since been cancelled or
		 * replaced, run() returns at once.
		 */
		private final Timer mTimer = _timer;

		@Override
		public void run() {
			synchronized (TheChair.this) {
			if (_timer != mTimer) {
				return;
			}
			boolean anim_end = false;
			// Shows the current frame, then moves one id forwards or backwards. For a forward
			// unselected turn, tick k shows START+k-1. Once the id reaches END, that end frame is
			// posted again and the timer stops, so the sequence ends on its last frame.
			handler.sendEmptyMessage(_index);
			if (_direction == ChairDirection.TURNED) {
				_index++;
				if (_selected) {
					if (_index >= CHAIR_SELECTED_END) {
						anim_end = true;
					}
				} else {
					if (_index >= CHAIR_UNSELECTED_END) {
						anim_end = true;
					}
				}
			} else {
				_index--;
				if (_selected) {
					if (_index <= CHAIR_SELECTED_START) {
						anim_end = true;
					}					
				} else {
					if (_index <= CHAIR_UNSELECTED_START) {
						anim_end = true;
					}					
				}
			}

			if (anim_end) {
				handler.sendEmptyMessage(_index);
				stopAnimation();
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (_direction == ChairDirection.TURNED) {
						if (mActivity != null) {
							// The timer runs on its own thread, so the view change is posted to
							// the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mHomeCoachName.setVisibility(View.VISIBLE);
								}
							});
						}					
					}
				}
			}
			}
		}
	}

	/**
	 * Showing the throbber starts its animation and makes it open the profile screen, in the same
	 * way as the name. Hiding it stops the animation and removes the click listener.
	 */
	public void showThrobber(boolean show) {
		if (mChairThrobber != null) {
			mChairThrobber.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				mChairThrobber.startThrobberAnim();
			} else {
				mChairThrobber.stopThrobberAnim();
			}
			if (show) {
				mChairThrobber.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = GameCardsFragment.GameRequestCode.REQUEST_SHOW_LEADERBOARD.getValue();
						if (mActivity != null) {
							Intent intent = new Intent(mActivity, PlayerProfileActivity.class);
							mActivity.startActivityForResult(intent, value);
						}
						
					}
				});
			} else {
				mChairThrobber.setOnClickListener(null);
			}
		}
	}

	private void animateCoachName(ChairDirection direction) {
    	float txAdjusted;
    	// mChairScaleX is still 0 before the first layout, so the unscaled offset is used. At a
    	// scale of 1.5, an offset of 40 px becomes 60 px.
    	if (mChairScaleX == 0) {
        	txAdjusted = mCoachNameTranslationX;
    	} else {
        	txAdjusted = mCoachNameTranslationX * mChairScaleX;
    	}
    	AnimatorSet animationSet = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mHomeCoachName, "alpha", new float[]{0f, 1f});
        alpha.setDuration(1);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mHomeCoachName, "scaleX", new float[]{0.8f, 1f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mHomeCoachName, "scaleY", new float[]{0.8f, 1f});
        ObjectAnimator rotateY = ObjectAnimator.ofFloat(mHomeCoachName, "rotationY", new float[]{-90f, 0f});
        ObjectAnimator translationX = ObjectAnimator.ofFloat(mHomeCoachName, "translationX", new float[]{txAdjusted, 0f});
        // NOT_TURNED reverses every range, so the name swings back to -90° and slides out to the
        // offset.
        if (direction == ChairDirection.NOT_TURNED) {
        	alpha.setFloatValues(1f, 0f);
        	scaleX.setFloatValues(1f, 0.8f);
        	scaleY.setFloatValues(1f, 0.8f);
        	rotateY.setFloatValues(0f, -90f);
        	translationX.setFloatValues(0f, txAdjusted);
        	mHomeCoachName.setEnabled(false);
        } else {
        	mHomeCoachName.setEnabled(true);
        }
        animationSet.playTogether(scaleX, scaleY, rotateY, translationX);
        animationSet.setDuration(550);
        // When turning, alpha is played before the swing group, so the name becomes opaque first.
        // When turning back, it fades only after scaleX has finished.
        if (direction == ChairDirection.TURNED) {
        	animationSet.play(alpha).before(scaleX);
        } else {
        	animationSet.play(alpha).after(scaleX);
        }
        animationSet.start();
    }
}
