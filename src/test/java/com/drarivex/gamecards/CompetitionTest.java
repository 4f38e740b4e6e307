/*
 * Starts the competition screen straight from an intent and waits for its WebView to report the
 * form page as last loaded. It then hands the screen's WebViewClient two submission URLs, as the
 * page's submit would. The first has an email with no at sign: it must only raise the
 * invalid-email toast, and no POST may be recorded. The second has a percent-encoded valid email:
 * it must lead to the thanks page and a single JSON POST of the decoded fields. Each test builds
 * its own CardGameSupport, and tearDown releases it.
 */
package com.drarivex.gamecards;

import static com.drarivex.gamecards.CardGameSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarivex.gamecards.ui.activities.CompetitionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The competition entry. Nothing in the app opens CompetitionActivity, so it is started
 * the way Android would start it from its manifest entry. The form page
 * (stubs/data/pages/competition.html) submits to the competition link, which the screen's own
 * WebViewClient catches.
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {
	private static final String FORM = "http://127.0.0.1:18080/pages/competition.html";
	private static final String THANKS = "http://127.0.0.1:18080/pages/competition-thanks.html";

	private CardGameSupport mApp;

	@After
	public void tearDown() {
		if (mApp != null) mApp.tearDown();
	}

	@Test
	public void competitionFormRefusesABadEmailAndPostsAGoodEntry() throws Exception {
		mApp = new CardGameSupport();
		mApp.startApp();
		CompetitionActivity competition = mApp.launch(new Intent(RuntimeEnvironment.getApplication(), CompetitionActivity.class), CompetitionActivity.class);
		WebView form = (WebView) competition.findViewById(R.id.webview_enter_competition);
		waitFor("the form page", () -> FORM.equals(shadowOf(form).getLastLoadedUrl()));

		// Calling shouldOverrideUrlLoading directly takes the place of the page's submit; the
		// screen reads the fields from this query string.
		shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, FORM + "?name=Sam+Smith&email=sam-at-example");
		assertEquals(competition.getString(R.string.no_valid_email_entered), ShadowToast.getTextOfLatestToast());
		// An empty list of recorded POSTs shows the bad entry was refused before any request went
		// out.
		assertTrue(mApp.requests("POST", "/api/2/competition/").isEmpty());

		shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, FORM + "?name=Sam+Smith&email=sam%40example.com");
		waitFor("the thanks page", () -> THANKS.equals(shadowOf(form).getLastLoadedUrl()));
		// The expected body shows the query was decoded first: '+' became a space and %40 became
		// '@'.
		assertEquals("{\"name\":\"Sam Smith\",\"email\":\"sam@example.com\"}", mApp.requests("POST", "/api/2/competition/").get(0).body);
	}
}
