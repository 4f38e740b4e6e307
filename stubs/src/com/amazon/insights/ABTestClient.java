/*
 * Stand-in for Amazon Insights (com.amazon.insights.ABTestClient): no A/B service is reached, so
 * every requested project gets its default variation, whose variables all answer their defaults.
 */
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class ABTestClient {
    ABTestClient() {
    }

    public InsightsHandler<VariationSet> getVariations(String... projectNames) {
        Map<String, Variation> variations = new HashMap<String, Variation>();
        for (String projectName : projectNames) {
            variations.put(projectName, new Variation());
        }
        return new InsightsHandler<VariationSet>(new VariationSet(variations));
    }
}
