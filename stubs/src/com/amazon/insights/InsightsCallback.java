/*
 * Stand-in for Amazon Insights (com.amazon.insights.InsightsCallback): receives the result of a
 * request. onError writes the error to the device log; overriding callers call it through super.
 */
package com.amazon.insights;

import android.util.Log;

import com.amazon.insights.error.InsightsError;

public abstract class InsightsCallback<T> {
    public abstract void onComplete(T result);

    public void onError(InsightsError error) {
        Log.e("AmazonInsights", "Request failed: " + error.getMessage());
    }
}
