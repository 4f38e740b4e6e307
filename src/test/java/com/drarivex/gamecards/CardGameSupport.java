package com.drarivex.gamecards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.ui.adapters.CardAdapter;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.standin.BackendStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app from its launcher against the backend stand-in for the card game tests, and drives
 * the activities it opens. Call {@link #tearDown()} after each test.
 */
final class CardGameSupport {
	private static final long TIMEOUT_MS = 10000;

	private final List<ActivityController<?>> mControllers = new ArrayList<>();
	BackendStandIn standIn;

	/** Starts the stand-in on stubs/data; each pair of arguments replaces one file (path under stubs/data, text). */
	CardGameSupport(String... replacedFiles) throws IOException {
		File dataDir = new File("stubs/data");
		if (replacedFiles.length > 0) {
			Path copy = Files.createTempDirectory("standin-data");
			try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path target = copy.resolve(dataDir.toPath().relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target);
				}
			}
			for (int i = 0; i < replacedFiles.length; i += 2) {
				Files.write(copy.resolve(replacedFiles[i]), replacedFiles[i + 1].getBytes(StandardCharsets.UTF_8));
			}
			dataDir = copy.toFile();
		}
		standIn = BackendStandIn.start(BackendStandIn.DEFAULT_PORT, dataDir);
	}

	/** Launches the splash screen, follows it to the main screen and waits for the anonymous sign-in. */
	MainActivity startApp() {
		Activity splash = launch(new Intent(Intent.ACTION_MAIN), SplashScreenActivity.class);
		Intent next = waitForStarted(splash, MainActivity.class);
		MainActivity main = launch(next, MainActivity.class);
		waitFor("the anonymous sign-in", () -> OAuthController.getInstance().Consumer() != null);
		return main;
	}

	/** Opens the YOUR_TEAM tab with fresh game data from the stand-in and waits until the hub is ready. */
	void openYourTeam(MainActivity main) {
		GameCardsController.getInstance().reloadBaseGameProperties();
		AppTestSupport.tap(main, main.findViewById(R.id.ic_tab_yourteam));
		waitFor("the hub to load", () -> main.findViewById(R.id.layout_main_loading_overlay) != null
				&& main.findViewById(R.id.layout_main_loading_overlay).getVisibility() == View.GONE
				&& GameCardsController.getInstance().getMyHand() != null);
	}

	/** Builds and shows an activity (created, started, resumed and visible). */
	<T extends Activity> T launch(Intent intent, Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		mControllers.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	/** Waits until {@code from} has started an activity of the given type, and returns its intent. */
	Intent waitForStarted(Activity from, Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor("an activity " + type.getSimpleName(), () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	void deliverResult(Activity from, Intent startIntent, Activity finished) {
		assertNotNull(startIntent);
		shadowOf(from).receiveResult(startIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Requests of the given method whose path starts with the prefix. */
	List<BackendStandIn.Request> requests(String method, String pathPrefix) {
		List<BackendStandIn.Request> result = new ArrayList<>();
		for (BackendStandIn.Request r : standIn.getRequests(pathPrefix)) {
			if (r.method.equals(method)) result.add(r);
		}
		return result;
	}

	/** The card the pager shows centred (its current page), as a finger finds it: the page's clickable area. */
	static View centredCard(ViewPager pager) {
		Object current = ((CardAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		View[] found = new View[1];
		waitFor("the centred card's page", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				CardItem page = (CardItem) pager.getChildAt(i);
				if (page.getCard() == current && page.getWidth() > 0) found[0] = page.getClickableArea();
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull("no view " + id, v);
		return ((TextView) v).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (moving its clock on) until the condition holds, or fails after 10 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Destroys every activity this run built (so no screen stays registered with the singletons) and stops the stand-in. */
	void tearDown() {
		for (int i = mControllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = mControllers.get(i);
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished and destroyed by the app
			}
		}
		idle();
		standIn.stop();
	}
}
