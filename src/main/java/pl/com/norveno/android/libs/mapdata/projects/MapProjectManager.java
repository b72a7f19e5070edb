package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.util.Log;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Opens a project: a folder under the projects path that holds the meta, vector and raster
 * databases and the tile caches of one reference system.
 */
public class MapProjectManager {

	private static final String TAG = MapProjectManager.class.getSimpleName();

	public interface OnProjectOpenedListener {
		void onProjectOpened(String projectName);
	}

	public static final OnProjectOpenedListener NO_LISTENER = new OnProjectOpenedListener() {
		@Override
		public void onProjectOpened(String projectName) {
		}
	};

	/**
	 * Points the database and cache paths at the project's folder, creating it (with epsg as its
	 * reference system) when it is new.
	 */
	public static void openProject(String projectName, int epsg, Context context, OnProjectOpenedListener listener) {
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(context);
		}
		AppProperties properties = AppProperties.getInstance();
		properties.initProperties(context);
		properties.changeProject(context, projectName, epsg);
		Log.d(TAG, "Opened project " + projectName + " in " + properties.getBaseFilePath());
		listener.onProjectOpened(projectName);
	}
}
