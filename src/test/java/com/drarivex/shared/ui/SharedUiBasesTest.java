package com.drarivex.shared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.core.ui.TheVoice2016;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.utils.BaseApp;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.views.AutoResizeTextView;
import com.drarivex.standin.BackendStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test here runs with CountingApp as the application, which is why the cast of
 * getApplication() holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SharedUiBasesTest.CountingApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedUiBasesTest {

	/** The app as it runs, counting its foreground hook. */
	public static class CountingApp extends TheVoice2016 {
		int mForegroundCalls = 0;

		@Override
		public void handleOnAppComeToForeground() {
			mForegroundCalls++;
			super.handleOnAppComeToForeground();
		}
	}

	/** A plain screen of the app, such as the web view or a news item. */
	public static class SecondActivity extends AnalyticsActivity {
	}

	@Test
	public void foregroundHookFiresOnceOnReturnNotOnActivityChange() throws Exception {
		CountingApp app = (CountingApp) RuntimeEnvironment.getApplication();
		// The flag is static, so it is set by hand; otherwise the first resume could be counted as
		// a return from background.
		BaseApp.wasInBackground = false; // past its first start: the app is already in the foreground
		BackendStandIn standIn = BackendStandIn.start(BackendStandIn.DEFAULT_PORT, new File("stubs/data").getAbsoluteFile());
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

			// A plain change to another activity and back.
			main.pause();
			ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
			main.stop();
			second.pause();
			main.restart().resume();
			second.stop().destroy();
			assertEquals(0, app.mForegroundCalls);
			// The app must track the resumed activity, here main again after second is gone.
			assertSame(main.get(), app.getCurrentActivity());

			// Home, then back to the app: the hook refreshes the contestants (enable-v2-views).
			main.pause().stop();
			// Old requests are cleared so the wait below sees only requests made after the return.
			standIn.clearRequests();
			main.restart().resume();
			assertEquals(1, app.mForegroundCalls);
			waitFor(() -> !standIn.getRequests("/contestants/").isEmpty());

			// Another change after the return does not fire it again.
			main.pause();
			second = Robolectric.buildActivity(SecondActivity.class).setup();
			main.stop();
			assertEquals(1, app.mForegroundCalls);
			// close both windows: one left open is laid out in the next test's set-up, before it has an app
			second.pause().stop().destroy();
			main.destroy();
		} finally {
			standIn.stop();
			// Reset the static flag so later tests start from the same state.
			BaseApp.wasInBackground = false;
		}
	}

	/**
	 * Polls every 20 ms for up to 10 s while idling the main looper, then asserts a final fresh
	 * evaluation so a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void errorDialogShowsTitleAndMessage() {
		SecondActivity activity = Robolectric.buildActivity(SecondActivity.class).setup().get();
		ErrorDialogFragment.show(activity.getSupportFragmentManager(), "Twitter error", "Could not post", "TWITTER_ERROR");
		// The fragment transaction commits asynchronously, so the looper must idle before the
		// dialog exists.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Twitter error", shadowOf(dialog).getTitle().toString());
		assertEquals("Could not post", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void circleTransformCutsACircleOfTheSmallerSide() {
		// From 200x100 the circle uses the smaller side, giving 100x100 with radius 50 about
		// (50,50). (2,50) lies 48 from the centre and (50,97) lies 47, both inside. (12,12) lies
		// about 53.7 away and each corner about 70.7, so those must be transparent.
		Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		Bitmap out = new CircleTransform().transform(source);

		assertEquals(100, out.getWidth());
		assertEquals(100, out.getHeight());
		assertEquals(Color.RED, out.getPixel(50, 50));
		assertEquals(Color.RED, out.getPixel(2, 50));
		assertEquals(Color.RED, out.getPixel(50, 97));
		assertEquals(0, Color.alpha(out.getPixel(0, 0)));
		assertEquals(0, Color.alpha(out.getPixel(99, 99)));
		assertEquals(0, Color.alpha(out.getPixel(12, 12)));
	}

	@Test
	public void autoResizeTextShrinksToFitButNotBelowItsMinimum() {
		SecondActivity activity = Robolectric.buildActivity(SecondActivity.class).setup().get();
		// The view is 400x100 px and starts at 60 px text, with 20 px as the lower bound.
		AutoResizeTextView view = new AutoResizeTextView(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
		view.setMinTextSize(20);

		view.setText("Short");
		layout(view);
		assertEquals(60f, view.getTextSize(), 0.01f);

		view.setText("A much longer answer that cannot fit on one line at sixty pixels");
		layout(view);
		float shrunk = view.getTextSize();
		assertTrue("shrunk to " + shrunk, shrunk < 60f && shrunk > 20f);

		StringBuilder huge = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			huge.append("word ");
		}
		// Two hundred words is 1000 characters, too much even at the minimum, so the size is
		// clamped to 20.
		view.setText(huge);
		layout(view);
		assertEquals(20f, view.getTextSize(), 0.01f);

		// Short text again goes back up to the size that was set.
		view.setText("Short");
		layout(view);
		assertEquals(60f, view.getTextSize(), 0.01f);
	}

	/**
	 * Measures at exactly 400x100 and then lays out, the pass in which the text size is
	 * recomputed.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 100);
	}
}
