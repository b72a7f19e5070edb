package pl.com.norveno.android.tileproviders;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The cache database file of the raster tiles of the ARS map servers; a meta database upgrade deletes it.
 */
public class ARSDatabaseCache {

	/**
	 * Deletes the cache file and its rollback journal; returns true if either file was deleted.
	 */
	public synchronized static boolean deleteDbFile() {
		String cacheDbPath = AppProperties.getInstance().getCachePath() + CacheDbExtensions.ARS.dbExtension;
		boolean wasAnyFileDeleted = new File(cacheDbPath).delete();
		return new File(cacheDbPath + "-journal").delete() || wasAnyFileDeleted;
	}
}
