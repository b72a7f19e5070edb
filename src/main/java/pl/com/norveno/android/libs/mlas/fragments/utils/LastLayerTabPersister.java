package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the tab of the layer editor that was open last, in the activity's own preferences.
 */
public class LastLayerTabPersister {

	private static final String LAST_TAB_KEY = "lastLayerTab";

	public static int getLastTab(Activity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getInt(LAST_TAB_KEY, 0);
	}

	public static void saveLastTab(Activity activity, int tab) {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt(LAST_TAB_KEY, tab).apply();
	}
}
