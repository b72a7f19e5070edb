/*
 * Wraps a native library that stores and reads image tiles in a database. Callers pass SQL text
 * with long arguments, and the Java methods add checks or convert results before or after the
 * native call. open must run first: it opens the file natively and then switches the journal to
 * WAL. Bitmaps are checked for size and format before they reach native code, and close also runs
 * from finalize.
 */
package dorvoza;

import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

public class CacheDatabase {
	protected native void _clearCache(String storeSql, long[] whereArgs);

	protected native int countRows(String sql, long[] whereArgs) throws Exception;

	private native int _isTileInDb(String existsSql, long[] whereArgs) throws Exception;

	private native void _storeRowBytes(String storeSql, byte[] imgData, long[] whereArgs) throws Exception;

	private native void _storeRow(String storeSql, Bitmap img, long[] whereArgs) throws Exception;

	protected native void execSQL(String query) throws Exception;

	private native JniBitmapHolder _retrieveRow(String retrieveSql, long[] whereArgs, int tileSize) throws Exception;

	protected native JniTileWrapper[] retrieveRows(String retrieveSql, String whereSql, long[] whereArgs, int tileSize)
            throws Exception;

	private native void _open(String database) throws Exception;

	private native void _close();

	private native void cleanup();

	private long dbHandle;

	static {
		// Runs when the class is first initialized, so the native methods are bound before any of
		// them can be called.
		System.loadLibrary("cache_db");
	}

	protected void open(String database) throws Exception {
		_open(database);
		// Runs after _open because it needs the open connection; WAL mode lets readers go on while
		// a writer writes.
		execSQL("PRAGMA journal_mode = WAL;");
	}

	public void close() {
		_close();
	}

	protected boolean isTileInDb(String existsSql, long[] whereArgs) throws Exception {
		// A native result of 0 is reported as true; any other value is reported as false.
		return _isTileInDb(existsSql, whereArgs) == 0;
	}

	protected void storeRow(String storeSql, byte[] imgData, long[] whereArgs) throws Exception {
		_storeRowBytes(storeSql, imgData, whereArgs);
	}

    protected void storeRow(String storeSql, Bitmap tileImage, long[] whereArgs, int tileSize) throws Exception {
        // A null bitmap skips the check and goes to native code as is. Otherwise a tileSize of 256
        // needs a 256×256 ARGB_8888 bitmap, and anything else throws.
        if (tileImage != null && (
                tileImage.getWidth() != tileSize || tileImage.getHeight() != tileSize
                || !Bitmap.Config.ARGB_8888.equals(tileImage.getConfig()))) {
            throw new Exception("Invalid bitmap format");
        }
		_storeRow(storeSql, tileImage, whereArgs);
	}

	protected JniBitmapHolder retrieveRow(String retrieveSql, long[] whereArgs, int tileSize) throws Exception {
		return _retrieveRow(retrieveSql, whereArgs, tileSize);
	}

	@Override
	protected void finalize() throws Throwable {
		// Calls close when the object is finalized, so _close also runs for instances that were
		// never closed by hand.
		close();
		super.finalize();
	}
}
