/*
 * Stand-in for Amazon Insights (com.amazon.insights.Variation): a project's default variation. It
 * sets no variables, so every variable answers the default the caller gives.
 */
package com.amazon.insights;

public class Variation {
    Variation() {
    }

    public String getVariableAsString(String variableName, String defaultValue) {
        return defaultValue;
    }
}
