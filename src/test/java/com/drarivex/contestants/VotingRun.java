package com.drarivex.contestants;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.ContestantsActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.tec.ContestantsController;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.VotingHistoryItem;
import com.drarivex.standin.BackendStandIn;
import com.drarivex.standin.TecStandIn;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;
import com.sybenor.SDK.TEC;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper of the contestant and voting tests: the backend and TEC stand-ins, and the app run
 * from its start until it has set up voting.
 */
final class VotingRun {

	static BackendStandIn sBackend;
	static TecStandIn sTec;

	private VotingRun() {
	}

	static void startStandIns() throws Exception {
		sBackend = AppTestSupport.startStandIn();
		sTec = TecStandIn.start();
	}

	static void stopStandIns() {
		if (sBackend != null) sBackend.stop();
		if (sTec != null) sTec.stop();
		sBackend = null;
		sTec = null;
	}

	/** startApp, then waits until the TEC stand-in's vars are in as well. */
	static ActivityController<MainActivity> startWithVoting() throws Exception {
		ActivityController<MainActivity> main = startApp();
		waitForTec("TEC set up", () ->
				TECController.getInstance().getTECStatus() == TECController.TECStatus.StatusNotRegistered);
		return main;
	}

	/**
	 * Starts the app from its launcher (splash, served config, MainActivity): its first start is
	 * where it initialises TEC and loads the contestant feed. Waits until the served contestants
	 * are in.
	 */
	static ActivityController<MainActivity> startApp() throws Exception {
		AppTestSupport.freshProcess();
		freshTecSdk();
		ActivityController<Activity> splash = AppTestSupport.launchLauncher();
		AppTestSupport.waitFor("the remote config", () -> Config.getInstance().initialLoaded());
		AppTestSupport.advance(2000);
		ActivityController<MainActivity> main = AppTestSupport.follow(splash.get(), MainActivity.class);
		splash.pause().stop().destroy();
		AppTestSupport.waitFor("the contestant feed", () -> ContestantsController.getInstance().getContestants() != null);
		return main;
	}

	/**
	 * AppTestSupport.waitFor for what arrives over TEC's socket. AndroidAsync's event loop can miss
	 * the wake-up for work queued from another thread (its selectNow clears a wake-up that lands
	 * just before it, and the loop then blocks with that work queued), so each round also posts an
	 * empty task to the loop, which wakes it again.
	 */
	static void waitForTec(String what, BooleanSupplier condition) throws InterruptedException {
		AppTestSupport.waitFor(what, () -> {
			AsyncServer.getDefault().post(() -> { });
			return condition.getAsBoolean();
		});
	}

	/** The contestant at this index tapped in the Latest tab's contestant strip: the carousel it opens. */
	static ContestantsActivity openContestant(MainActivity main, int index) throws InterruptedException {
		main.findViewById(R.id.ic_tab_latest).performClick();
		idle();
		TwoWayView strip = (TwoWayView) main.findViewById(R.id.contestant_scrollview);
		AppTestSupport.waitFor("the contestant strip", () -> strip.getChildCount() > index);
		AppTestSupport.clickRow(strip, index);
		ContestantsActivity activity = AppTestSupport.follow(main, ContestantsActivity.class).get();
		idle();
		return activity;
	}

	/** The types of the voting history rows, oldest first. */
	static List<VotingHistoryItem.TECVotingItemType> historyTypes() {
		List<VotingHistoryItem.TECVotingItemType> types = new ArrayList<>();
		for (VotingHistoryItem item : TECController.getInstance().getTECHistoryDB().getAllHistory()) {
			types.add(item.mType);
		}
		return types;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The TEC SDK's static state as a new process has it (Robolectric keeps statics from test to
	 * test); the previous test's socket is closed without telling the SDK.
	 */
	private static void freshTecSdk() throws Exception {
		WebSocket old = (WebSocket) get("_webSocket");
		if (old != null) {
			old.setClosedCallback(e -> { });
			old.setEndCallback(e -> { });
			old.close();
		}
		set("_webSocket", null);
		set("_vars", new JSONObject());
		set("_wfeUrl", "");
		set("_connStatus", -1);
		set("_reconnecting", 0);
		set("_wsConnecting", 0);
		set("_userId", "");
		set("_serviceId", "");
		set("_tid", 1);
		set("_lastActivityTime", (int) (System.currentTimeMillis() / 1000L));
		set("_initCb", null);
		set("_cbArray", new HashMap<>());
		set("_onVarRegArray", new HashMap<>());
	}

	private static Object get(String name) throws Exception {
		Field f = TEC.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = TEC.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
