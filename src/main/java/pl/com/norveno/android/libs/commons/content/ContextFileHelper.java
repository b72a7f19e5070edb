package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public final class ContextFileHelper {

	private ContextFileHelper() {
	}

	/** The app's external files folder, or its internal one when external is false or not mounted. */
	public static File getRootDir(Context context, boolean external) {
		File dir = external ? context.getExternalFilesDir(null) : null;
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir;
	}
}
