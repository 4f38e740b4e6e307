package com.drarivex.homecoach;

import android.os.Looper;
import android.view.View;

import com.drarivex.core.R;
import com.drarivex.core.engine.requests.RawConfigRequest;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.requests.EventHandler;
import com.drarivex.game.playalong.GameController;
import com.drarivex.homecoach.ui.HomeCoachFragment;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Play-along test helpers: the app started from its served config against the backend stand-in,
 * the HOMECOACH tab, choosing which state the stand-in's poll serves, and bounded waits that keep
 * the main looper running.
 */
public final class PlayAlongTestSupport {

	/** The play-along state poll: host + api + slug + server-poll-state. */
	public static final String STATE_PATH = "/api/2/voice2016/state/";

	private PlayAlongTestSupport() {
	}

	/** Runs the main looper (and its clock) until the condition holds, failing after 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Loads the config from the stand-in, as the splash screen does, then starts MainActivity (its
	 * default tab is HOMECOACH) and waits for the anonymous OAuth sign-in.
	 */
	public static ActivityController<MainActivity> startApp() {
		new RawConfigRequest().doLoadRawConfig();
		waitFor("served config", () -> SharedConfig.getInstance().initialLoaded() && GameConfig.getInstance().initialLoaded());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("OAuth sign-in", () -> OAuthController.getInstance().Consumer() != null
				&& OAuthController.getInstance().Consumer().getToken() != null);
		return controller;
	}

	public static HomeCoachFragment homeCoach(MainActivity activity) {
		return (HomeCoachFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static GameController activeController(HomeCoachFragment fragment) {
		return ReflectionHelpers.getField(fragment, "mActiveController");
	}

	/** Makes the stand-in's poll answer with stubs/data/playalong/{state}.json and polls at once. */
	public static void serveState(BackendStandIn standIn, HomeCoachFragment fragment, String state) {
		standIn.setAnswer(STATE_PATH, state == null ? null : "playalong/" + state + ".json");
		fragment.startPollTimer(true);
	}

	/** Serves a state, dismisses the intro the show opens with, and waits for the state's screen. */
	public static GameController showState(BackendStandIn standIn, HomeCoachFragment fragment, String state,
			Class<? extends GameController> screen) {
		serveState(standIn, fragment, state);
		waitFor(state + " screen", () -> {
			GameController active = activeController(fragment);
			EventHandler events = ReflectionHelpers.getField(fragment, "mEventHandler");
			if (screen.isInstance(active) && events.getLastEvent() != null && state.equals(events.getLastEvent().state)) {
				return true;
			}
			View banner = fragment.getView().findViewById(R.id.live_playalong_banner);
			if (banner != null && banner.isShown() && banner.isEnabled()) {
				banner.performClick();
			}
			return false;
		});
		return activeController(fragment);
	}

	public static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}
}
