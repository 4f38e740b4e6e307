/*
 * Stand-in for Amazon Insights (com.amazon.insights.InsightsCredentials): the public and private
 * key pair that AmazonInsights.newCredentials makes.
 */
package com.amazon.insights;

public class InsightsCredentials {
    private final String mPublicKey;
    private final String mPrivateKey;

    InsightsCredentials(String publicKey, String privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }
}
