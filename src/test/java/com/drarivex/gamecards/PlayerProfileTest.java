/*
 * Opens the player profile from the hub's avatar and waits until the loading layout is gone and
 * all four served avatars are in the grid. It then checks the served name and opens the avatar
 * picker. A tap on the third avatar's lock must keep the picker open and toast the unlock score;
 * picking the second avatar closes the picker. Last, the test renames the player and saves, and
 * exactly one POST must carry the new name and the chosen avatar's URL.
 */
package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.ui.activities.PlayerProfileActivity;
import com.drarivex.standin.BackendStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The player profile from the hub's avatar, against the served profile and avatars
 * (stubs/data/api/2/voice2016/profile.json, stubs/data/api/2/gamecards/voice2016/avatars/_.json:
 * the served score is 120, so the avatars that unlock at 500 and 1000 are served locked).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerProfileTest {
	private static final String AVATARS = "http://127.0.0.1:18080/gamecards/img/";

	private CardGameSupport mApp;

	@After
	public void tearDown() {
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void profileSavesANameAndRefusesALockedAvatar() throws Exception {
		mApp = new CardGameSupport();
		MainActivity main = mApp.startApp();
		mApp.openYourTeam(main);

		AppTestSupport.tap(main, main.findViewById(R.id.avatar));
		// The hub starts the profile for a result, so the intent is read from the next activity
		// started for a result and launched by hand.
		PlayerProfileActivity profile = mApp.launch(shadowOf(main).getNextStartedActivityForResult().intent, PlayerProfileActivity.class);
		GridView avatars = (GridView) profile.findViewById(R.id.gridview_avatars);
		waitFor("the profile and avatars", () -> profile.findViewById(R.id.layout_loading_profile).getVisibility() == View.GONE
				&& avatars.getAdapter().getCount() == 4);
		EditText name = (EditText) profile.findViewById(R.id.edittext_player_name);
		assertEquals("Sam", name.getText().toString());

		View picker = profile.findViewById(R.id.avatar_selection_area);
		AppTestSupport.tap(profile, profile.findViewById(R.id.avatar));
		assertEquals(View.VISIBLE, picker.getVisibility());
		// Adapter position 2 is the third avatar; with the served score of 120 below its unlock
		// score, it must come back locked.
		GameAvatarJson locked = (GameAvatarJson) avatars.getAdapter().getItem(2);
		assertTrue(locked.locked && locked.unlock_score > 120);
		// a finger on the locked avatar meets its lock, which tells the score that unlocks it
		waitFor("the avatars laid out", () -> avatars.getChildCount() == 4);
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition to find the on-screen view.
		View lock = avatars.getChildAt(2 - avatars.getFirstVisiblePosition()).findViewById(R.id.image_lock);
		AppTestSupport.tapControl(profile, lock);
		// The toast is the required_score string followed directly by the avatar's unlock score,
		// with nothing between them.
		assertEquals(profile.getString(R.string.required_score) + locked.unlock_score, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, picker.getVisibility());
		AppTestSupport.clickRow(avatars, 1);
		assertEquals(View.GONE, picker.getVisibility());

		name.setText("Samira");
		AppTestSupport.tap(profile, profile.findViewById(R.id.layout_save_profile));
		waitFor("the profile to be saved", profile::isFinishing);

		List<BackendStandIn.Request> posts = mApp.requests("POST", "/api/2/voice2016/profile/");
		assertEquals(1, posts.size());
		// The posted JSON escapes each slash as a backslash and a slash, so the expected base URL
		// is escaped the same way; the avatar picked at position 1 is avatar2.png.
		assertEquals("{\"avatar_url\":\"" + AVATARS.replace("/", "\\/") + "avatar2.png\",\"name\":\"Samira\"}", posts.get(0).body);
	}
}
