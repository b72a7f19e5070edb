package pl.com.norveno.android.libs.mapdata.db.cache;

import com.jni.bitmap_operations.JniBitmapHolder;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Downloaded TMS tiles as the server sent them, per layer.
 */
public class TMSDatabaseCache extends TileDatabaseCache {

    private static final String DB_EXTENSION = "_tms.sqlite";

    private static TMSDatabaseCache mInstance = null;

    public static synchronized TMSDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new TMSDatabaseCache();
        }
        return mInstance;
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

    private TMSDatabaseCache() {
        super(DB_EXTENSION);
    }

    public void addTileDataToDB(TileUrl url, int layerId, byte[] imageData) {
        store(url, layerId, imageData);
    }

    public JniBitmapHolder getHolderFromDB(TileUrl url, int layerId) {
        return getHolder(url, layerId);
    }
}
