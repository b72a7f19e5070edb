/*
 * A map loader that, before loading with database initialization, migrates the old vector
 * database. If the configured vector database file is missing and data_db.sqlite in the external
 * files directory can be renamed to it, it performs the cleanup. That cleanup deletes the meta
 * directory and every remaining file whose name starts with data_db, clears the saved map CRS and
 * map id, and carries the old scale setting over as the last map scale.
 */
package pl.com.norveno.android.apps.mlas.maptools;

import android.util.DisplayMetrics;

import java.io.File;
import java.io.FilenameFilter;

import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;

public class MLasMiniLoader extends MapLoader {
	private static final String OLD_DATA_FILE = "data_db.sqlite";

	public MLasMiniLoader(MetaDatabaseHelper helper, MapView mapView,
			MapLoader.OnLoadFinishListener loadFinishListener, DisplayMetrics metrics,
			MLasMainActivity appContext, boolean initializeDatabases,
			int requestedMapId) {
		super(helper, mapView, loadFinishListener, metrics, appContext, initializeDatabases, requestedMapId);
	}

	@Override
	protected void onBeforeLoader(boolean initDb) {
		if (initDb) {
			String dbPath = activity.getExternalFilesDir(null).getAbsolutePath();
			File metaDb = new File(dbPath, "meta");
			File oldVectorDb = new File(dbPath, OLD_DATA_FILE);
			File vectorDb = new File(AppProperties.getInstance().getVectorDbPath());
			// The cleanup runs only when the rename succeeds. A failed rename leaves every file
			// and setting untouched, and the check runs again on the next load.
			if (!vectorDb.exists() && oldVectorDb.exists() && oldVectorDb.renameTo(vectorDb)) {
				if (metaDb.exists()&& metaDb.isDirectory()) {
					FileHelper.deleteDirectoryWithContent(metaDb);
				}
				File oldFilesDir = new File(dbPath);
				FilenameFilter filter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						// After the rename, this matches leftover files that share the data_db
						// prefix.
						return filename.startsWith("data_db");
					}
				};
				File[] cacheFiles = oldFilesDir.listFiles(filter);
				for (File file: cacheFiles) {
					file.delete();
				}
				// The invalid values clear the stored CRS and map selection, and the last scale is
				// taken from the old scale setting.
				AppProperties.getInstance().setSelectedMapCrs(AppProperties.INVALID_MAP_CRS);
				AppProperties.getInstance().setSelectedMapId(AppProperties.INVALID_MAP_ID);
				AppProperties.getInstance().setLastMapScale(AppProperties.getInstance().getOldMapScale());
			}
		}
	}

}
