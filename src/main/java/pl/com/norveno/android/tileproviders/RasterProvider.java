/*
 * Renders map tiles from a local raster database by compositing every visible raster layer of the
 * current map into one bitmap per tile. The constructor opens the database and loads the visible
 * raster layers with their layer data. addWorkerTask then queues a RasterWorkerTask for each tile
 * not already pending, and it runs on the executor inherited from BaseTileProvider. All workers
 * share one byte buffer and the database handle, so the raster read and its decode both happen
 * under one static lock, which recycleProvider also takes before closing the database.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import dorvoza.RasterDatabase;
import dorvoza.TileImageType;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class RasterProvider extends BaseTileProvider {
	private static final String TAG = RasterProvider.class.getSimpleName();		
	static final boolean DEBUG = false;

	/**
	 * Static, so the lock is shared by every RasterProvider instance, not only by the workers of
	 * one; it guards both rasterBuffer and the db handle.
	 */
	private static final Object RASTER_BUFFER_LOCK = new Object();

	private final RasterDatabase db;
	/**
	 * Sized for one tile at four bytes per pixel, e.g. a 256 tile gives 256 * 256 * 4 = 262144
	 * bytes; get_raster writes the encoded PNG into it and returns its length.
	 */
	private byte[] rasterBuffer;
	private final int currentMapCrs;
	private final int tileSize;
	private List<MapLayer> visibleRasterLayers;		
	
	protected RasterProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapViewSettings mapViewSettings,
            TileProviderCallbackHandler callbackHandler, int currentMapId, int currentMapCrs, int layerCacheSize) {
		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
		tileSize = mapViewSettings.tileSize;
		this.currentMapCrs = currentMapCrs;
		rasterBuffer = new byte[tileSize * tileSize * 4];
		db = new RasterDatabase();
		try {
			this.db.open(AppProperties.getInstance().getRasterDbPath(), 1); // open read only
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("Cannot initialize RasterProvider due to database connection error");
		}
		try {
			// The result of getLayerData is not kept; the call is made for each visible layer
			// before any worker reads layer.getLayer().getData().
			visibleRasterLayers = QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.RASTER);
			for (MapLayer layer: visibleRasterLayers) {
				QueryHelper.getLayerData(helper, layer.getLayer());
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
		}
	}
		
	/**
	 * Returns true only when the map has at least one visible raster layer; a query error is
	 * logged and yields false.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
		boolean isNeeded = false;
		try {
			if (QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.RASTER).isEmpty() == false) {
				isNeeded = true;
			}
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if RasterProvider is needed: "+ e.getMessage());
		}
		return isNeeded;
	}
	
	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		boolean result = false;
		// A worker is scheduled only when the tile was not already pending, so repeated requests
		// for one tile do not render it twice.
		result = putTaskIfNotInQueue(tileUrl);
		if(result)
			execute(new RasterWorkerTask(tileUrl));
		return result;
	}
	
	@Override
	protected String getUrlMapType(){
		return "RASTER";
	}

	@Override
	protected void recycleProvider() {
		super.recycleProvider();
		// Closing under the lock means no worker is inside get_raster or decoding the buffer at
		// that moment.
		synchronized (RASTER_BUFFER_LOCK) {
			try {
				db.close();
			} catch (dorvoza.Exception e) {
				Log.e(tag, "Cannot close database connection");
			}
		}
	}
	
	@Override
	public String getProviderType() {
		return RasterProvider.TAG;
	}
		
	/**
	 * One task per tile: draws each matching layer onto one pooled base bitmap in list order, so
	 * later layers are painted over earlier ones.
	 */
	class RasterWorkerTask implements Runnable {
		private TileUrl tileUrl;
		public RasterWorkerTask(TileUrl tileUrl){
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if(!isRecycled()) {
				MapExtent extent = mapViewSettings.calculateExtentOfTile(tileUrl);
				Paint opacityPaint = new Paint();
				Bitmap bmpTile;		
				// The pool hands back the bitmap cleared to transparent, so parts of the tile no
				// layer covers stay see-through.
				Bitmap baseBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
				
				for (MapLayer layer: visibleRasterLayers) {
					// Checked for each layer, so a recycle stops the work between layers.
					if(isRecycled()) {
						break;
					}
					
					LayerRaster rasterLayer = (LayerRaster) layer.getLayer().getData();
					MapExtent layerExtent = MapExtent.fromString(rasterLayer.getDataExtent());
					// Stays -1 when the read is skipped or throws, which keeps the decode below
					// from running.
					int rasterDataSize = -1;

					// A layer is read only if its CRS equals the map's CRS and its data extent
					// intersects the tile extent; other layers never touch the database.
					if (rasterLayer.getCrs() != null 
							&& rasterLayer.getCrs().equals(currentMapCrs)
							&& MapExtent.intersects(extent, layerExtent)) {

						bmpTile = null;
						// one buffer is used , so getting whole sequence protected by lock
						synchronized (RASTER_BUFFER_LOCK) {
							try {
								if(!isRecycled()) {
									rasterDataSize = db.get_raster(rasterLayer.getDataTableName(),
												extent.getMinX(), extent.getMinY(),
												extent.getMaxX(), extent.getMaxY(),
												TileImageType.PNG, tileSize, tileSize, rasterBuffer);
								}
							} catch (dorvoza.Exception e) {
								Log.e(tag, "Error while retrieving raster: " + e.getMessage());
							}
							if (rasterDataSize > 0) {
								// Decoding must happen inside the lock, because the next worker
								// overwrites rasterBuffer as soon as the lock is released.
								bmpTile = BitmapFactory.decodeByteArray(rasterBuffer, 0, rasterDataSize);
							}
						}

						if (bmpTile != null) {
							if(!isRecycled()) {
								opacityPaint.setAlpha(convertAlphaValue(layer.getOpacity()));
								Canvas baseCanvas = new Canvas(baseBitmap);
								baseCanvas.drawBitmap(bmpTile, 0, 0, opacityPaint);
							}
							// The decoded tile is recycled even when it was not drawn, since it
							// only serves as a temporary source.
							bmpTile.recycle();
						}
					}					
				}
				if(!isRecycled()) {
					if (baseBitmap != null) {
						putBitmapInCache(tileUrl, baseBitmap);
					} else {
						putEmptyTileInCache(tileUrl);
					}
					sendCallbackUrlMessage(tileUrl);
				}
				// The base bitmap goes back to the pool and the task is removed whether or not the
				// provider was recycled during the work.
				TemporaryBitmapPool.getInstance().pushBitmap(baseBitmap);
				removeTask(tileUrl);
			}
		}		
	}	
}
