/*
 * Static helpers for an Android game, most of them built on a private SharedPreferences file that
 * is opened lazily and cached. Typed get/save wrappers over that file hold the user's score, rank,
 * rank movement, profile names, avatar URLs and analytics mode and event labels. The rest convert
 * between dp and px, compose bitmaps, fade views, format ordinals and percentages, and draw eye
 * images over detected faces. Every path reaches resources through
 * AppContextProvider.getContext(), so that context must exist before any call.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

public class GameUtils {

	public static final String SP_NEXT_SHOW = "next_show";

	/**
	 * Cached preferences handle, filled by getSharedPref on first use and shared by every get/save
	 * wrapper below.
	 */
	private static SharedPreferences mSettings = null;
	/**
	 * Groups digits in threes, e.g. 1234567 becomes "1,234,567"; the separator follows the default
	 * locale.
	 */
	private static DecimalFormat mFormatter = new DecimalFormat("###,###,###,###");

	private static String TAG = "GameUtils";

	/**
	 * The file name comes from the prefs_file string resource, so all wrappers read and write one
	 * private file.
	 */
	private static SharedPreferences getSharedPref() {

		if(mSettings == null) {
			String prefs_name = AppContextProvider.getContext().getResources().getString(R.string.prefs_file);
			mSettings = AppContextProvider.getContext().getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		}

		return mSettings;
	}

	/**
	 * A null name is logged and dropped instead of written. apply() updates the in-memory map at
	 * once and writes to disk in the background, so a get right afterwards already sees the new
	 * value.
	 */
	public static void saveBooleanPref(String prefname, boolean prefvalue) {

		if(prefname == null) {
			Log.e(TAG, "Can't saveBooleanPref of name null");
		} else {

			SharedPreferences.Editor editor = getSharedPref().edit();
			editor.putBoolean(prefname, prefvalue);
			editor.apply();
		}
	}

	/**
	 * Returns defaultvalue when the key is absent; a key stored under another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static boolean getBooleanPref(String prefname, boolean defaultvalue) {

		SharedPreferences prefs = getSharedPref();
		return prefs.getBoolean(prefname, defaultvalue);
	}

	public static void saveLongPref(String prefname, long prefvalue) {

		if(prefname == null) {
			Log.e(TAG, "Can't saveLongPref of name null");
		} else {

			SharedPreferences.Editor editor = getSharedPref().edit();
			editor.putLong(prefname, prefvalue);
			editor.apply();
		}
	}

	public static long getLongPref(String prefname, long defaultvalue) {

		SharedPreferences prefs = getSharedPref();
		return prefs.getLong(prefname, defaultvalue);
	}

	public static void saveIntPref(String prefname, int prefvalue) {

		if(prefname == null) {
			Log.e(TAG, "Can't saveIntPref of name null");
		} else {

			SharedPreferences.Editor editor = getSharedPref().edit();
			editor.putInt(prefname, prefvalue);
			editor.apply();
		}
	}

	public static int getIntPref(String prefname, int defaultvalue) {

		SharedPreferences prefs = getSharedPref();
		return prefs.getInt(prefname, defaultvalue);
	}

	public static void saveFloatPref(String prefname, float prefvalue) {

		if(prefname == null) {
			Log.e(TAG, "Can't saveFloatPref of name null");
		} else {

			SharedPreferences.Editor editor = getSharedPref().edit();
			editor.putFloat(prefname, prefvalue);
			editor.apply();
		}
	}

	public static float getFloatPref(String prefname, float defaultvalue) {

		SharedPreferences prefs = getSharedPref();
		return prefs.getFloat(prefname, defaultvalue);
	}

	public static void saveStringPref(String prefname, String prefvalue) {

		if(prefname == null) {
			Log.e(TAG, "Can't saveStringPref of name null");
		} else {

			SharedPreferences.Editor editor = getSharedPref().edit();
			editor.putString(prefname, prefvalue);
			editor.apply();
		}
	}

	public static String getStringPref(String prefname, String defaultvalue) {

		SharedPreferences prefs = getSharedPref();
		return prefs.getString(prefname, defaultvalue);
	}

	/**
	 * Multiplies by the display density and truncates, e.g. 3 dp at density 1.5 gives 4.5 and
	 * returns 4.
	 */
	public static int DpToPx(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContextProvider.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * 160 dpi is the baseline density, so 45 px at 240 dpi gives 45 / 1.5 = 30 dp; fractions are
	 * truncated.
	 */
	public static int PxToDp(int px)
	{
		Resources r = AppContextProvider.getContext().getResources();
		DisplayMetrics dm = r.getDisplayMetrics();

		return (int) (px / (dm.densityDpi / 160f));
	}

	/**
	 * The result is always mask-sized. With scaled, the whole source is stretched to the mask;
	 * otherwise a mask-sized window at x = offset_source, y = 0 is cut out, so the source must be
	 * at least offset_source plus the mask width wide and as tall as the mask, or createBitmap
	 * throws.
	 */
	public static Bitmap maskBitmapImage(Bitmap source, Bitmap mask, boolean scaled, int offset_source, int offset_mask)
	{
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap bm;

		if(scaled) {
			bm = Bitmap.createScaledBitmap(source, mask.getWidth(), mask.getHeight(), true);
		} else {
			bm = Bitmap.createBitmap(source, offset_source, 0, mask.getWidth(), mask.getHeight());
		}

		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the pixels already drawn (the source, shifted right by offset_mask) only
		// where the mask is opaque, scaled by the mask's alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(bm, offset_mask, 0, null);
		mCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);

		return result;
	}

	public static boolean checkUrlContainsHost(String url) {
		try {
			URL checkUrl = new URL(url);
			if(checkUrl.getHost().length() > 0) {
				return true;
			}

		} catch (MalformedURLException e) {
			AppAnalytics.getInstance().onHandledException(e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Takes a fraction, not a percent: 0.125 becomes exactly 12.5 and rounds half up to "13";
	 * 0.994 gives "99".
	 */
	public static String percentAsString(double percent) {
		BigDecimal rounded = new BigDecimal(100 * percent).setScale(0, BigDecimal.ROUND_HALF_UP);
		return rounded.toBigInteger().toString();
	}

	/**
	 * Same rounding; intValue keeps only the low 32 bits, so results beyond the int range wrap.
	 */
	public static int percentAsInt(double percent) {
		BigDecimal rounded = new BigDecimal(100 * percent).setScale(0, BigDecimal.ROUND_HALF_UP);
		return rounded.toBigInteger().intValue();
	}

	public static Point getScreenDimensions()
	{
		WindowManager wm = (WindowManager) AppContextProvider.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screensize = new Point();

		// getSize reports the area available to the app, which can be smaller than the panel where
		// system bars take space.
		display.getSize(screensize);

		return screensize;
	}

	/**
	 * percent is a fraction of the height, e.g. 0.25 on a display 1920 px tall gives 480.
	 */
	public static int pctToPxFromTop(double percent)
	{
		Point screensize = getScreenDimensions();
		return (int) (screensize.y * percent);
	}

	public static void fadeViewIn(final View view, int duration) {
		fadeViewFromTo(view, duration, 0.0f, 1.0f);
	}

	public static void fadeViewOut(final View view, int duration) {
		fadeViewFromTo(view, duration, 1.0f, 0.0f);
	}

	/**
	 * An AlphaAnimation only changes how the view is drawn while it runs, so the end listener
	 * makes the outcome stick: a target of exactly 0 sets GONE, removing the view from layout, and
	 * any other target is written to the view's alpha. Nothing here sets VISIBLE, so a fade-in
	 * only shows if the view is already visible.
	 */
	public static void fadeViewFromTo(final View view, int duration, float from_alpha, final float to_alpha) {

		AlphaAnimation alpha_fromto = new AlphaAnimation(from_alpha, to_alpha);
		alpha_fromto.setDuration(duration);
		alpha_fromto.setAnimationListener(
				new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation anim) {
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation anim) {
						if (to_alpha == 0.0f) {
							view.setVisibility(View.GONE);
						} else {
							view.setAlpha(to_alpha);
						}
					}
				}
		);

		view.startAnimation(alpha_fromto);
	}

	/**
	 * Like fadeViewOut, but the view ends INVISIBLE and so keeps its space in the layout.
	 */
	public static void fadeViewInvisible(final View view, int duration) {
		AlphaAnimation alpha_out = new AlphaAnimation(1.0f, 0.0f);
		alpha_out.setDuration(duration);
		alpha_out.setAnimationListener(
				new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation anim) {
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation anim) {
						view.setVisibility(View.INVISIBLE);
					}
				}
		);

		view.startAnimation(alpha_out);
	}

	private static int getUserScore() {
		return getIntPref("user_score", 0);
	}

	/**
	 * One-shot flag: reading true clears it, so only the first display after a score change
	 * animates.
	 */
	private static boolean animateScore() {
		boolean animate = GameUtils.getBooleanPref("animate_next_get", false);
		if(animate) {
			GameUtils.saveBooleanPref("animate_next_get", false);
		}

		return animate;
	}

	/**
	 * A null view returns before the flag is read, so the pending animation stays queued for a
	 * later call.
	 */
	public static void getAnimatedScoreIfNew(TextView tv) {
		if (tv != null) {
			if (animateScore() == true) {
				Animation zoomAnimation =
						AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
				tv.setAnimation(zoomAnimation);
			}
			tv.setText(GameUtils.createFormattedOrdinalNumber(getUserScore()));
		}
	}

	public static void setUserScore(int score){
		// The stored score must be compared before it is overwritten on the next line; saving the
		// same score again queues no animation.
		if(score != getIntPref("user_score", 0)) {
			saveBooleanPref("animate_next_get", true);
		}
		saveIntPref("user_score", score);
	}

	public static int getUserRank(){
		// 999999 is returned while no rank has been stored.
		return getIntPref("user_rank", 999999);
	}

	public static void setUserRank(int rank){
		saveIntPref("user_rank", rank);
	}

	/**
	 * Once per minute, update the old rank for the current user
	 * and save the movement we noticed
	 */
	public static void updateUserMovement() {

		// Both reads default to 0, so a missing old rank counts as rank 0 when movement is
		// computed.
		int old_rank = getIntPref("old_rank", 0);
		int rank = getIntPref("user_rank", 0);

		Date now = new Date();
		long date_now = now.getTime() / 1000; // in seconds

		long date_since = getLongPref("date_rank_saved", 0);
		// With no saved timestamp, this call only records the current rank as the baseline and
		// sets movement to 0.
		if(date_since > 0){
			// Calls within 60 seconds of the baseline change nothing, so the last movement stays
			// readable. Later calls store old minus new, e.g. old 50 and new 42 give 8, a positive
			// value for a rank number that fell, and then move the baseline to now.
			if (date_now - date_since > 60) {
				int movement = old_rank - rank;
				saveIntPref("user_movement", movement);

				saveIntPref("old_rank", rank);
				saveLongPref("date_rank_saved", date_now);
			}
		}else{
			saveIntPref("user_movement", 0);
			saveIntPref("old_rank", rank);
			saveLongPref("date_rank_saved", date_now);
		}
	}

	public static int getUserMovement(){

		return getIntPref("user_movement", 0);
	}

	public static String getFacebookName(String defaultname) {
		String name = getStringPref("user_facebook_name", "");
		// A stored empty string counts the same as never set and falls back to defaultname.
		if(name.length() == 0) {
			name = defaultname;
		}
		return name;
	}

	public static void setFacebookName(String name) {
		saveStringPref("user_facebook_name", name);
	}

	/**
	 * Keeps the first word plus the first letter after the space: "Ada Lovelace" gives "Ada L".
	 * Text with a leading space, no space, or fewer than two characters after the space is
	 * returned unchanged, e.g. "Ada B".
	 */
	public static String firstNameAndSurnameInitial(String username) {

		String name = username;
		if(name != null) {
			int index = name.indexOf(" ");
			if(index > 0 && index + 1 < name.length() - 1) {
				name = name.substring(0, index + 2);
			}
		}
		return name;
	}

	public static String getFacebookPictureUrl() {
		return getStringPref("user_facebook_picture", "");
	}

	public static void setFacebookPictureUrl(String url) {
		saveStringPref("user_facebook_picture", url);
	}

	public static String getDrarivexUserName(String defaultname) {
		String name = getStringPref("drarivex_user_name", "");
		if(name.length() == 0) {
			name = defaultname;
		}
		return name;
	}

	public static void setDrarivexUserName(String name) {
		saveStringPref("drarivex_user_name", name);
	}

	public static String getDrarivexUserId() {
		return getStringPref("drarivex_user_id", "");
	}

	public static void setDrarivexUserId(String name) {
		saveStringPref("drarivex_user_id", name);
	}

	public static String getDrarivexUserAvatarUrl() {
		return getStringPref("drarivex_user_avatar_url", "");
	}

	public static void setDrarivexUserAvatarUrl(String url) {
		saveStringPref("drarivex_user_avatar_url", url);
	}

	/**
	 * A null url gives null. useBiggerTwitterAvatar is unboxed in the last branch, so it must not
	 * be null when the URL matches neither host test.
	 */
	public static String getSizedAvatarUrl(String url, Boolean useBiggerTwitterAvatar, int width, int height) {

		String sized_avatar_url;

		if(url == null) {
			sized_avatar_url = null;
		} else if(url.contains("graph.facebook.com")) {
			if(url.contains("http://")) {
				sized_avatar_url = url.replace("http://", "https://");
			} else {
				sized_avatar_url = url;
			}

			// URLs that already carry width= keep their size; otherwise ParamStringUtils adds the
			// requested width and height.
			if(!url.contains("width=")) {
				sized_avatar_url = ParamStringUtils.createParamUrl(sized_avatar_url, width, height);
			}

		} else if(url.contains("appmaker.example")) {
			sized_avatar_url = url;
			if(!url.contains("width=")) {
				sized_avatar_url = ParamStringUtils.createParamUrl(url, width, height);
			}

		} else {
			if(useBiggerTwitterAvatar) {
				sized_avatar_url = url.replace("_normal", "_bigger");
			} else {
				sized_avatar_url = url;
			}
		}

		return sized_avatar_url;
	}

	public static Bitmap getNinePatchBitmap(int id, int w, int h, Context context) {

		// id is a nine-patch drawable resource
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		byte[] chunk = bitmap.getNinePatchChunk();
		// The chunk holds the stretch regions, so scaling to w by h stretches only those areas;
		// the empty Rect gives no padding.
		NinePatchDrawable np_drawable = new NinePatchDrawable(
				bitmap,
				chunk,
				new Rect(),
				null);

		np_drawable.setBounds(0, 0, w, h);

		Bitmap output_bitmap = Bitmap.createBitmap(
				w,
				h,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output_bitmap);
		np_drawable.draw(canvas);

		return output_bitmap;
	}

	/**
	 * Java's remainder keeps the sign, so negative numbers always take "th". Examples: 101 gives
	 * "st", 112 gives "th", 1003 gives "rd".
	 */
	public static String findOrdinalSuffixOf(int i) {
		int j = i % 10;
		String suffix;

		// j is the last digit. Numbers whose last two digits are 11, 12 or 13 take "th" despite ending in 1, 2 or 3.
		suffix = ((j == 1 && i % 100 != 11) ? "st" :
			(j == 2 && i % 100 != 12) ? "nd" :
			(j == 3 && i % 100 != 13) ? "rd" :
			"th");

		return suffix;
	}

	public static String createFormattedOrdinalNumberWithSuffix(int i) {
		// 1234 gives "1,234th".
		return mFormatter.format(i) + findOrdinalSuffixOf(i);
	}

	public static String createFormattedOrdinalNumber(int i) {
		return mFormatter.format(i);
	}

	public static Bitmap addGooglyEyes(Context context, Bitmap bitmap)
	{
		Bitmap converted_bitmap, resized_eye = null;
		final int MAX_FACES = 10;

		// The face detector needs an RGB_565 bitmap, so the image is copied into one. Eyes are
		// drawn on this copy, and the input bitmap is never changed.
		converted_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);

		Canvas tempCanvas = new Canvas(converted_bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		tempCanvas.drawBitmap(bitmap, 0, 0, paint);

		FaceDetector face_detector = new FaceDetector(converted_bitmap.getWidth(), converted_bitmap.getHeight(), MAX_FACES);
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];

		// Only face_count slots are filled, which is why the loop below skips null entries.
		int face_count = face_detector.findFaces(converted_bitmap, faces);

		if(face_count > 0) {

			for(FaceDetector.Face face : faces){
				if(face != null) {

					PointF mid_point = new PointF();

					face.getMidPoint(mid_point);
					// A third of the eye distance is treated as dp and converted, e.g. eyes 90 px
					// apart give 30 dp, which is 60 px at density 2. A distance under 3 gives size
					// 0, and createScaledBitmap throws on a zero size.
					int guessed_size = DpToPx((int)(face.eyesDistance() / 3));

					Bitmap eye_bmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.eye);

					resized_eye = Bitmap.createScaledBitmap(eye_bmp, guessed_size, guessed_size, false);

					// Each eye is centred eyesDistance / 2 left and right of the face midpoint at
					// its height; guessed_size / 2 is integer division.
					float xl = mid_point.x - face.eyesDistance() / 2 - guessed_size / 2;
					float xr = mid_point.x + face.eyesDistance() / 2 - guessed_size / 2;
					float top = mid_point.y - guessed_size / 2;

					tempCanvas.drawBitmap(resized_eye, xl, top, paint);
					tempCanvas.drawBitmap(resized_eye, xr, top, paint);
				}
			}
		} else {
			// With no faces found the original bitmap is returned, not the RGB_565 copy.
			return bitmap;
		}

		return converted_bitmap;
	}

	public static String getEchoMode() {
		// "pre-tx" is returned while no mode has been stored.
		return getStringPref("thevoiceuk_mode", "pre-tx");
	}

	public static void setEchoMode(String mode) {
		saveStringPref("thevoiceuk_mode", mode);
	}

	public static String getEchoEventLabel() {
		return getStringPref("thevoiceuk_event", "");
	}

	public static void setEchoEventLabel(String label) {
		// Spaces become hyphens, e.g. "Live Show 2" is stored as "Live-Show-2"; a null label
		// throws.
		saveStringPref("thevoiceuk_event", label.replaceAll(" ", "-"));
	}

	public static HashMap<String, String> getEventLabels() {
		return getEventLabels(false);
	}

	/**
	 * The map keys are the same strings as the preference keys; the mode is added only when
	 * includeMode is true.
	 */
	public static HashMap<String, String> getEventLabels(boolean includeMode) {
		HashMap<String, String> eventLabels = new HashMap<String, String>();
		if(includeMode) {
			eventLabels.put("thevoiceuk_mode", GameUtils.getEchoMode());
		}
		eventLabels.put("thevoiceuk_event", GameUtils.getEchoEventLabel());
		return eventLabels;
	}

	public static String formatEchoCounter(String counter) {
		// The counter fills the format string supplied by EchoAnalytics, which must take one
		// string argument.
		return String.format(EchoAnalytics.getInstance().getCounterFormatString(), counter);
	}

}
