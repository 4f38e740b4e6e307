/*
 * Stores debug overrides in a private SharedPreferences file named DEBUG_SETTINGS, one key per
 * setting. Each setter commits synchronously. getInstance returns one instance made lazily by a
 * holder class. setContext must receive a non-null Context before any getter or setter runs, since
 * all of them use mPrefs directly.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * DebugSettings Implements a singleton for getting/setting debug parameters
 * 
 */
public class DebugSettings {
	public static final String DEBUG_SETTINGS = "DEBUG_SETTINGS";
	
	public static final String DEBUG_PARAM_HOSTNAME = "DEBUG_PARAM_HOSTNAME";
	public static final String DEBUG_PARAM_SLUG = "DEBUG_PARAM_SLUG";
	public static final String DEBUG_PARAM_DEBUGGING = "DEBUG_PARAM_DEBUGGING";
	public static final String DEBUG_PARAM_CONFIG_URL = "DEBUG_PARAM_CONFIG_URL";
	public static final String DEBUG_PARAM_TEC_SERVICE_ID = "DEBUG_PARAM_TEC_SERVICE_ID";
	public static final String DEBUG_PARAM_OVERRIDE_VOTEVISIBLE = "DEBUG_PARAM_OVERRIDE_VOTEVISIBLE";
	
	private static DebugSettings sInstance = null;
	private SharedPreferences mPrefs;
	
	/**
	 * Loaded on the first getInstance call; JVM class initialization runs once, so only one
	 * instance is ever built here.
	 */
	private static class DebugSettingsHolder {
		static DebugSettings sInstance = new DebugSettings();
	}
	
	public static DebugSettings getInstance() {
		return DebugSettingsHolder.sInstance;
	}
	
	public void setContext(Context context) {
		// A null context is ignored and keeps any preferences already set.
		if(context != null) {
			mPrefs = context.getSharedPreferences(DEBUG_SETTINGS, Context.MODE_PRIVATE);
		}
	}
	
	public void setHostname(String hostname) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(DEBUG_PARAM_HOSTNAME, hostname);
		editor.commit();
	}
	
	public String getHostname() {
		// An unset hostname reads as an empty string; getConfigUrl instead lets the caller choose
		// the default.
		return mPrefs.getString(DEBUG_PARAM_HOSTNAME, "");
	}
	
	public void setSlug(String slug) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(DEBUG_PARAM_SLUG, slug);
		editor.commit();
	}
	
	public String getSlug() {
		return mPrefs.getString(DEBUG_PARAM_SLUG, "");
	}
	
	public void setDebugging(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(DEBUG_PARAM_DEBUGGING, on);
		editor.commit();
	}
	
	public boolean getDebugging() {
		// Both boolean flags read false until set.
		return mPrefs.getBoolean(DEBUG_PARAM_DEBUGGING, false);
	}
	
	public void setConfigUrl(String url) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(DEBUG_PARAM_CONFIG_URL, url);
		editor.commit();
	}
	
	public String getConfigUrl(String defaultUrl) {
		return mPrefs.getString(DEBUG_PARAM_CONFIG_URL, defaultUrl);
	}
	
	public void setTECId(String id) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(DEBUG_PARAM_TEC_SERVICE_ID, id);
		editor.commit();
	}
	
	public String getTECId() {
		return mPrefs.getString(DEBUG_PARAM_TEC_SERVICE_ID, "");
	}
	
	public void setOverrideVoteVisible(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, on);
		editor.commit();
	}
	
	public boolean getOverrideVoteVisible() {
		return mPrefs.getBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, false);
	}
	
}
