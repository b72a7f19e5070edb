/*
 * Renders vector map layers into square meta tiles on the executor's workers, then slices each
 * into tile-sized pieces stored in the layer cache and the optional database cache. addWorkerTask
 * converts a tile to its meta tile, registers the meta tile id and executes a VectorWorkerTask.
 * The task first tries to load every child tile from the database cache; if that fails, it draws
 * each layer and then the labels, slices the result and finally removes its id. currentlyRunning
 * holds tasks between beforeExecute and afterExecute so clearTasks can flag them cancelled.
 * Working bitmaps are pulled from and pushed back to a shared TemporaryBitmapPool.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.Rule;

public abstract class BaseVectorTileProvider extends BaseTileProvider
{
	private static final String TAG = BaseVectorTileProvider.class.getSimpleName();
	protected static final boolean DEBUG = false;

    protected final TemporaryBitmapPool tempBitmapPool;
    protected final AMLTileRenderer tileRenderer;

    protected final float xdpi;

    /**
     * Holds the same value as the parent's tileSize field, which it hides.
     */
    protected final int tileSize;
    /**
     * Tiles per meta tile side; the drawn bitmap is tileSize × metaTileSize pixels square, for
     * example 256 × 3 = 768.
     */
    protected final int metaTileSize;

    protected Set<Runnable> currentlyRunning = Collections.synchronizedSet(new HashSet<Runnable>());
	/**
	 * Read once at construction from the selected map.
	 */
	protected final int currentMapId;

	protected final MapReferenceSystem mapRefSys;

	protected BaseVectorTileProvider(Context applicationContext, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler rejectedExecutionHandler, MapViewSettings pMapViewSettings, TileProviderCallbackHandler pCallbackHandler, int layerCacheSize) {
		super(applicationContext, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				rejectedExecutionHandler, pMapViewSettings, pCallbackHandler, layerCacheSize);

		mapRefSys = pMapViewSettings.getMapReferenceSystem();

        tileSize = pMapViewSettings.tileSize;
        metaTileSize = pMapViewSettings.metaTileSize;

		xdpi = pMapViewSettings.xdpi;

		tempBitmapPool = TemporaryBitmapPool.getInstance();
        tileRenderer = new AMLTileRenderer();
		currentMapId = AppProperties.getInstance().getSelectedMapId();
	}

	/**
	 * Added before the parent's pause wait, so a task blocked while paused can already be
	 * cancelled by clearTasks.
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		currentlyRunning.add(r);
		super.beforeExecute(t, r);
	}
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		currentlyRunning.remove(r);
	}

	/**
	 * After dropping ids, flags each running VectorWorkerTask as cancelled; iteration holds the
	 * set's monitor, as a synchronized set requires. Other runnables are only logged.
	 */
	@Override
	public void clearTasks() {
		super.clearTasks();
		synchronized (currentlyRunning) {
			for (Runnable task : currentlyRunning) {
				try {
					VectorWorkerTask workerTask = (VectorWorkerTask) task;
					workerTask.cancel();
				} catch (ClassCastException e) {
					Log.e(TAG, "Invalid task on queue, unable to cancel");
				}
			}
		}
	}

    protected abstract List<Rule> getStyleRulesFor(int layerId);
	protected abstract List<MapLayer> getMapLayers();

	protected abstract boolean hasDBCache();

	/**
	 * These database-cache hooks do nothing and report no tiles; loadMetaTileFromDB and
	 * sliceMetaTile call them.
	 */
	protected void addTileToDbCache(TileUrl tileUrl, Bitmap tile) {
		return;
	}
	protected void addEmptyTileToDbCache(TileUrl tileUrl) {
		return;
	}
	protected boolean isTileInDbCache(TileUrl tileUrl) {
		return false;
	}
	protected JniBitmapHolder getTileDataFromDbCache(TileUrl tileUrl)  {
		return null;
	}
	
	/**
	 * Deduplicates by meta tile id, so several child tiles of one meta tile produce a single task;
	 * returns false when recycled or already queued.
	 */
	@Override
	public boolean addWorkerTask(TileUrl tileUrl) {
		if (isRecycled()) {
			return false;
		}
		// recalculate tileUrl -> metaTileUrl
		tileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl);

		boolean added = putTaskIfNotInQueue(tileUrl);
		if (added) {
			this.execute(new VectorWorkerTask(tileUrl));
		}
		return added;
	}

	protected class VectorWorkerTask implements Runnable
	{
		protected TileUrl metaTileUrl;
		protected AtomicBoolean cancelled = new AtomicBoolean(false);

		public VectorWorkerTask(TileUrl metaTileUrl) {
			this.metaTileUrl = metaTileUrl;
		}
		public void cancel() {
			cancelled.set(true);
		}
		protected boolean isCancelled() {
			return isRecycled() || cancelled.get();
		}
		/**
		 * Drops the id when recycled or cancelled but returns true only when recycled; a cancelled
		 * task goes on, stopping at later isCancelled checks, and its final removeTask finds
		 * nothing to remove.
		 */
		private boolean checkIfRecycled() {
			if (isRecycled() || cancelled.get() ) {
				removeTask(metaTileUrl);
			}
			return isRecycled();
		}
		@Override
		public void run() {
			if (checkIfRecycled()) return;

			boolean foundInCache = false;

			// When the database load succeeds, no drawing happens at all.
			if (hasDBCache()) {
				foundInCache = loadMetaTileFromDB(metaTileUrl);
			}
			if (!foundInCache) {
				int mapSrid = AppProperties.getInstance().getSelectedMapCrs();
				int bitmapSize = tileSize * metaTileSize;
				MapExtent targetExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);
				// Every path after this point pushes the bitmap back to the pool, including the
				// recycled early return and the cancelled path.
				Bitmap targetBitmap = tempBitmapPool.pullOrCreateBitmap(bitmapSize, bitmapSize);

				boolean nonEmptyTile = false;
				int zoomLevel = mapViewSettings.getScaleIndex();
				double scaleRatio = mapRefSys.getScaleResolution(zoomLevel);
                List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();

                GeometryCropContext geometryCropContext = new GeometryCropContext(targetExtent);
                Canvas targetCanvas = new Canvas(targetBitmap);
                AMLDrawContext drawContext = new AMLDrawContext(targetCanvas, targetBitmap.getWidth(), targetBitmap.getHeight(), targetExtent);
				AMLDrawOnCanvas drawOnCanvas = new AMLDrawOnCanvas( drawContext);

				int scale = (int)AMLTileRenderer.countScale(targetBitmap.getWidth(), xdpi, targetExtent);

				if (checkIfRecycled()) {
					tempBitmapPool.pushBitmap(targetBitmap);
					return;
				}

				// DoNotContinueException is thrown here on cancellation and is declared by
				// drawGeometriesOnTile; catching it skips labels and slicing but still returns the
				// bitmap.
				try {
					for (MapLayer mapLayer : getMapLayers()) {
						if (isCancelled()) {
							throw new AMLTileRenderer.DoNotContinueException();
						}
						// The tile counts as non-empty if any layer drew something.
						nonEmptyTile |= drawGeometriesOnTile(scale, mapLayer, mapSrid, scaleRatio, targetBitmap, geometriesWithLabel, geometryCropContext, drawOnCanvas);
					}
					if(nonEmptyTile) {
						drawLabelsOnTile(targetExtent, targetBitmap, geometriesWithLabel);
					}
					sliceMetaTile(metaTileUrl, targetBitmap, nonEmptyTile);
				} catch (AMLTileRenderer.DoNotContinueException e) {
					Log.w(TAG, "Thread interrupted, drawing skipped");
				}
				tempBitmapPool.pushBitmap(targetBitmap);
			}

			// Reached on every path except the recycled early returns, which already removed the
			// id in checkIfRecycled.
			removeTask(metaTileUrl);
		}
		protected void drawLabelsOnTile(final MapExtent targetExtent, final Bitmap targetBitmap, final List<AMLGeometriesWithLabels> geometriesWithLabel) {
			//Drawing all labels
			tileRenderer.drawLabelsOnBitmap(targetBitmap, xdpi, targetExtent, geometriesWithLabel);
		}
		/**
		 * A layer with no style is drawn with an empty rule list; the iterator is cleaned up in
		 * finally even when drawing throws. Returns true when something was drawn.
		 */
		protected boolean drawGeometriesOnTile(final int scale, MapLayer mapLayer, int mapSrid, double scaleRatio, final Bitmap targetBitmap, final List<AMLGeometriesWithLabels> geometriesWithLabel, final GeometryCropContext geometryCropContext, final AMLDrawOnCanvas pvPaint) throws AMLTileRenderer.DoNotContinueException {
            LayerVector lt = (LayerVector)mapLayer.getLayer().getData();
			List<Rule> styleRules;
			if( mapLayer.getStyle() != null ) {
				styleRules = getStyleRulesFor( mapLayer.getStyle().getId() );
			} else {
				styleRules = new ArrayList<>();
			}
			DrawableGeometryIterator vectorsIterator = null;
			try {
				vectorsIterator = tileRenderer.getGeometriesToDraw(scaleRatio, mapSrid, pvPaint, styleRules, lt.getDataTableName(), lt, scale, geometryCropContext);
				boolean nothingToDraw = tileRenderer.drawVectorsOnBitmap(scale, styleRules, geometriesWithLabel, vectorsIterator, geometryCropContext, pvPaint, this);
				return !nothingToDraw;
			} finally {
				if (vectorsIterator != null) {
					vectorsIterator.cleanup();
				}
			}
		}

		/**
		 * Walks children row by row, caching and announcing each one found, so a miss partway
		 * leaves earlier children cached while the whole meta tile is redrawn. Returns false on
		 * cancellation.
		 */
		private boolean loadMetaTileFromDB(final TileUrl metaTileUrl) {
			for (int row = 0; row < metaTileSize; row++) {
				for (int col = 0; col < metaTileSize; col++) {
					if (isCancelled()) return false;

					TileUrl childTileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, row, col);
					if (isTileInDbCache(childTileUrl)) {
						JniBitmapHolder tileFromDb = getTileDataFromDbCache(childTileUrl);
						if (tileFromDb != null) {
							putHolderInCache(childTileUrl, tileFromDb);
						} else {
							putEmptyTileInCache(childTileUrl);
						}
						sendCallbackUrlMessage(childTileUrl);
					} else {
						// the meta tile is only taken from the database when all its tiles are there
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * A single tile-sized bitmap is reused for every child; after both cache calls it is
		 * erased to transparent so the next child starts blank.
		 */
		protected void sliceMetaTile(final TileUrl metaTileUrl, Bitmap bmp, boolean nonEmptyTile) {
			if (isCancelled()) return;

			Bitmap slicedBitmap = tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize);

			for (int row = 0; row < metaTileSize; row++) {
				for (int col = 0; col < metaTileSize; col++) {
					if (isCancelled()) {
						tempBitmapPool.pushBitmap(slicedBitmap);
						return;
					}

					TileUrl childTileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, row, col);

					if (nonEmptyTile) {
						// crop
						Canvas slicedCanvas = new Canvas(slicedBitmap);
						// The row index shifts x and the column index shifts y; with tileSize 256,
						// row 1 and col 2, the meta bitmap is drawn at (-256, -512), so its pixels
						// 256–511 across and 512–767 down fill the slice.
						slicedCanvas.drawBitmap(bmp, -row* tileSize, -col* tileSize, null);

						// store in memory cache
						putBitmapInCache(childTileUrl, slicedBitmap);

						// store in database cache
						addTileToDbCache(childTileUrl, slicedBitmap);
						slicedBitmap.eraseColor(Color.TRANSPARENT);
					} else {
						// in case of empty - put them in cache
						putEmptyTileInCache(childTileUrl);
						addEmptyTileToDbCache(childTileUrl);
					}
					// Each child is announced as soon as it is cached, whether it held drawing or
					// was empty.
					sendCallbackUrlMessage(childTileUrl);
				}
			}
			tempBitmapPool.pushBitmap(slicedBitmap);
		}
	}
}
