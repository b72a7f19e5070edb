/*
 * Loads raster files into pairs of tables (base name plus _metadata and _rasters) and reads raster
 * images or extents back through native calls, on top of the shared Database connection. Each load
 * runs inside one BEGIN/COMMIT transaction that is rolled back on failure. Loading, raster reads
 * and extent reads lock on the instance, so they never interleave with each other. Dropping and
 * existence checks add the suffixes themselves, so callers pass the bare base name.
 */
package dorvoza;

import android.util.Log;

public class RasterDatabase extends Database {
	
	private static final String RASTERLITE_TABLE_SUFFIX = "_metadata";
	
	private static final String RASTERLITE_RASTERS_TABLE_SUFFIX = "_rasters";
	
	/**
	 * Bounding box of a raster layer as four coordinates, returned by _get_raster_extent and
	 * read-only after construction.
	 */
	public static class LayerExtent {
		
		private double minX;
		
		private double minY;
		
		private double maxX;
		
		private double maxY;

		public LayerExtent(double minX, double minY, double maxX, double maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}
		
		public double getMinX() {
			return minX;
		}

		public double getMinY() {
			return minY;
		}

		public double getMaxX() {
			return maxX;
		}

		public double getMaxY() {
			return maxY;
		}
	}
	
	private final static String TAG = RasterDatabase.class.getSimpleName();
	
	/**
	 * Quality handed to the native loader when the caller gives none.
	 */
	private static final int DEFAULT_QUALITY = 100;
	
	private native void _load_file(String ascFile, String table, int imgType, int epsg, int quality) throws Exception;
	
	private native int _get_raster(String table, double minx, double miny, double maxx, double maxy, int imgType,
            int width, int height,
			byte[] result) throws Exception;
	
	private native LayerExtent _get_raster_extent(String table) throws Exception;

	public void load_file(String ascFile, String table, TileImageType imgType, int epsg) throws Exception {
		load_file(ascFile, table, imgType, epsg, DEFAULT_QUALITY);
	}
	
	public void load_file(String ascFile, String table, TileImageType imgType, int epsg, int quality) throws Exception {
		synchronized (this) {
			// BEGIN before the native load makes all its writes one unit. On any exception,
			// ROLLBACK undoes them, the error is logged and the same exception is rethrown.
			exec("BEGIN", null);
			try {
				_load_file(ascFile, table, imgType.getUnderlayingType(), epsg, quality);
				exec("COMMIT", null);
			} catch (Exception e) {
				exec("ROLLBACK", null);
				Log.e(TAG, "Error loading raster file, performing rollback");
				throw e;
			}
		}
	}
	
	public int get_raster(String table, double minx, double miny, double maxx,
			double maxy, TileImageType imgType, int width, int height, byte[] result)
			throws Exception {
		synchronized (this) {
			// The native call fills the caller's result buffer for the box minx..maxx, miny..maxy
			// at width×height pixels, and its int result is passed back unchanged.
			return _get_raster(table, minx, miny, maxx, maxy, imgType.getUnderlayingType(), width, height, result);
		}
	}
	
	public LayerExtent getRasterExtent( String table ) throws Exception {
		synchronized (this) {
			return _get_raster_extent(table);
		}
	}
	
	public void drop_table(String table) throws Exception {
		// Order matters: the spatial index and the geometry registration on the _metadata table's
		// 'geometry' column are removed before that table is dropped, and the _rasters table is
		// dropped last. An exception stops the sequence at the step that failed.
		String disableIndex = "SELECT DisableSpatialIndex('" + table + RASTERLITE_TABLE_SUFFIX + "', 'geometry')";
		String discardGeometry = "SELECT DiscardGeometryColumn('" + table +  RASTERLITE_TABLE_SUFFIX + "', 'geometry')";
		String dropTable = "DROP TABLE " + table + RASTERLITE_TABLE_SUFFIX;
		String dropRasterTable = "DROP TABLE " + table + RASTERLITE_RASTERS_TABLE_SUFFIX;
		exec(disableIndex, null);
		exec(discardGeometry, null);
		exec(dropTable, null);
		exec(dropRasterTable, null);
	}
	
	public boolean table_exists( String table ) {
		StringBuilder sb = new StringBuilder();
		// Checks only for the _metadata table; the _rasters table is not looked up.
		sb.append("SELECT name FROM sqlite_master WHERE type='table' AND name='");
		sb.append(table).append(RASTERLITE_TABLE_SUFFIX).append("';");
		
		Stmt stmt = null;
		try {
			try {
				stmt = prepare(sb.toString());
				// True when sqlite_master returns a row. Any exception is logged and reported as
				// false instead of being thrown.
				return stmt.step();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while checking for table: " + e.getMessage());
			return false;
		}
	}
}
