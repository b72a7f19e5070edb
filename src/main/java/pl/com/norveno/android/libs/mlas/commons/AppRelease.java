package pl.com.norveno.android.libs.mlas.commons;

import android.util.Log;

/**
 * The release that the app runs as, registered at start.
 */
public final class AppRelease {

	private static final String TAG = AppRelease.class.getSimpleName();

	private static AppReleaseVersion version = null;

	private AppRelease() {
	}

	public static void registerVersion(AppReleaseVersion releaseVersion) {
		Log.d(TAG, "registerVersion: " + releaseVersion.name);
		version = releaseVersion;
	}
}
