package com.drarivex.core.ui.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.standin.BackendStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.android.controller.ActivityController;

/**
 * Test helper of the latest-news and social tests, on top of AppTestSupport: the stand-in shared by
 * a test class, MainActivity with a bottom tab tapped, and reading / tapping adapter rows.
 */
final class StandInRun {

	static final int NO_TAB = 0;
	static final int LATEST_TAB = R.id.ic_tab_latest;
	static final int SOCIAL_TAB = R.id.ic_tab_social;

	private static BackendStandIn sStandIn;

	private StandInRun() {
	}

	static void start() throws Exception {
		sStandIn = AppTestSupport.startStandIn();
	}

	/** The stand-in serving a copy of stubs/data, which it returns for the test to change. */
	static Path startOnCopy() throws Exception {
		Path data = new File("stubs/data").toPath();
		Path copy = Files.createTempDirectory("standin-data");
		try (Stream<Path> paths = Files.walk(data)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (!p.equals(data)) Files.copy(p, copy.resolve(data.relativize(p).toString()));
			}
		}
		sStandIn = BackendStandIn.start(BackendStandIn.DEFAULT_PORT, copy.toFile());
		return copy;
	}

	/** From now on the path answers with the given data file (see BackendStandIn.setAnswer); null restores it. */
	static void answer(String path, String dataFile) {
		sStandIn.setAnswer(path, dataFile);
	}

	static void stop() {
		if (sStandIn != null) {
			sStandIn.stop();
			sStandIn = null;
		}
	}

	/** The app from its start to MainActivity, then the given bottom tab (R.id.ic_tab_*) tapped. */
	static MainActivity startMain(int tabId) throws Exception {
		sStandIn.clearRequests();
		MainActivity main = AppTestSupport.startToMain();
		if (tabId != NO_TAB) {
			main.findViewById(tabId).performClick();
			idle();
		}
		return main;
	}

	/**
	 * As startMain, keeping MainActivity's controller, with the splash closed as Android closes it
	 * once it has finished: for a test that leaves the app and comes back.
	 */
	static ActivityController<MainActivity> startMainController(int tabId) throws Exception {
		sStandIn.clearRequests();
		AppTestSupport.freshProcess();
		ActivityController<Activity> splash = AppTestSupport.launchLauncher();
		AppTestSupport.waitFor("the remote config", () -> Config.getInstance().initialLoaded());
		AppTestSupport.advance(2000);
		ActivityController<MainActivity> main = AppTestSupport.follow(splash.get(), MainActivity.class);
		splash.pause().stop().destroy();
		idle();
		main.get().findViewById(tabId).performClick();
		idle();
		return main;
	}

	/** Texts that the adapter's rows show in the view with the given id; rows without it skipped. */
	static List<String> rowTexts(AdapterView<?> list, int textId) {
		List<String> texts = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, (ViewGroup) list);
			TextView text = row == null ? null : (TextView) row.findViewById(textId);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** Requests the stand-in received whose path starts with the prefix, oldest first. */
	static List<BackendStandIn.Request> received(String pathPrefix) {
		return sStandIn.getRequests(pathPrefix);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String string(int resId) {
		return AppContextProvider.getContext().getString(resId);
	}
}
