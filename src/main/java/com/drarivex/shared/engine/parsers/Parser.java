package com.drarivex.shared.engine.parsers;

import java.io.InputStream;

/**
 * Turns a response body into a Result.
 */
public interface Parser<Result> {

	/**
	 * Any failure to read or parse the body is reported as a ParseException.
	 */
	class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException(String message) {
			super(message);
		}

		public ParseException(Throwable cause) {
			super(cause);
		}

		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * @param inputStream the body; left open, the caller closes it
	 * @param encoding    the charset of the body
	 * @param json_array  true if the body is a top-level JSON array, false for a JSON object
	 */
	Result parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException;
}
