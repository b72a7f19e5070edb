/*
 * Supplies map tiles for the single visible TMS layer of the current map, taking them from a local
 * tile database cache or downloading them over HTTP. The constructor requires exactly one visible
 * TMS layer and loads its data, and addWorkerTask queues one WorkerTask for each pending tile.
 * Each task gives an empty tile for zooms outside the layer range. For virtual zoom levels it uses
 * the parent tile at the layer's maximum zoom and cuts out the needed part. It tries the database
 * cache, gives an empty tile in offline mode, and otherwise blocks in downloadSingleTile on the
 * URL from prepareUrl.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TMSProvider extends BaseTileProvider {
	private static final String TAG = TMSProvider.class.getSimpleName();
	/**
	 * Passed to the HTTP client as its retry count, with CONNECTION_TIMEOUT_DEFAULT in
	 * milliseconds as the timeout.
	 */
	private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
	private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;
	
	/**
	 * Result codes of downloadSingleTile; ERROR is also its starting value, so a wait interrupted
	 * before any callback reports an error.
	 */
	public final static int IMAGE_DOWNLOAD_OK = 0;
	public final static int IMAGE_DOWNLOAD_TIMEOUT = 1;
	public final static int IMAGE_DOWNLOAD_ERROR = 2;

	private final static boolean DEBUG = false;

	private MapLayer tmsLayer;

	protected TMSProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit,
	        BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
	        RejectedExecutionHandler handler,TileProviderCallbackHandler callbackHandler,
	        int currentMapId, int layerCacheSize) {
		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
		try {
			List<MapLayer> visibleTmsLayers = QueryHelper.getVisibleMapLayersByType(helper 
					, currentMapId, Layer.LayerType.TMS);
			// Zero layers and several layers are both rejected, since every task works against the
			// one tmsLayer.
			if (visibleTmsLayers.size() > 1) {
				throw new IllegalStateException("Only one TMS layer may be visible at a time");
			}
			if (visibleTmsLayers.isEmpty()) {
				throw new IllegalStateException("Do not instantiate TMSProvider if no TMS layer is visible");
			}
			tmsLayer = visibleTmsLayers.get(0);
			QueryHelper.getLayerData(helper, tmsLayer.getLayer());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate TMSProvider due to layer list error: " + e.getMessage());
		}
	}
		
	/**
	 * Returns true only when the map has at least one visible TMS layer; a query error is logged
	 * and yields false.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
		boolean isNeeded = false;
		try {
			if (QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.TMS).isEmpty() == false) {
				isNeeded = true;
			}
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if TMSProvider is needed: "+ e.getMessage());
		}
		return isNeeded;
	}
	
	@Override
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(
			List<TileUrl> toGetFromDb) {
		// Bulk lookup of the listed tiles in the database cache, keyed by this layer's id.
		return TMSDatabaseCache.getInstance().getTilesArray(
				toGetFromDb, tmsLayer.getLayer().getId());
	}
	
	@Override
	protected String getUrlMapType(){
		return "TMS";
	}
	
	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		boolean result = false;
		// After recycling, no new tasks are queued and false is returned.
		if (isRecycled() == false) {
			result = putTaskIfNotInQueue(tileUrl);
			if (result) {
				execute(new WorkerTask(tileUrl));
			}
		}
		return result;
	}

	@Override
	protected void recycleProvider() { 
		super.recycleProvider();
	}
	
	/**
	 * Fills the {z}, {x} and {y} placeholders of the layer's URL template. For example, with 8
	 * tile rows and layer type 2, tile row 2 becomes 8 - (2 + 1) = 5.
	 */
	public static String prepareUrl(LayerTms layerTms, TileUrl tileUrl, MapViewSettings mapViewSettings) {
		String geoUrl = layerTms.getUrl();
		int y = tileUrl.getTileY();
		// TMS count Y from bottom left, while other services from top left
		if (layerTms.getType().intValue() == 2) {
			y = mapViewSettings.getYTilesCount() - (y + 1);
		}							
		geoUrl = geoUrl.replace("{z}", "" + tileUrl.getZoom());
		geoUrl = geoUrl.replace("{x}", "" + tileUrl.getTileX());
		geoUrl = geoUrl.replace("{y}", "" + y);
		return geoUrl;
	}
	
	/**
	 * Performs one blocking GET and decodes the response straight into target, so on success the
	 * caller's bitmap already holds the image. The layer's extra headers are added to the given
	 * client before the request.
	 */
	public static int downloadSingleTile(SyncHttpClient client, String url, final TileUrl tileUrl, 
			final int layerId, LayerTms layerTms, final int tileSize, final Bitmap target) {
		// Starts with no permits, so acquire below blocks until one of the callbacks releases it.
		final Semaphore semaphore = new Semaphore(0);
		final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
		Set<LayerTms.TmsExtraHeader> headerSet = layerTms.getExtraHeadersAsSet();
		for (LayerTms.TmsExtraHeader extraHeader: headerSet) {
			client.addHeader(extraHeader.getHeaderName(), extraHeader.getHeaderValue());
		}
		AsyncHttpResponseHandler responseHandler = new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] imageData) {
            	if (imageData != null && imageData.length > 0){
            		BitmapFactory.Options opts = new BitmapFactory.Options();
            		opts.inMutable = true;
            		// inBitmap makes the decoder reuse target's memory instead of allocating, and
            		// target's config is requested to match it.
            		opts.inBitmap = target;
            		opts.inSampleSize = 1;
            		opts.inPreferredConfig = target.getConfig();

            		Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
					if (bmp != null) {
						// Only data that decoded to a bitmap is written to the database cache, so
						// later requests for this tile are served without a download.
						TMSDatabaseCache.getInstance().addTileDataToDB(tileUrl, layerId, imageData);
						downloadResult.set(IMAGE_DOWNLOAD_OK);
					} else {
						downloadResult.set(IMAGE_DOWNLOAD_ERROR);
					}
				} else {
					downloadResult.set(IMAGE_DOWNLOAD_ERROR);
				}
                semaphore.release();
            }

            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseData, Throwable error) {
            	// The cause, not the error itself, is checked. Only connect and socket timeouts
            	// count as TIMEOUT, and any other failure counts as ERROR.
            	if (error.getCause() instanceof ConnectTimeoutException
            			|| error.getCause() instanceof SocketTimeoutException) {
            		downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
            	} else {
            		downloadResult.set(IMAGE_DOWNLOAD_ERROR);
            	}
            	semaphore.release();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
		};
		// Synchronous mode runs the callbacks on the calling thread rather than posting them
		// elsewhere.
		responseHandler.setUseSynchronousMode(true);
		client.get(url, responseHandler);
		try {
			// If interrupted, whatever downloadResult holds is returned, which is ERROR unless a
			// callback already set it.
			semaphore.acquire();
        } catch (InterruptedException e) {
               	Log.w(TAG, "Interrupted, not waiting for download to finish");
        }
		return downloadResult.get();
	}
	
	@Override
	public String getProviderType() {
		return TMSProvider.TAG;
	}

	class WorkerTask implements Runnable {
		private TileUrl requestedTileUrl;

		public WorkerTask(TileUrl tileUrl){
			requestedTileUrl = tileUrl;
		}

		/**
		 * Stores an empty tile under the given url, sends the callback and removes the task; used
		 * for out-of-range zooms and for offline mode.
		 */
		private void handleWithEmptyTile(TileUrl realTileUrl) {
			putEmptyTileInCache(realTileUrl);
			sendCallbackUrlMessage(realTileUrl);
			removeTask(realTileUrl);
		}
		
		@Override
		public void run() {
			if (isRecycled() == false) {
				LayerTms layerTms = ((LayerTms) tmsLayer.getLayer().getData());

				boolean isVirtualTile = false;
				if (layerTms.zoomLevelExeedsRange(requestedTileUrl.getZoom())) {
					handleWithEmptyTile(requestedTileUrl);
					return;
				}

				TileUrl realTileUrl;
				// For a virtual level the data comes from the parent tile at the layer's maximum
				// zoom, and isVirtualTile marks that the result must be cut and scaled before
				// caching.
				if (layerTms.isVirtualLevel(requestedTileUrl.getZoom())) {
					realTileUrl = mapViewSettings.calculateParentTileUrlFromTile(requestedTileUrl, layerTms.getZoomMax()); 
					isVirtualTile = true;
				} else {
					realTileUrl = requestedTileUrl; 
				}

				// A database hit ends the task without network access. The holder becomes a bitmap
				// only when a part must be cut from it; otherwise it goes into the cache as it is.
				if (TMSDatabaseCache.getInstance().isTileInDB(realTileUrl, tmsLayer.getLayer().getId())) {
					JniBitmapHolder holder = TMSDatabaseCache.getInstance().getHolderFromDB(realTileUrl, tmsLayer.getLayer().getId());
					if (isVirtualTile) {
						Bitmap realTile = holder.getBitmapAndFree();
						getScaledPartOfParentTile(realTileUrl, realTile, tileSize);
						putBitmapInCache(requestedTileUrl, realTile);
					} else {
						putHolderInCache(requestedTileUrl, holder);
					}
					sendCallbackUrlMessage(requestedTileUrl);
					removeTask(requestedTileUrl);
					return;				
				}

				// With no cached data and no network allowed, the tile is filled empty.
				if (isOfflineMode()) {
					handleWithEmptyTile(requestedTileUrl);
					return;
				}

				String geoUrl = prepareUrl(layerTms, realTileUrl, mapViewSettings);

				if (isRecycled() == false) {
					SyncHttpClient client = new SyncHttpClient();
					client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);
					Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
					int result = downloadSingleTile(client, geoUrl, realTileUrl
							, tmsLayer.getLayer().getId(), layerTms, tileSize, target);
					// On a timeout or an error nothing is cached and no callback is sent; only the
					// task is removed, so a later request can try again.
					if (result == IMAGE_DOWNLOAD_TIMEOUT) {
						Log.i(TAG, "Timeout on "+ geoUrl);
					} else if (result == IMAGE_DOWNLOAD_OK) {
						if (isRecycled() == false) {
							if (isVirtualTile) {
								getScaledPartOfParentTile(realTileUrl, target, tileSize);
								putBitmapInCache(requestedTileUrl, target);
							} else {
								putBitmapInCache(requestedTileUrl, target);
							}
							sendCallbackUrlMessage(requestedTileUrl);	
						}
					}					
					// The bitmap is returned to the pool and the task removed for every download
					// outcome.
					TemporaryBitmapPool.getInstance().pushBitmap(target);
					removeTask(requestedTileUrl);
				}				
			}
		}

		/**
		 * Copies the parent tile into a pooled temporary bitmap, because the same bitmap is both
		 * the source and the target. It then clears the target and draws the rectangle from
		 * getScreenOffsetOfChildTile, stretched over the full bmpSize square.
		 */
		private void getScaledPartOfParentTile(TileUrl tileUrl, Bitmap targetBitmap, int bmpSize) {
			Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);
			Canvas tempBitmapCanvas = new Canvas(tempBitmap);
			tempBitmapCanvas.drawBitmap(targetBitmap, 0, 0, null);
			targetBitmap.eraseColor(Color.TRANSPARENT);
			Canvas targetBitmapCanvas = new Canvas(targetBitmap);
			targetBitmapCanvas.drawBitmap(tempBitmap, mapViewSettings.getScreenOffsetOfChildTile(requestedTileUrl, tileUrl),
					new Rect(0, 0, bmpSize, bmpSize), null);
			TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
		}
	}
}
