package pl.com.norveno.android.tileproviders;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The cache database file of the vector tiles drawn from the AML database; a meta database upgrade deletes it.
 */
public class AMLDatabaseCache {

	/**
	 * Deletes the cache file and its rollback journal; returns true if either file was deleted.
	 */
	public synchronized static boolean deleteDbFile() {
		String cacheDbPath = AppProperties.getInstance().getCachePath() + CacheDbExtensions.AML.dbExtension;
		boolean wasAnyFileDeleted = new File(cacheDbPath).delete();
		return new File(cacheDbPath + "-journal").delete() || wasAnyFileDeleted;
	}
}
