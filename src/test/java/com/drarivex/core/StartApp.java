package com.drarivex.core;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.adapters.NavigationListAdapter;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.standin.BackendStandIn;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command: starts the backend stand-in, starts the app the way Android does (the
 * Application named in the manifest, then its launcher activity, which loads the remote config and
 * opens MainActivity) under Robolectric, and prints what the main screen shows.
 * Runs only when asked (-Dstart=true, or through main()), so the test suite skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final String[] TABS = {"ic_tab_homecoach", "ic_tab_yourteam", "ic_tab_social", "ic_tab_latest"};

	public static void main(String[] args) {
		System.setProperty("start", "true");
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Assume.assumeTrue("start with -Dstart=true", Boolean.getBoolean("start"));
		BackendStandIn standIn = AppTestSupport.startStandIn();
		try {
			MainActivity main = AppTestSupport.startToMain();
			AppTestSupport.waitFor("the anonymous sign-in", () -> OAuthController.getInstance().Consumer() != null);
			System.out.println("== Backend stand-in answered:");
			for (BackendStandIn.Request r : standIn.getRequests()) {
				System.out.println("  " + r);
			}
			System.out.println("== Screen: " + main.getClass().getName());
			System.out.println("Visible texts:");
			for (String t : AppTestSupport.visibleTexts(main.getWindow().getDecorView())) {
				System.out.println("  " + t);
			}
			System.out.println("Tab content: " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
			System.out.println("Tabs:");
			for (String tab : TABS) {
				View v = main.findViewById(main.getResources().getIdentifier(tab, "id", main.getPackageName()));
				if (v != null) {
					System.out.println("  " + tab + (v.isSelected() ? " (selected)" : ""));
				}
			}
			System.out.println("Drawer:");
			ListAdapter drawer = ((ListView) main.findViewById(R.id.option_list)).getAdapter();
			for (int i = 0; i < drawer.getCount(); i++) {
				System.out.println("  " + ((NavigationListAdapter.NavbarButtonEntry) drawer.getItem(i)).title);
			}
		} finally {
			standIn.stop();
		}
	}
}
