/*
 * Base for typed settings kept in a SharedPreferences that the subclass supplies. The constructor
 * captures the shared Context, then calls setDefaultConfig and restoreFromSharedPrefs, so these
 * overrides run before the subclass's own field initializers and constructor body. Each
 * single-value setter commits at once unless a transaction is open; inside one, those setters
 * write nothing, and endTransaction calls saveToSharedPrefs to persist the subclass's state in one
 * go. The overloads that take an Editor only add to it and return it, so callers can batch several
 * puts before one commit.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ConfigBase {

	/**
	 * Only gates the error log for null keys; the put is skipped either way.
	 */
	public static final boolean DEBUG = true;
	
	public static final String SP_NAME = "CONFIG";
	
	public abstract void setDefaultConfig();
	protected abstract void restoreFromSharedPrefs();
	protected abstract void saveToSharedPrefs();
	
	/**
	 * Read once at construction, so AppContextProvider must be given a context before any subclass
	 * is built.
	 */
	private final Context mContext;
	private boolean mInTransaction = false;
	
	public ConfigBase() {
		mContext = AppContextProvider.getContext();
		
		setDefaultConfig();
		restoreFromSharedPrefs();
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * There is no nesting count: two begins and one end close the transaction.
	 */
	public void beginTransaction() {
		mInTransaction = true;
	}
	
	/**
	 * Without a prior begin this does nothing, and saveToSharedPrefs is not called.
	 */
	public void endTransaction() {
		if(mInTransaction) {
			mInTransaction = false;
			saveToSharedPrefs();
		}
	}
	
	protected abstract SharedPreferences getPreferences();

	//
	// Setters - overloaded for all of the primitives
	//
	
	protected String getString(String keyId, String defValue) {
		return getPreferences().getString(keyId, defValue);
	}
	
	/**
	 * During a transaction the value is dropped, not queued; only what saveToSharedPrefs writes at
	 * endTransaction persists.
	 */
	protected void set(String keyId, String value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();
			set(keyId, value, editor).commit();
		}
	}
	
	protected SharedPreferences.Editor set(String keyId, String value, SharedPreferences.Editor editor) {
		// A null key leaves the editor unchanged, so committing it stores nothing.
		if(keyId != null) editor = editor.putString(keyId, value);
		else if(DEBUG) {
			Log.error(this.getClass(), "Can't putString with key name: " + keyId + ", value: " + value);
		}
		return editor;
	}
	
	protected int getInteger(String keyId, int defValue) {
		return getPreferences().getInt(keyId, defValue);
	}
	
	protected void set(String keyId, int value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();
			set(keyId, value, editor).commit();
		}
	}
	
	protected SharedPreferences.Editor set(String keyId, int value, SharedPreferences.Editor editor) {
		if(keyId != null) editor = editor.putInt(keyId, value);
		else {
			if(DEBUG) {
				Log.error(this.getClass(), "Can't putInt with key name: " + keyId + ", value: " + value);
			}
		}
		return editor;
	}
	
	/**
	 * The stored float is widened to double, so a stored 0.1f comes back as 0.10000000149011612.
	 */
	protected double getFloat(String keyId, float defValue) {
		return getPreferences().getFloat(keyId, defValue);
	}
	
	protected void set(String keyId, float value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();
			set(keyId, value, editor).commit();
		}
	}
	
	protected SharedPreferences.Editor set(String keyId, float value, SharedPreferences.Editor editor) {
		if(keyId != null) editor = editor.putFloat(keyId, value);
		else if(DEBUG) {
			Log.error(this.getClass(), "Can't putFloat with key name: " + keyId + ", value: " + value);
		}
		return editor;
	}
	
	protected long getLong(String keyId, long defValue) {
		return getPreferences().getLong(keyId, defValue);
	}
	
	protected void set(String keyId, long value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();
			set(keyId, value, editor).commit();
		}
	}
	
	protected SharedPreferences.Editor set(String keyId, long value, SharedPreferences.Editor editor) {
		if(keyId != null) editor = editor.putLong(keyId, value);
		else if(DEBUG) {
			Log.error(this.getClass(), "Can't putLong with key name: " + keyId + ", value: " + value);
		}
		return editor;
	}
	
	protected boolean getBoolean(String keyId, boolean defValue) {
		return getPreferences().getBoolean(keyId, defValue);
	}
	
	protected void set(String keyId, boolean value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();
			set(keyId, value, editor).commit();
		}
	}
	
	protected SharedPreferences.Editor set(String keyId, boolean value, SharedPreferences.Editor editor) {
		if(keyId != null) editor = editor.putBoolean(keyId, value);
		else if(DEBUG) {
			Log.error(this.getClass(), "Can't putLong with key name: " + keyId + ", value: " + value);
		}
		return editor;
	}

	//
	// Generic get/set
	//
	protected Object get(String keyId, Object defValue) {
		// Picks the getter from defValue's runtime type, so the result has that type, except that
		// Float and Double defaults both return a Double. A null defValue matches no branch and
		// throws NullPointerException in the else branch.
		if(defValue instanceof String) {
			return getString(keyId, (String)defValue);
		} else if(defValue instanceof Integer) {
			return getInteger(keyId, (Integer)defValue);
		} else if(defValue instanceof Long) {
			return getLong(keyId, (Long)defValue);
		} else if(defValue instanceof Float) {
			return getFloat(keyId, (Float)defValue);
		} else if(defValue instanceof Double) {
			double doubleDefValue = (Double)defValue;
			return getFloat(keyId, (float)doubleDefValue);
		} else if(defValue instanceof Boolean) {
			return getBoolean(keyId, (Boolean)defValue);
		} else {
			throw new IllegalArgumentException("Unsupported config type: " + defValue.getClass().getName());
		}
	}
	
	protected void set(String keyId, Object value) {
		if(!mInTransaction) {
			SharedPreferences.Editor editor = getPreferences().edit();

			set(keyId, value, editor).commit();
		}
	}
	
	/**
	 * Double values are narrowed to float before putFloat, so precision beyond float is lost. A
	 * null value reaches the else branch and throws NullPointerException.
	 */
	protected SharedPreferences.Editor set(String keyId, Object value, SharedPreferences.Editor editor) {		
		if(value instanceof String) {
			return set(keyId, (String)value, editor);
		} else if(value instanceof Integer) {
			int integerValue = (Integer)value;
			return set(keyId, integerValue, editor);
		} else if(value instanceof Float) {
			float floatValue = (Float)value;
			return set(keyId, floatValue, editor);
		} else if(value instanceof Double) {
			double doubleValue = (Double)value;
			float floatValue = (float)doubleValue;
			return set(keyId, floatValue, editor);
		} else if(value instanceof Long) {
			long longValue = (Long)value;
			return set(keyId, longValue, editor);
		} else if(value instanceof Boolean) {
			boolean booleanValue = (Boolean)value;
			return set(keyId, booleanValue, editor);
		} else {
			throw new IllegalArgumentException("Unsupported config type: " + value.getClass().getName());
		}
	}
	
}
