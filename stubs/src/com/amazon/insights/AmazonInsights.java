/*
 * Stand-in for Amazon Insights (com.amazon.insights.AmazonInsights): an A/B testing and event
 * service is not rebuilt. The instance hands out an ABTestClient that answers every project with
 * its default variation and an EventClient that keeps recorded events on the device.
 */
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    private final InsightsCredentials mCredentials;
    private final ABTestClient mABTestClient = new ABTestClient();
    private final EventClient mEventClient = new EventClient();

    private AmazonInsights(InsightsCredentials credentials) {
        mCredentials = credentials;
    }

    public static InsightsCredentials newCredentials(String publicKey, String privateKey) {
        return new InsightsCredentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights(credentials);
    }

    public ABTestClient getABTestClient() {
        return mABTestClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
