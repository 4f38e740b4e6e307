/*
 * Stand-in for Amazon Insights (com.amazon.insights.InsightsHandler): what a request returns. The
 * stand-in's answers are ready at once, so setCallback delivers the result straight away.
 */
package com.amazon.insights;

public class InsightsHandler<T> {
    private final T mResult;

    InsightsHandler(T result) {
        mResult = result;
    }

    public void setCallback(InsightsCallback<T> callback) {
        callback.onComplete(mResult);
    }
}
