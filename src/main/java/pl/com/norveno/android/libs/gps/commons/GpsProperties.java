package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the GPS sources (e.g. the Bluetooth receiver's address), kept as strings in their
 * own preferences file. getInstance returns null until initInstance runs.
 */
public class GpsProperties {

	private static final String PREFS_NAME = "gps_preferences";

	private static GpsProperties instance = null;

	private final SharedPreferences preferences;

	private GpsProperties(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void initInstance(Context context) {
		instance = new GpsProperties(context.getApplicationContext());
	}

	public static synchronized GpsProperties getInstance() {
		return instance;
	}

	/** The stored value, or null when there is none. */
	public String getPreference(String key) {
		return preferences.getString(key, null);
	}

	public void putPreference(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void putPreference(String key, boolean value) {
		putPreference(key, String.valueOf(value));
	}
}
