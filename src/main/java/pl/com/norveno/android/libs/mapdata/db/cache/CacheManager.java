package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

/**
 * Clears rendered vector tiles once what they were drawn from has changed.
 */
public class CacheManager {

    /**
     * Clears the whole vector tile cache off the main thread.
     */
    public static class ClearVectorCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            VectorDatabaseCache.getInstance().clearCache();
            return null;
        }
    }

    public static void clearVectorCacheForMap(int mapId) {
        VectorDatabaseCache.getInstance().clearCacheForMap(mapId);
    }
}
