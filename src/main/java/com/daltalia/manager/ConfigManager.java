package com.daltalia.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings in SharedPreferences, keyed by the text of a string resource. The context is
 * read only when the instance is first created.
 */
public class ConfigManager {
	private static ConfigManager instance;
	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * Only the first caller's context is used, and it is reduced to the application context.
	 */
	public static ConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigManager();
			instance.mContext = context.getApplicationContext();
			instance.mPrefs = instance.mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		return instance;
	}

	/**
	 * Returns the stored value typed like the default, or the default when nothing is stored.
	 */
	public Object get(int keyResId, Object defValue) {
		String key = mContext.getString(keyResId);
		if (defValue instanceof Boolean) {
			return mPrefs.getBoolean(key, (Boolean) defValue);
		}
		if (defValue instanceof Integer) {
			return mPrefs.getInt(key, (Integer) defValue);
		}
		// Any other default goes through String.valueOf, so a null default reads back as the text
		// "null".
		return mPrefs.getString(key, String.valueOf(defValue));
	}

	public void set(int keyResId, boolean value) {
		// commit writes the value before returning.
		mPrefs.edit().putBoolean(mContext.getString(keyResId), value).commit();
	}
}
