/*
 * Keeps cached tiles in one SQLite tiles table per file, for its subclasses. The constructor opens
 * the file named by the project's cache path plus an extension and creates the table. The
 * synchronized methods then read, write and clear rows keyed by owner id and tile id, always
 * binding the owner id first. Database errors in the reading and storing methods are logged and
 * answered with false, null or a partial result, while the constructor rethrows them.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import dorvoza.CacheDatabase;
import dorvoza.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A tile cache kept in one SQLite file beside the project's cache path: PNG images keyed by the
 * owner (layer or map) id and the tile id. A row with a NULL image marks a tile known to be empty.
 */
abstract class TileDatabaseCache extends CacheDatabase {

    private static final String TAG = TileDatabaseCache.class.getSimpleName();

    /**
     * Size hint for the decoder; a stored PNG carries its own size.
     */
    private static final int TILE_SIZE = 256;

    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS tiles (owner_id INTEGER NOT NULL,"
            + " tile_id INTEGER NOT NULL, image BLOB, PRIMARY KEY (owner_id, tile_id))";

    private static final String WHERE_TILE = " WHERE owner_id = ? AND tile_id = ?";

    /**
     * The image comes first so that the shared args array, owner id then tile id, fills the last
     * two placeholders. INSERT OR REPLACE overwrites a row with the same primary key, so storing a
     * tile twice keeps only the latest image.
     */
    private static final String STORE_SQL = "INSERT OR REPLACE INTO tiles (image, owner_id, tile_id) VALUES (?, ?, ?)";

    protected TileDatabaseCache(String dbExtension) {
        String path = getDbPath(dbExtension);
        try {
            open(path);
            execSQL(CREATE_SQL);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot open tile cache " + path + ": " + e.getMessage());
            // Throwing means no half-open cache is handed out: a getInstance that calls this
            // constructor leaves its instance unset and tries again on its next call.
            throw new IllegalStateException(e);
        }
    }

    protected static String getDbPath(String dbExtension) {
        return AppProperties.getInstance().getCachePath() + dbExtension;
    }

    protected static boolean deleteDbFile(String dbExtension) {
        File dbFile = new File(getDbPath(dbExtension));
        // The -wal and -shm files are SQLite's write-ahead companions and their delete results are
        // ignored. The return value is true when the main file is gone afterwards.
        new File(dbFile.getPath() + "-wal").delete();
        new File(dbFile.getPath() + "-shm").delete();
        return !dbFile.exists() || dbFile.delete();
    }

    public synchronized boolean isTileInDB(TileUrl url, int ownerId) {
        try {
            return isTileInDb("SELECT 1 FROM tiles" + WHERE_TILE, args(url, ownerId));
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot check tile " + url + ": " + e.getMessage());
            // A failed check answers false, so callers treat the tile as not cached.
            return false;
        }
    }

    protected synchronized JniBitmapHolder getHolder(TileUrl url, int ownerId) {
        try {
            return retrieveRow("SELECT image FROM tiles" + WHERE_TILE, args(url, ownerId), TILE_SIZE);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot read tile " + url + ": " + e.getMessage());
            return null;
        }
    }

    protected synchronized void store(TileUrl url, int ownerId, byte[] imageData) {
        try {
            storeRow(STORE_SQL, imageData, args(url, ownerId));
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot store tile " + url + ": " + e.getMessage());
        }
    }

    /**
     * A null tile is stored as empty.
     */
    protected synchronized void store(TileUrl url, int ownerId, Bitmap tile) {
        try {
            storeRow(STORE_SQL, tile, args(url, ownerId), tile != null ? tile.getWidth() : TILE_SIZE);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot store tile " + url + ": " + e.getMessage());
        }
    }

    /**
     * The stored ones of the tiles asked for; a tile stored as empty maps to null.
     */
    public synchronized TreeMap<TileUrl, JniBitmapHolder> getTilesArray(List<TileUrl> tileUrls, int ownerId) {
        // A tile absent from the result was never stored, while a key mapped to null was stored as
        // empty.
        TreeMap<TileUrl, JniBitmapHolder> result = new TreeMap<TileUrl, JniBitmapHolder>();
        if (tileUrls.isEmpty()) {
            return result;
        }
        HashMap<Long, TileUrl> byId = new HashMap<Long, TileUrl>();
        // For tiles 5 and 9 of owner 3, args become {3, 5, 9} and the clause ends "IN (?, ?)".
        StringBuilder where = new StringBuilder("WHERE owner_id = ? AND tile_id IN (");
        long[] args = new long[tileUrls.size() + 1];
        args[0] = ownerId;
        for (int i = 0; i < tileUrls.size(); i++) {
            TileUrl url = tileUrls.get(i);
            // A repeated tile id keeps the last TileUrl given for it and adds another placeholder,
            // and SQL IN still returns that row once.
            byId.put(url.getTileId(), url);
            args[i + 1] = url.getTileId();
            where.append(i == 0 ? "?" : ", ?");
        }
        where.append(")");
        try {
            for (JniTileWrapper tile : retrieveRows("SELECT tile_id, image FROM tiles", where.toString(), args, TILE_SIZE)) {
                result.put(byId.get(tile.getTileId()), tile.getHolder());
            }
        } catch (dorvoza.Exception e) {
            // A failed query is logged and the map is returned with only the entries put before
            // the failure.
            Log.e(TAG, "Cannot read tiles: " + e.getMessage());
        }
        return result;
    }

    protected synchronized void clear(int ownerId) {
        _clearCache("DELETE FROM tiles WHERE owner_id = ?", new long[] { ownerId });
    }

    private static long[] args(TileUrl url, int ownerId) {
        return new long[] { ownerId, url.getTileId() };
    }
}
