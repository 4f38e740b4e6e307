package com.drarivex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.ServerSettingsActivity;
import com.drarivex.standin.BackendStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app from its start under Robolectric against the backend stand-in: a fresh process
 * (the app's singletons reset, then the manifest's Application created again), the launcher
 * activity from the manifest, and what follows from it.
 */
public final class AppTestSupport {

	/** Classes holding process-wide state that a new process starts without. */
	private static final String[] PROCESS_STATE = {
		"com.drarivex.shared.engine.DebugSettings",
		"com.drarivex.shared.engine.GameUtils",
		"com.drarivex.shared.engine.Utils$Installation",
		"com.drarivex.shared.engine.Utils",
		"com.drarivex.shared.engine.http.Http",
		"com.drarivex.shared.engine.http.CacheManager",
		"com.drarivex.shared.engine.analytics.AppAnalytics",
		"com.drarivex.shared.engine.analytics.EchoAnalytics",
		"com.drarivex.shared.ui.utils.BaseApp",
		"com.drarivex.core.engine.Config",
		"com.drarivex.shared.engine.SocialConfig",
		"com.drarivex.shared.engine.SharedConfig",
		"com.drarivex.game.engine.GameConfig",
		"com.drarivex.gamecards.engine.GameCardsConfig",
		"com.drarivex.shared.engine.oAuth.DrarivexOAuth",
		"com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth",
		"com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth",
		"com.drarivex.shared.engine.social.twitter.TweetStore",
		"com.drarivex.shared.engine.tec.TECController",
		"com.drarivex.shared.engine.tec.ContestantsController",
		"com.drarivex.gamecards.engine.GameCardsController",
		"com.drarivex.shared.engine.OAuthController",
		"com.drarivex.game.engine.utils.DJ",
		"com.drarivex.gamecards.engine.utils.GameCardDJ",
		"com.drarivex.core.engine.news.NewsItemStateStore",
		"com.drarivex.core.ui.activities.MainActivity",
	};

	/** Static flags that a new process starts at their declared values. */
	private static final List<String> RESET_FLAGS = Arrays.asList(
		"initialLoaded", "mDebugging", "wasInBackground", "cacheInstallFailed", "mEnableEcho");

	private AppTestSupport() {}

	/** The backend stand-in on its usual port (the one R.string.config_url names). */
	public static BackendStandIn startStandIn() throws Exception {
		return BackendStandIn.start(BackendStandIn.DEFAULT_PORT, new File("stubs/data").getAbsoluteFile());
	}

	/**
	 * Starts the app as a new process: Robolectric keeps static fields from test to test, so the
	 * app's singletons and flags are put back to their unloaded state, then the Application named in
	 * the manifest is created again.
	 */
	public static Application freshProcess() throws Exception {
		List<Field> holders = new ArrayList<>();
		for (String name : PROCESS_STATE) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
				f.setAccessible(true);
				if (f.getType() == boolean.class && RESET_FLAGS.contains(f.getName())) {
					f.setBoolean(null, startValue(f));
				} else if (f.getType() == c || f.getType() == String.class && f.getName().equals("sID")
						|| f.getName().equals("mSettings")) {
					f.set(null, null);
				}
			}
			for (Class<?> nested : c.getDeclaredClasses()) {
				for (Field f : nested.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						holders.add(f);
					}
				}
			}
		}
		for (Field f : holders) {
			Constructor<?> ctor = f.getType().getDeclaredConstructor();
			ctor.setAccessible(true);
			f.set(null, ctor.newInstance());
		}
		Application app = RuntimeEnvironment.getApplication();
		// onCreate registers BaseApp's lifecycle callbacks again: drop the earlier ones, as a new process would not have them
		Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(app)).clear();
		app.onCreate();
		return app;
	}

	/** A static flag's value in a newly loaded copy of its class, as a new process has it. */
	private static boolean startValue(Field f) throws Exception {
		final Class<?> c = f.getDeclaringClass();
		ClassLoader copy = new ClassLoader(c.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(c.getName())) return super.loadClass(name, resolve);
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		Field start = Class.forName(c.getName(), true, copy).getDeclaredField(f.getName());
		start.setAccessible(true);
		return start.getBoolean(null);
	}

	/** Runs the main looper until the condition holds, for at most 10 s of real time. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Moves the app's clock on, running what falls due on the main looper. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the launcher activity named in the manifest, as the home screen does. */
	public static ActivityController<Activity> launchLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launch).setup();
	}

	/** Builds the activity that the given one asked to start, from the intent it sent. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null
				|| !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup();
	}

	/**
	 * The path from the app's start to its main screen: new process, splash from the manifest,
	 * remote config from the stand-in, the splash's delay, then MainActivity.
	 */
	public static MainActivity startToMain() throws Exception {
		freshProcess();
		Activity splash = launchLauncher().get();
		waitFor("the remote config", () -> Config.getInstance().initialLoaded());
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class).get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A finger tap at the middle of the view as it is laid out, sent through the activity's (or dialog's) window. */
	public static void tap(Window.Callback window, View view) {
		touch(window, view, MotionEvent.ACTION_DOWN);
		touch(window, view, MotionEvent.ACTION_UP);
	}

	/** A finger tap on a control, once it is seen to show whole at a finger's size. */
	public static void tapControl(Activity activity, View view) {
		assertFingerSized(view);
		tap(activity, view);
	}

	/** The control shows, no ancestor clips it, and each side is at least 48dp. */
	public static void assertFingerSized(View view) {
		String name = assertShownWhole(view);
		float min = 48 * view.getResources().getDisplayMetrics().density;
		assertTrue(name + " is " + view.getWidth() + "x" + view.getHeight(), view.getWidth() >= min && view.getHeight() >= min);
	}

	/** The view shows with a size, and no ancestor clips it; gives its id's name. */
	public static String assertShownWhole(View view) {
		String name = view.getResources().getResourceEntryName(view.getId());
		Rect seen = new Rect();
		assertTrue(name + " shown", view.isShown() && view.getGlobalVisibleRect(seen));
		assertEquals(name + " shown whole", new Rect(0, 0, view.getWidth(), view.getHeight()),
				new Rect(0, 0, seen.width(), seen.height()));
		return name;
	}

	/** One finger event (down, up) at the middle of the view, sent through the activity's (or dialog's) window. */
	public static void touch(Window.Callback window, View view, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		window.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A straight swipe, then a two-stroke x, drawn on the view: only the x opens the server settings. */
	public static void swipeThenXOpensServerSettings(Activity activity, View view) {
		stroke(activity, view, 20, 200, 300, 210);
		advance(1000);
		assertNull(shadowOf(activity).getNextStartedActivity());

		stroke(activity, view, 20, 100, 300, 380);
		advance(100);
		stroke(activity, view, 300, 100, 20, 380);
		advance(1000);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServerSettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	/** One finger stroke on the view through the activity's window, as touch events: down, moves every 10 ms, up. */
	private static void stroke(Activity activity, View view, float x0, float y0, float x1, float y1) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 20; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + i * 10, action, at[0] + x0 + (x1 - x0) * i / 20, at[1] + y0 + (y1 - y0) * i / 20, 0);
			activity.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A tap on the adapter row at the position, scrolled into view first. */
	public static void clickRow(AdapterView<?> list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews under a view, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> out = new ArrayList<>();
		collectTexts(root, out);
		return out;
	}

	private static void collectTexts(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
		}
	}
}
