/*
 * Holds one process-wide Context in a static field; getContext returns null until setContext runs.
 */
package com.drarivex.shared.engine;

import android.content.Context;

public class AppContextProvider {

	public static Context sContext = null;
	
	public static void setContext(Context context) {
		AppContextProvider.sContext = context;
	}
	
	public static Context getContext() {
		return sContext;
	}
	
}
