/*
 * Sends handled exceptions and the user id to Crashlytics. A flag read once from the
 * enable_crashlytics boolean resource at construction gates both methods, which do nothing when it
 * is false.
 */
package com.drarivex.shared.engine.analytics;

import com.crashlytics.android.Crashlytics;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

public class CrashlyticsLogger implements CrashLogger {
    Boolean enabled = false;
    public CrashlyticsLogger() {
        enabled = AppContextProvider.getContext().getResources().getBoolean(R.bool.enable_crashlytics);
    }

    @Override
    public void onHandledException(Exception e) {
        if(enabled)
            Crashlytics.logException(e);
    }

    @Override
    public void setUserId(String userId) {
        if(enabled)
            Crashlytics.setUserIdentifier(userId);
    }

}
