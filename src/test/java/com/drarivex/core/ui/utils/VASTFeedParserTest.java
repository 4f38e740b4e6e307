/*
 * Parses VAST feeds with VASTFeedParser and checks the VideoItem it returns. For the served
 * preroll file, the test sets the active network first, because the media file chosen depends on
 * the connection type. For input that is not XML, or a VAST feed with no advert, the test checks
 * that the parser returns an item marked failed instead of throwing.
 */
package com.drarivex.core.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The advert rules the video screen rests on: which media file of the served VAST preroll
 * is played, and that a feed that is not VAST marks the advert slot failed so it is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class VASTFeedParserTest {

	/**
	 * This is the preroll file the server serves, read straight from the stub data.
	 */
	private static final String PREROLL = "stubs/data/vast/android/preroll/_/_.xml";

	/**
	 * Marks a connected network of the given type as active, which is what the parser consults
	 * when choosing a media file.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static VideoItem parse(InputStream in) throws Exception {
		// Try-with-resources closes the stream even when parsing throws.
		try (InputStream stream = in) {
			return new VASTFeedParser().parse(stream);
		}
	}

	@Test
	public void servedPrerollPlaysTheMediaFileForTheConnection() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		VideoItem wifi = parse(new FileInputStream(PREROLL));
		assertFalse(wifi.hasFailed);
		assertTrue(wifi.isAd);
		// Adverts are not seekable.
		assertFalse(wifi.allowSeek);
		assertEquals("http://127.0.0.1:18080/media/preroll.mp4", wifi.url);
		assertEquals("00:00:10", wifi.duration);
		assertEquals(Arrays.asList("http://127.0.0.1:18080/vast/track/start"), wifi.trackStartURLs);
		assertEquals(Arrays.asList("http://127.0.0.1:18080/vast/track/impression"), wifi.impressionItvURLs);

		network(ConnectivityManager.TYPE_MOBILE);
		// On a mobile connection, the same feed gives the 3gp-encoded file instead.
		assertEquals("http://127.0.0.1:18080/media/preroll-3gp.mp4", parse(new FileInputStream(PREROLL)).url);
	}

	@Test
	public void aFeedWithoutAnAdvertMarksTheSlotFailed() throws Exception {
		// Text that is not XML marks the slot failed rather than throwing to the caller.
		assertTrue(parse(new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8))).hasFailed);
		// VAST's own "no advert" answer
		assertTrue(parse(new ByteArrayInputStream("<VAST version=\"2.0\"></VAST>".getBytes(StandardCharsets.UTF_8))).hasFailed);
	}
}
