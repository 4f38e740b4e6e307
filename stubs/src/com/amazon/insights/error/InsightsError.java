/*
 * Stand-in for Amazon Insights (com.amazon.insights.error.InsightsError): what a failed request
 * hands to InsightsCallback.onError. The stand-in clients never fail.
 */
package com.amazon.insights.error;

public class InsightsError {
    private final String mMessage;

    public InsightsError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
