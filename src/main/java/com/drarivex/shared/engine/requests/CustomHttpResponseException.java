/*
 * An IOException that also carries an HTTP status code. OAuthServerRequest.execute throws it for
 * any response code outside 200–299, and its catch block reads the code back.
 */
package com.drarivex.shared.engine.requests;

import java.io.IOException;

public class CustomHttpResponseException extends IOException {

	private int mStatusCode;

	public int getStatusCode() {
		return mStatusCode;
	}
	/**
	 * Only the two-argument constructor yields an exception; each other constructor throws
	 * RuntimeException instead.
	 */
	public CustomHttpResponseException() { throw new RuntimeException("Constructor"); }
	public CustomHttpResponseException(int statusCode, String lineFormat) { super(lineFormat); mStatusCode = statusCode; }
	public CustomHttpResponseException(String detailMessage) { throw new RuntimeException(detailMessage); }
	public CustomHttpResponseException(Throwable throwable) { throw new RuntimeException("message: " + throwable.getMessage()); }
	public CustomHttpResponseException(String detailMessage, Throwable throwable) { throw new RuntimeException("message: " + detailMessage); }
}
