/*
 * Serves the tiles of the single visible WMTS layer of the current map. The constructor finds that
 * layer once. addWorkerTask queues each tile address at most once and runs a WorkerTask on the
 * provider's pool. The task reads the tile from the WMTS tile cache database into a pooled bitmap,
 * and downloads it with a GetTile request when it is missing and the app is not offline. It then
 * stores the tile, or an empty marker, in the layer cache, sends the tile's callback and removes
 * the task.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Tile provider for exactly one visible WMTS layer (OGC GetTile in key-value form). Tiles come
 * from the tile cache when stored there, and are otherwise downloaded and saved to it.
 */
public class WMTSProvider extends BaseTileProvider {
	private static final String TAG = WMTSProvider.class.getSimpleName();
	/**
	 * Passed to the synchronous HTTP client as its retry count, together with the 12000 ms timeout
	 * below.
	 */
	private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
	private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;

	private final MapLayer wmtsLayer;

	protected WMTSProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
			RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler,
			int currentMapId, int layerCacheSize) {
		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
		try {
			List<MapLayer> visibleLayers = QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.WMTS);
			// No visible layer and two or more visible layers both fail here, because every task
			// uses this one layer.
			if (visibleLayers.size() != 1) {
				throw new IllegalStateException("Exactly one WMTS layer must be visible, found " + visibleLayers.size());
			}
			wmtsLayer = visibleLayers.get(0);
			// The result is not kept; each worker task later reads the layer's data through
			// getData() cast to LayerWmts.
			QueryHelper.getLayerData(helper, wmtsLayer.getLayer());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMTSProvider due to layer list error: " + e.getMessage());
		}
	}

	protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
		try {
			// True when at least one WMTS layer is visible; a query failure is logged and counts
			// as not needed.
			return !QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.WMTS).isEmpty();
		} catch (SQLException e) {
			Log.e(TAG, "Cannot check if WMTSProvider is needed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The GetTile request of the tile; the tile matrix is the layer's template with {z} filled in.
	 */
	public static String prepareUrl(LayerWmts layerWmts, TileUrl tileUrl) {
		String baseUrl = layerWmts.getBaseUrl();
		// A base address without a query string gets "?" and one with a query string gets "&". For
		// example, template "L{z}" at zoom 5, column 12, row 7 gives
		// TILEMATRIX=L5&TILEROW=7&TILECOL=12, so the row is the tile's y.
		return baseUrl + (baseUrl.contains("?") ? "&" : "?")
				+ "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&STYLE=default&FORMAT=image/png"
				+ "&LAYER=" + layerWmts.getWmtsLayers()
				+ "&TILEMATRIXSET=" + layerWmts.getTileMatrixSet()
				+ "&TILEMATRIX=" + layerWmts.getTileMatrixTemplate().replace("{z}", String.valueOf(tileUrl.getZoom()))
				+ "&TILEROW=" + tileUrl.getTileY() + "&TILECOL=" + tileUrl.getTileX();
	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	@Override
	protected String getUrlMapType() {
		return "WMTS";
	}

	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		boolean result = false;
		if (!isRecycled()) {
			// A tile that is already queued is not run twice; only a newly added tile gets a task,
			// and the return tells the caller whether one was started.
			result = putTaskIfNotInQueue(tileUrl);
			if (result) {
				execute(new WorkerTask(tileUrl));
			}
		}
		return result;
	}

	class WorkerTask implements Runnable {
		private final TileUrl tileUrl;

		WorkerTask(TileUrl tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if (isRecycled()) {
				return;
			}
			LayerWmts layerWmts = (LayerWmts) wmtsLayer.getLayer().getData();
			int layerId = wmtsLayer.getLayer().getId();
			// A zoom outside the layer's range gets an empty tile.
			if (tileUrl.getZoom() < layerWmts.getZoomMin() || tileUrl.getZoom() > layerWmts.getZoomMax()) {
				// This path returns before any bitmap is pulled from the pool, so it removes the
				// task itself.
				putEmptyTileInCache(tileUrl);
				sendCallbackUrlMessage(tileUrl);
				removeTask(tileUrl);
				return;
			}
			Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			try {
				Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, layerId, layerWmts.getCrs(), target);
				// In offline mode a tile missing from the database is never downloaded and is
				// stored as empty.
				if (bmp == null && !isOfflineMode()) {
					SyncHttpClient client = new SyncHttpClient();
					client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);
					String url = prepareUrl(layerWmts, tileUrl);
					int result = WMSProvider.downloadSingleTile(appContext, client, url, layerId, layerWmts.getCrs(), tileUrl, target);
					if (result == WMSProvider.IMAGE_DOWNLOAD_OK) {
						// The download wrote into target, so the tile that is kept is the pooled
						// bitmap.
						bmp = target;
					} else {
						Log.i(TAG, "Download failed (" + result + ") on " + url);
					}
				}
				// Checked again after the possibly slow download. Leaving here skips the cache and
				// the callback, but finally still returns the bitmap to the pool and removes the
				// task.
				if (isRecycled()) {
					return;
				}
				if (bmp != null) {
					putBitmapInCache(tileUrl, bmp);
				} else {
					// A failed or skipped download is stored as empty too, the same as a zoom
					// outside the layer's range.
					putEmptyTileInCache(tileUrl);
				}
				sendCallbackUrlMessage(tileUrl);
			} finally {
				TemporaryBitmapPool.getInstance().pushBitmap(target);
				removeTask(tileUrl);
			}
		}
	}
}
