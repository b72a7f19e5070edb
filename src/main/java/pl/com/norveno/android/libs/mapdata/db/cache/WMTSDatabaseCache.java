/*
 * Stores map tiles as PNG files under a wmts_cache directory inside the base path from
 * AppProperties, laid out as layerId/epsg/zoom/tileId.png. A tile is written through
 * getTempCacheFile, which creates the zoom directory and returns a temp_ file there.
 * setTempCacheFilePersistent then either discards that file if it is empty or renames it over the
 * final name. isTileInDB and getTileFromDB look up the final file without creating directories,
 * and getTileFromDB decodes it into a caller-supplied bitmap. The singleton's constructor only
 * makes the root directory. The clear methods delete files depth-first, and getCacheSize sums file
 * lengths.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class WMTSDatabaseCache {
    static final String TAG = WMTSDatabaseCache.class.getSimpleName();
    private static final String TEMP_FILE_PREFIX = "temp_";

    /**
     * Shared instance; getInstance, closeDbInstance and deleteDbFile all read or write it while
     * holding the class lock.
     */
    private static WMTSDatabaseCache mInstance = null;

    public static synchronized WMTSDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new WMTSDatabaseCache();
        }
        return mInstance;
    }

    /**
     * Creates the zoom directory on demand so that a file can be written into it. For example,
     * layer 5, EPSG 2180 and zoom 7 give wmts_cache/5/2180/7 under the base path.
     */
    private static File prepareCacheDir(int layerId, int projectionEPSG, TileUrl tileUrl) {
        String cacheSubDir = String.valueOf(layerId) + File.separator + String.valueOf(projectionEPSG) + File.separator + tileUrl.getZoom();

        File cacheDir = new File(getCacheDirPath(), cacheSubDir);

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /**
     * The temp file sits in the same directory as its final name. Tile id 123 gives temp_123.png,
     * which later becomes 123.png.
     */
    private static File prepareTempFile(File subDir, TileUrl tileUrl) {
        File tempFile = new File(subDir, TEMP_FILE_PREFIX + String.valueOf(tileUrl.getTileId()) + ".png");

        return tempFile;
    }

    private static File prepareCacheFile(File subDir, TileUrl tileUrl) {
        File cacheFile = new File(subDir, String.valueOf(tileUrl.getTileId()) + ".png");

        return cacheFile;
    }

    /**
     * Builds the same path as prepareCacheDir plus the other prepareCacheFile, but creates no
     * directories, so a lookup of a missing tile leaves the disk untouched.
     */
    private static File prepareCacheFile(int layerId, int projectionEPSG, TileUrl tileUrl) {
        String cacheFilePath = String.valueOf(layerId) + File.separator + String.valueOf(projectionEPSG) + File.separator + tileUrl.getZoom()
                + File.separator + String.valueOf(tileUrl.getTileId()) + ".png";

        File cacheFile = new File(getCacheDirPath(), cacheFilePath);

        return cacheFile;
    }


    /**
     * Call this before writing a tile. The directory already exists when the returned file is
     * opened for output.
     */
    public File getTempCacheFile(int layerId, int projectionEPSG, TileUrl tileUrl) {
        File cacheSubDir = prepareCacheDir(layerId, projectionEPSG, tileUrl);
        return prepareTempFile(cacheSubDir, tileUrl);
    }

    public static long getCacheSize() {
        File cacheDir = getCacheDir();

        return calculateSizeRec(cacheDir);
    }

    /**
     * Walks the tree depth-first. A path that does not exist counts as 0, a directory is the sum
     * of its children, and a file is its length in bytes.
     */
    private static long calculateSizeRec(File file) {
        long result;

        if (!file.exists()) {
            result = 0;
        } else if (file.isDirectory()) {
            result = 0;
            for (File subFile : file.listFiles()) {
                result += calculateSizeRec(subFile);
            }
        } else {
            result = file.length();
        }

        return result;
    }

    /**
     * A zero-length temp file counts as a failed write and is removed. Otherwise any older copy is
     * deleted first so that the rename lands on a free name.
     */
    public void setTempCacheFilePersistent(int layerId, int projectionEPSG, TileUrl tileUrl, File tempFile) {
        if (tempFile.length() == 0) {
            tempFile.delete();
        } else {
            File cacheSubDir = prepareCacheDir(layerId, projectionEPSG, tileUrl);
            File cacheFile = prepareCacheFile(cacheSubDir, tileUrl);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }

            tempFile.renameTo(cacheFile);
        }
    }

    /**
     * Only makes sure the root cache directory exists. Subdirectories are created per tile when it
     * is written.
     */
    private WMTSDatabaseCache() {
        File cacheDbDir = getCacheDir();
        if (!cacheDbDir.exists()) {
            cacheDbDir.mkdirs();
        }
    }

    /**
     * Read from AppProperties on every call, so a changed base path takes effect at once.
     */
    private static String getCacheDirPath() {
        return AppProperties.getInstance().getBaseFilePath() + File.separator + "wmts_cache";
    }

    public static File getCacheDir() {
        return new File(getCacheDirPath());
    }

    /**
     * Takes srid before layerId, unlike the other methods, and passes them to prepareCacheFile in
     * that method's order.
     */
    public boolean isTileInDB(TileUrl url, int srid, int layerId) {
        File cacheFile = prepareCacheFile(layerId, srid, url);

        return cacheFile.exists();
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. When listFiles returns null, as for a missing path, nothing is deleted, not even
     * the path itself.
     */
    private void clearDirRec(File dirToClear) {
        File[] subDirs = dirToClear.listFiles();
        if (subDirs != null) {
            for (File subDir : subDirs) {
                if (subDir.isDirectory()) {
                    clearDirRec(subDir);
                }

                subDir.delete();
            }

            dirToClear.delete();
        }
    }

    /**
     * Removes only the given projection's tiles. The layer directory is then removed only if no
     * other projection directory is left in it.
     */
    public void clearCacheForLayer(int layerId, int projectionEPSG) {
        File layerCacheDir = new File(getCacheDir(), String.valueOf(layerId));
        File epsgDir = new File(layerCacheDir, String.valueOf(projectionEPSG));
        clearDirRec(epsgDir);

        File[] subdirs = layerCacheDir.listFiles();
        if (subdirs != null && subdirs.length == 0) {
            clearDirRec(layerCacheDir);
        }
    }

    public void clearCache() {
        clearDirRec(getCacheDir());
    }

    /**
     * Decodes at full size (sample size 1) into bitmapProvided's memory, which needs the mutable
     * flag. bitmapProvided must not be null, since its config is read. The result is null when the
     * file is missing or decoding fails.
     */
    public Bitmap getTileFromDB(TileUrl url, int layerId, int srid, Bitmap bitmapProvided) {
        Bitmap bmp = null;

        File cacheFile = prepareCacheFile(layerId, srid, url);
        if (cacheFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inBitmap = bitmapProvided;
            options.inSampleSize=1;
            options.inPreferredConfig = bitmapProvided.getConfig();
            bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
        }

        return bmp;
    }

    /**
     * Drops only the shared reference; tile files stay on disk, and the next getInstance builds a
     * new instance.
     */
    public static synchronized void closeDbInstance() {
        mInstance = null;
    }


    /**
     * Clears the whole tile directory. If no instance exists, getInstance first recreates the root
     * directory, and clearCache then deletes it.
     */
    public static synchronized void deleteDbFile() {
        getInstance().clearCache();
    }
}
