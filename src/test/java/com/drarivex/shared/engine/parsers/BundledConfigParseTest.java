/*
 * Checks that the bundled shared config, as loaded at start-up, matches the raw resource file,
 * then drops one attribute from a copy of that file and parses it twice: once with every attribute
 * required, which must fail naming the missing key, and once tolerant, which must succeed with the
 * field left null.
 */
package com.drarivex.shared.engine.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarivex.core.engine.Config;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundledConfigParseTest {

	@Test
	public void bundledParseNeedsEveryAttribute() throws Exception {
		// The object is still the complete bundled file here; it becomes partial only when
		// twitter-hash-tag is removed below, so host is read first and serves both the start-up
		// check and the tolerant-parse check.
		JSONObject partial = new JSONObject(readRaw(com.drarivex.shared.R.raw.sharedconfig));
		final String host = partial.getJSONObject("config").getString("server-access-point");

		// The complete bundled files pass the strict parse the app runs at start-up.
		assertEquals(host, SharedConfig.getInstance().getDefaultConfig().serverAccesspoint);
		assertTrue(Config.getInstance().getDefaultConfig().navMenuOptions.length > 0);

		partial.getJSONObject("config").remove("twitter-hash-tag");
		DefaultSharedConfigParser parser = new DefaultSharedConfigParser(SharedConfigJson.class);
		// The strict flag lives on this parser instance, so the finally block must clear it or the
		// tolerant parse further down would also reject the file.
		parser.setRequireAllAttributes(true);
		try {
			parser.parse(stream(partial), "UTF-8", false);
			fail("a bundled file without twitter-hash-tag must not parse");
		} catch (Parser.ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("twitter-hash-tag"));
		} finally {
			parser.setRequireAllAttributes(false);
		}

		// Outside the bundled parse the same file is accepted, the missing value left unset.
		SharedConfigJson tolerant = parser.parse(stream(partial), "UTF-8", false);
		assertNull(tolerant.twitterHashTag);
		assertEquals(host, tolerant.serverAccesspoint);
	}

	/**
	 * Reads the whole raw resource into a UTF-8 string and closes the stream whether or not
	 * draining succeeds.
	 */
	private static String readRaw(int id) throws Exception {
		try (InputStream is = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
			return Utils.drainInputStream(is, "UTF-8");
		}
	}

	private static InputStream stream(JSONObject json) {
		return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
