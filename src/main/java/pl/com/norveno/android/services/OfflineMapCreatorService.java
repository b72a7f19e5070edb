/*
 * Fills the tile caches for an extent as an IntentService. onHandleIntent reads the extent and
 * start level, and createOfflineMap first counts the tile addresses so that progress has a total.
 * It then walks levels, layers and addresses, calling cacheTile for each one. getTileUrls picks
 * the addresses for each layer type, and cacheTile skips tiles already in a database cache and
 * downloads the rest. The static running and stopRequested flags are shared between the worker
 * thread and callers, and stopCreatingMap is honoured between tiles.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TMSProvider;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;
import pl.com.norveno.android.tileproviders.WMSProvider;
import pl.com.norveno.android.tileproviders.WMTSProvider;

/**
 * Downloads into the tile caches the tiles of the visible TMS, WMS and WMTS layers that cover an
 * extent, at every level deeper than the one it is started at, so that the map shows them without
 * a network. WMS layers are fetched as meta tiles, as WMSProvider draws them. Tiles already cached
 * are not fetched again. Progress and the result go out as local broadcasts.
 */
public class OfflineMapCreatorService extends IntentService {

    private static final String TAG = OfflineMapCreatorService.class.getSimpleName();

    /**
     * Passed to SyncHttpClient as its retry count, together with the timeout in milliseconds.
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;

    /**
     * Volatile so that a write made on the worker thread is seen by callers on other threads, and
     * the other way round.
     */
    private static volatile boolean running = false;

    private static volatile boolean stopRequested = false;

    public OfflineMapCreatorService() {
        super(TAG);
    }

    public static boolean isCurrentlyRunning() {
        return running;
    }

    /**
     * Stops a running download after its current tile.
     */
    public static void stopCreatingMap() {
        stopRequested = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        running = true;
        // Cleared at the start of each run, so a stop requested while no run is active does not
        // cancel the next one.
        stopRequested = false;
        boolean createdSuccessfully = false;
        // Paired with releaseHelper in the finally block, so the helper is released even when
        // reading the layers fails.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        try {
            MapExtent mapExtent = intent.getParcelableExtra("mapExtent");
            // initScale is 0 when the extra is absent, so caching then starts at level 1.
            createdSuccessfully = createOfflineMap(helper, intent.getIntExtra("initScale", 0), mapExtent);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read the layers to cache: " + e.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
            running = false;
        }
        // Sent after the finally block, so an SQLException also ends in a broadcast, with
        // createdSuccessfully false; a stopped run also reports false.
        Intent created = new Intent("map:offlineMapCreated");
        created.putExtra("createdSuccessfully", createdSuccessfully);
        LocalBroadcastManager.getInstance(this).sendBroadcast(created);
    }

    /**
     * True when every tile of every level was cached and the run was not stopped.
     */
    private boolean createOfflineMap(MetaDatabaseHelper helper, int initScale, MapExtent mapExtent) throws SQLException {
        MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
        int maxScale = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
        List<MapLayer> layers = QueryHelper.getVisibleNonVectorNonRasterLayers(helper);
        // The counting pass walks the same levels and layers as the download pass, so every
        // progress broadcast carries the total; both passes call getTileUrls, so their lists must
        // agree.
        long totalTiles = 0;
        for (MapLayer mapLayer : layers) {
            // Runs once for each layer before any getTileUrls or cacheTile call, and both of those
            // read layer.getData().
            QueryHelper.getLayerData(helper, mapLayer.getLayer());
            // Levels start after initScale: with initScale 12 and a maximum index of 18, levels 13
            // to 18 are cached. When initScale is at or past the maximum, there are no tiles and
            // the run returns true.
            for (int scale = initScale + 1; scale <= maxScale; scale++) {
                totalTiles += getTileUrls(mapViewSettings, mapLayer, mapExtent, scale).size();
            }
        }
        Log.d(TAG, "Caching " + totalTiles + " tiles of " + layers.size() + " layers, levels " + (initScale + 1) + "-" + maxScale);

        SyncHttpClient client = new SyncHttpClient();
        client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);
        // A WMS meta tile spans WMS_META_TILE_SIZE tiles on each side; with 256 px tiles and a
        // meta size of 3, its bitmap is 768 px.
        int metaTileSizePx = mapViewSettings.tileSize * WMSProvider.WMS_META_TILE_SIZE;
        // Both bitmaps are reused for every download and go back to the pool in the finally block,
        // also on a stop.
        Bitmap tile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(mapViewSettings.tileSize, mapViewSettings.tileSize);
        Bitmap metaTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(metaTileSizePx, metaTileSizePx);
        long currentTile = 0;
        boolean allCached = true;
        try {
            // Levels form the outer loop, so every layer finishes a level before the next, deeper
            // level begins.
            for (int scale = initScale + 1; scale <= maxScale; scale++) {
                for (MapLayer mapLayer : layers) {
                    for (TileUrl tileUrl : getTileUrls(mapViewSettings, mapLayer, mapExtent, scale)) {
                        // Checked before each tile, so a stop takes effect after the tile in
                        // progress, and the result is then false.
                        if (stopRequested) {
                            Log.d(TAG, "Stopped after " + currentTile + " tiles");
                            return false;
                        }
                        // &= keeps the loop going after a failure but remembers it, so a single
                        // failed tile makes the run report false.
                        allCached &= cacheTile(client, mapViewSettings, mapLayer.getLayer(), tileUrl, tile, metaTile);
                        currentTile++;
                        // One broadcast goes out for each tile, including tiles that were already
                        // cached, so currentTile reaches totalTiles on a full run.
                        Intent progress = new Intent("map:offlineMapProgress");
                        progress.putExtra("currentTile", currentTile);
                        progress.putExtra("totalTiles", totalTiles);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
        } finally {
            TemporaryBitmapPool.getInstance().pushBitmap(tile);
            TemporaryBitmapPool.getInstance().pushBitmap(metaTile);
        }
        return allCached;
    }

    /**
     * The tiles of the layer in the extent at the level: meta tiles for WMS, none for the levels
     * that a TMS layer does not serve (its virtual levels are cut from the deepest one it serves).
     */
    private List<TileUrl> getTileUrls(MapViewSettings mapViewSettings, MapLayer mapLayer, MapExtent extent, int scale) {
        Layer layer = mapLayer.getLayer();
        // The layer type is matched by comparing the enum's string form with the stored type
        // string.
        if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
            // For WMS the addresses are meta tiles, with the same pixel size that cacheTile
            // requests.
            return mapViewSettings.calculateMetaTileUrlsForExtentAndScale(extent, scale,
                    mapViewSettings.tileSize * WMSProvider.WMS_META_TILE_SIZE);
        }
        List<TileUrl> tileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(extent, scale);
        if (Layer.LayerType.TMS.toString().equals(layer.getType())) {
            LayerTms layerTms = (LayerTms) layer.getData();
            // TMS levels that are out of range or virtual give an empty list, so those levels are
            // neither counted nor downloaded.
            if (layerTms.zoomLevelExeedsRange(scale) || layerTms.isVirtualLevel(scale)) {
                tileUrls.clear();
            }
        } else {
            // Every layer that is neither WMS nor TMS is taken as WMTS, so its data must be a
            // LayerWmts.
            LayerWmts layerWmts = (LayerWmts) layer.getData();
            // Both bounds are inclusive, so a level equal to getZoomMin or getZoomMax is kept.
            if (scale < layerWmts.getZoomMin() || scale > layerWmts.getZoomMax()) {
                tileUrls.clear();
            }
        }
        return tileUrls;
    }

    /**
     * Downloads the tile into its layer's cache unless it is there already; false if it could not
     * be had.
     */
    private boolean cacheTile(SyncHttpClient client, MapViewSettings mapViewSettings, Layer layer, TileUrl tileUrl,
            Bitmap tile, Bitmap metaTile) {
        int layerId = layer.getId();
        boolean cached;
        if (Layer.LayerType.TMS.toString().equals(layer.getType())) {
            // A tile already in the cache counts as success without a request, so a rerun over the
            // same extent fetches only the missing tiles.
            if (TMSDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
                return true;
            }
            LayerTms layerTms = (LayerTms) layer.getData();
            cached = TMSProvider.downloadSingleTile(client, TMSProvider.prepareUrl(layerTms, tileUrl, mapViewSettings),
                    tileUrl, layerId, layerTms, mapViewSettings.tileSize, tile) == TMSProvider.IMAGE_DOWNLOAD_OK;
        } else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
            // WMS tiles are keyed by the map's selected CRS code, while WMTS tiles use the layer's
            // own CRS; both kinds are looked up in the WMTS database cache.
            int epsg = AppProperties.getInstance().getSelectedMapCrs();
            if (WMTSDatabaseCache.getInstance().isTileInDB(tileUrl, epsg, layerId)) {
                return true;
            }
            MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(tileUrl, WMSProvider.WMS_META_TILE_SIZE);
            String url = WMSProvider.prepareTileUrl((LayerWms) layer.getData(), metaTileExtent,
                    mapViewSettings.tileSize * WMSProvider.WMS_META_TILE_SIZE);
            // The WMS image is downloaded into the meta bitmap, not into the single-tile bitmap.
            cached = WMSProvider.downloadSingleTile(this, client, url, layerId, epsg, tileUrl, metaTile) == WMSProvider.IMAGE_DOWNLOAD_OK;
        } else {
            LayerWmts layerWmts = (LayerWmts) layer.getData();
            if (WMTSDatabaseCache.getInstance().isTileInDB(tileUrl, layerWmts.getCrs(), layerId)) {
                return true;
            }
            // WMTS tiles use WMSProvider's downloader, given a WMTS URL and the layer's CRS.
            cached = WMSProvider.downloadSingleTile(this, client, WMTSProvider.prepareUrl(layerWmts, tileUrl), layerId,
                    layerWmts.getCrs(), tileUrl, tile) == WMSProvider.IMAGE_DOWNLOAD_OK;
        }
        // A failure is only logged here; the caller folds the false into the result of the whole
        // run.
        if (!cached) {
            Log.w(TAG, "Tile " + tileUrl + " of layer " + layerId + " not cached");
        }
        return cached;
    }
}
