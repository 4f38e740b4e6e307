/*
 * Reports handled exceptions and tags crash reports with a user id.
 */
package com.drarivex.shared.engine.analytics;

/**
 * Crash logger
 */
public interface CrashLogger {
    void onHandledException(Exception e);

    void setUserId(String userId);
}
