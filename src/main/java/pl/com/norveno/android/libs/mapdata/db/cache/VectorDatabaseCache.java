package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Rendered vector tiles, per map; cleared when the map's vector layers or styles change.
 */
public class VectorDatabaseCache extends TileDatabaseCache {

    private static final String TAG = VectorDatabaseCache.class.getSimpleName();

    private static final String DB_EXTENSION = "_vector.sqlite";

    private static VectorDatabaseCache mInstance = null;

    public static synchronized VectorDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new VectorDatabaseCache();
        }
        return mInstance;
    }

    /**
     * Closes the cache and removes its file; the next getInstance starts an empty one.
     */
    public static synchronized boolean deleteDbFile() {
        if (mInstance != null) {
            mInstance.close();
            mInstance = null;
        }
        return deleteDbFile(DB_EXTENSION);
    }

    /**
     * Closes the cache; the next getInstance opens it at the project's cache path.
     */
    public static synchronized void closeDbInstance() {
        if (mInstance != null) {
            mInstance.close();
            mInstance = null;
        }
    }

    private VectorDatabaseCache() {
        super(DB_EXTENSION);
    }

    public void addTileToDB(TileUrl url, int mapId, Bitmap tile) {
        store(url, mapId, tile);
    }

    public void addEmptyTileToDB(TileUrl url, int mapId) {
        store(url, mapId, (Bitmap) null);
    }

    public JniBitmapHolder getTileFromDB(TileUrl url, int mapId) {
        return getHolder(url, mapId);
    }

    public void clearCacheForMap(int mapId) {
        clear(mapId);
    }

    public synchronized void clearCache() {
        try {
            execSQL("DELETE FROM tiles");
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot clear cache: " + e.getMessage());
        }
    }
}
