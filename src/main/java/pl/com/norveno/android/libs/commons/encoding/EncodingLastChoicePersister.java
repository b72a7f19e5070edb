/*
 * Keeps one encoding code in a private SharedPreferences file: setLastPickedCode overwrites it and
 * getLastPickedEncodingCode reads it back.
 */
package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the character encoding picked last.
 */
public class EncodingLastChoicePersister {

	private static final String PREFS_NAME = "encoding_last_choice";
	private static final String KEY_CODE = "code";

	/**
	 * The encoding picked last, or null.
	 */
	public static String getLastPickedEncodingCode(Context context) {
		return prefs(context).getString(KEY_CODE, null);
	}

	public static void setLastPickedCode(Context context, String code) {
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// new code, so a read right after sees it.
		prefs(context).edit().putString(KEY_CODE, code).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
