/*
 * Reads the whole stream in the given encoding into a single JSONObject, ignoring json_array, and
 * wraps any failure, such as text that is not a JSON object, in a ParseException.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.Utils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Parser implementation that transforms the http-response into a JSONObject.
 */
public class MyRawJSONObjectParser implements Parser<JSONObject> {

	@Override
	public JSONObject parse(final InputStream inputStream, final String encoding, final boolean json_array) throws ParseException {
		try {
			return new JSONObject(Utils.drainInputStream(inputStream, encoding));

		} catch (Exception e) {
			throw new ParseException(e); 
		}
	}
}
