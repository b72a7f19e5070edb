package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Core tile providers class connects all other tiles providers:
 * <ul>
 * <li/>{@link AMLProvider} -- for local databases with vector layers
 * <li/>{@link ARSProvider} -- for online ARS application
 * <li/>{@link TMSProvider} -- for online OSGeo/TMS services
 * <li/>{@link WMTSProvider} -- for online OGC/WMTS services
 * <li/>{@link WMSProvider} -- for online OGC/WMS services
 * <li/>{@link RasterProvider} -- for local/online services with raster layers
 * <li/>{@link TopLayerVectorProvider} -- for vector layers on top of other layers (like measurements)
 * </ul>
 * 
 * It delegates tile requests to workers and all the other providers in order to get the layers in correct order.<br>
 * For details check
 * <ul>
 * <li/>{@link #requestMissingTiles(List)} -- main flow
 * <li/>{@link #getTileFromBitmapCache(TileUrl)} -- for displaying the final overlaid tile
 * </ul>
 * 
 * It provides also memory cache for overlays that where already processed, although memory management is done by {@link TemporaryBitmapPool} class.
 */
public class MainTileProvider extends BaseTileProvider {
	
	static final boolean DEBUG = false;
	static final String TAG = MainTileProvider.class.getSimpleName();
	
	
	private static final int WORK_QUEUE_CAPACITY = 300;
	
	private final ReentrantReadWriteLock providerLock = new ReentrantReadWriteLock();

	/**
	 * Receives results from the sub-providers and schedules composing of the tile.<br>
	 * It also sends empty message to callback handler if all the sub-providers gave up all the tasks 
	 * (according to {@link #getAllTasksSize()})
	 */
	private TileProviderCallbackHandler tileFromProvidersHandle = new TileProviderCallbackHandler() {
		
		@Override
		public void handleMessage(String providerType, int messageType, TileUrl param) {
			if (isRecycled()) 
				return;
			
			// Type 1 from a sub-provider is passed on only when no provider, including this one,
			// still holds tasks, so the callback fires once at the end of a batch.
			if (messageType == 1){
				if (getAllTasksSize() == 0){
					sendCallbackEmptyMessage(1);
				}
			} 
			
			// A non-null tile means a sub-provider has new data for it, so the tile is recomposed
			// from all layer caches.
			if (param != null){
				execute(new MainWorkerTask(param));
			}
		}
	};

	private final ReentrantReadWriteLock bitmapCacheLock = new ReentrantReadWriteLock();
	private BitmapLruCache bitmapCacheInstance;
	protected final int currentMapId;
	protected final int currentMapCrs;

	private ARSProvider arsProvider;
	private WMSProvider wmsProvider;
	private TMSProvider tmsProvider;
	private WMTSProvider wmtsProvider;
	private RasterProvider rasterProvider;
	private AMLProvider amlProvider;
	private TopLayerVectorProvider topLayerVectorProvider;

	private ArrayList<BaseTileProvider> tileProviders = new ArrayList<BaseTileProvider>();
	
	/**
	 * Core-thread size is based on device memory class
	 */
	
	public MainTileProvider(Context context, MetaDatabaseHelper databaseHelper, SelectionLayerManager selectionLayerManager, 
			int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, MapViewSettings mapViewSettings,
			TileProviderCallbackHandler mainHandler) {
		super(
				context,
				corePoolSize,
				maximumPoolSize, 
				keepAliveTime, 
				unit, 
				new ArrayBlockingQueue<Runnable>(WORK_QUEUE_CAPACITY),
				new ThreadPoolExecutor.DiscardOldestPolicy(), 
				mapViewSettings,
				mainHandler,
				0);
		
		Resources res = context.getResources();
		int memoryPercent = res.getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);
		int providerCacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(memoryPercent);
		Log.i(tag, "Cache size for single provider: " + providerCacheSize);

		currentMapId = AppProperties.getInstance().getSelectedMapId();
		currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
		
		// init main components
		bitmapCacheInstance = BitmapLruCache.getInstance();
		// The cache instance is shared, so tiles composed for a previously selected map are
		// dropped here.
		bitmapCacheInstance.clear();
		
		int memorySize = getThreadCountForDevice();
		if (TMSProvider.shouldBeInstantiated(databaseHelper, currentMapId)){
			Log.d(tag, "Registering TMS provider");
			tmsProvider = new TMSProvider(appContext, databaseHelper, memorySize, memorySize, 1L, TimeUnit.MILLISECONDS, 
					new StackWorkingQueue(100), mapViewSettings,  
					new ThreadPoolExecutor.DiscardOldestPolicy(), 
					tileFromProvidersHandle, currentMapId, providerCacheSize);
			tileProviders.add(tmsProvider);
		}
		
		if (WMTSProvider.shouldBeInstantiated(databaseHelper, currentMapId)){
			// TMS takes precedence: when both are configured, only the TMS provider is registered.
			if (tmsProvider != null){
				Log.e(tag, "WMTS and TMS providers cannot be running at the same time. WMTS provider not started");
			} else {
				Log.d(tag, "Registering WMTS provider");
				wmtsProvider = new WMTSProvider(appContext, databaseHelper, memorySize, memorySize, 1L, TimeUnit.MILLISECONDS, 
						new StackWorkingQueue(100), mapViewSettings,  
						new ThreadPoolExecutor.DiscardOldestPolicy(), 
						tileFromProvidersHandle, currentMapId, providerCacheSize);
				tileProviders.add(wmtsProvider);
			}
		}
		
		if (RasterProvider.shouldBeInstantiated(databaseHelper, currentMapId)){
			Log.d(tag, "Registering raster provider");
			try{
				rasterProvider = new RasterProvider(appContext, databaseHelper, memorySize, memorySize, 1L, TimeUnit.MILLISECONDS, 
						new StackWorkingQueue(120), 
						new ThreadPoolExecutor.DiscardOldestPolicy() , 
						mapViewSettings, tileFromProvidersHandle, currentMapId, currentMapCrs, providerCacheSize);
				tileProviders.add(rasterProvider);
			} catch (IllegalStateException e){
				Log.e(tag, "Could not initialize RasterProvider, skipping");
			}
		}
		
		if (WMSProvider.shouldBeInstantiated(databaseHelper, currentMapId)){
			Log.d(tag, "Registering WMS provider");
			wmsProvider = new WMSProvider(appContext, databaseHelper, memorySize, memorySize, 1L, TimeUnit.MILLISECONDS, 
					new StackWorkingQueue(50), mapViewSettings,  
					new ThreadPoolExecutor.DiscardOldestPolicy(), 
					tileFromProvidersHandle, currentMapId, providerCacheSize);
			tileProviders.add(wmsProvider);
		}
		
		if (AMLProvider.shouldBeInstantiated(databaseHelper, currentMapId)){
			Log.d(tag, "Registering AML (vector) provider");
			amlProvider = new AMLProvider(appContext, databaseHelper, memorySize, memorySize, 1L, TimeUnit.MILLISECONDS, 
					new StackWorkingQueue(45), new ThreadPoolExecutor.DiscardOldestPolicy(), 
					mapViewSettings, tileFromProvidersHandle, currentMapId, providerCacheSize);
			tileProviders.add(amlProvider);
		}
		
		Log.d(tag, "Registering top layer vector provider");
		/**Set cache for vector layers. Measurements etc should be always the last vector layer*/
		topLayerVectorProvider = new TopLayerVectorProvider(appContext, databaseHelper, selectionLayerManager, 1, 1, 1L, TimeUnit.MILLISECONDS, 
				new StackWorkingQueue(45), new ThreadPoolExecutor.DiscardOldestPolicy(), 
				currentMapId, mapViewSettings, tileFromProvidersHandle, providerCacheSize);
		// Added last so that it is always drawn above every other layer.
		tileProviders.add(topLayerVectorProvider);
	}
	
	/*
	 * Devices with memory class up to 100 MB will have single thread
	 * 
	 * Keep in mind: it's only about core-pool-size. Max Pool size must be set at least to the same value.
	 */
	private int getThreadCountForDevice(){
		// Example: a memory class of 128 gives 2 threads and 96 gives 1. Sub-providers get this as
		// both core and maximum pool size.
		return (DeviceMemoryClass.getInstance().getMemoryClass() > 100) ? 2 : 1;
	}
	
	private void prepareTopVectorProvider(MetaDatabaseHelper datanaseHelper, SelectionLayerManager selectionLayerManager, int layerCacheSize){
		topLayerVectorProvider = new TopLayerVectorProvider(appContext, datanaseHelper, selectionLayerManager, 1, 1, 1L, TimeUnit.MILLISECONDS, 
				new StackWorkingQueue(45), new ThreadPoolExecutor.DiscardOldestPolicy(), 
				currentMapId, mapViewSettings, tileFromProvidersHandle, layerCacheSize);
	}
	
	/**
	 * Recreates the top vector provider with the given selection layer manager
	 * 
	 * @param selectionLayerManager
	 */
	public void reloadTopVectorLayers(MetaDatabaseHelper datanaseHelper, SelectionLayerManager selectionLayerManager){
		Resources res = appContext.getResources();

		int percent = res.getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);		
		int providerCacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(percent);
		
		providerLock.writeLock().lock();
		try{
			// Removed and re-added so the new instance is again last in the list and therefore
			// still drawn on top.
			tileProviders.remove(topLayerVectorProvider);
			topLayerVectorProvider.recycle();
			prepareTopVectorProvider(datanaseHelper, selectionLayerManager, providerCacheSize);
			tileProviders.add(topLayerVectorProvider);
		} finally {
			providerLock.writeLock().unlock();
		}
		// Composed tiles still contain the old top layer, so they are all discarded.
		bitmapCacheInstance.clear();
	}
	
	public void layersUpdated(){
		cancelTasks();
		
		// Polls every 100 ms until no composition task is running, so no running worker can write
		// a tile for the old layers after the queues are cleared. An interrupt is logged and
		// waiting continues.
		while (this.getActiveCount() != 0){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(tag, e.getMessage());
				}
		}
		
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			// Each sub-provider is paused while its tasks and queue are cleared, then resumed.
			baseProvider.pause();
			baseProvider.clearTasks();
			baseProvider.clearWorkQueue();
			baseProvider.resume();
		}
		providerLock.readLock().unlock();;
		
		synchronized (getSynchronizationLock()) {
			clearTasks();
			clearWorkQueue();
		}
	}
	
	/**
	 * Sets listener only for WMS provider
	 */
	public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
		// Only the WMS provider reports timeouts; without one this does nothing.
		if (wmsProvider != null)
			wmsProvider.setOnTimeoutListener(onTimeoutListener);
	}
	
	public void clearMainCache(){
		
		bitmapCacheLock.writeLock().lock();
		bitmapCacheInstance.clear();
		bitmapCacheLock.writeLock().unlock();;
	}

	@Override
	protected void recycleProvider() {
		super.recycleProvider();

		// Own queue is emptied before the sub-providers are recycled; recycling runs under the
		// write lock so it never overlaps with iteration under the read lock.
		synchronized (getSynchronizationLock()) {
			clearWorkQueue();
			cancelTasks();
		}
		
		providerLock.writeLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			baseProvider.recycle();
		}
		tileProviders.clear();
		providerLock.writeLock().unlock();
		
		// References are dropped so that later calls such as setOnTimeoutListener and
		// clearMeasurementCache see null and do nothing.
		amlProvider = null;
		arsProvider = null;
		wmsProvider = null;
		tmsProvider = null;
		rasterProvider = null;
		topLayerVectorProvider = null;
	}
	
	/**
	 * DEBUG ONLY
	 * Shows in toast the approximate cache size for every provider
	 */
	public void printCacheSize(){
		StringBuilder sb = new StringBuilder();
		for (BaseTileProvider baseProvider: tileProviders){
			sb.append(BaseTileProvider.tag).append(" : ").append(baseProvider.getLayerCacheSize()).append("\n");
		}
		Toast.makeText(MapComponent.getInstance().getAppContext(), sb.toString(), Toast.LENGTH_LONG).show();
	}

	public void resumeQueue() {
		if (isPaused()) resume();

		providerLock.readLock().lock();;
		for (BaseTileProvider baseProvider: tileProviders){
			if (baseProvider.isPaused() ){
				baseProvider.resume();
			}
		}
		providerLock.readLock().unlock();
	}
	
	/**
	 * Pauses this provider and all sub-providers.
	 */
	public void pauseQueue() {
		if (!isPaused())
			pause();
		
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			if (!baseProvider.isPaused() ){
				baseProvider.pause();
			}
		}
		providerLock.readLock().unlock();
	}

	public void cancelTasks() {
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			baseProvider.removeTasksFromWorkQueue();
			baseProvider.purge();
		}
		providerLock.readLock().unlock();
		
		removeTasksFromWorkQueue();
		purge();
	}
	
	/**
	 * Main flow for tiles request.
	 * Request all tiles from other providers.
	 * Up to provider decides whether tiles has to be downloaded or they are available in cache 
	 */
	@Override
	public void requestMissingTiles(List<TileUrl> incomingTasks) {
		
		if ( isRecycled() || incomingTasks.isEmpty())
			return;
		
		// Only tiles newly accepted into this provider's queue are forwarded, so a tile already
		// pending is not requested again from the sub-providers.
		ArrayList<TileUrl> copyListSubProvider = new ArrayList<TileUrl>();;
		synchronized (getSynchronizationLock()) {
			for (TileUrl tileUrl : incomingTasks) {
				if (addWorkerTask(tileUrl)){
					copyListSubProvider.add(tileUrl);					
				}
			}
		}
		
		// With no sub-providers nothing would ever report back, so completion is signalled at
		// once.
		if (tileProviders.isEmpty()){
			sendCallbackEmptyMessage(1);
		} else {
			providerLock.readLock().lock();
			for (BaseTileProvider baseProvider: tileProviders){
				baseProvider.requestMissingTiles(copyListSubProvider);
			}
			providerLock.readLock().unlock();
		}
	}
	
	/**
	 * Main flow for tiles display.
	 * 
	 * Direct access to the bitmap cache instance.
	 * 
	 * For display purpose only!
	 */
	public BitmapLruCache.CachedBitmap getTileFromBitmapCache(TileUrl tileUrl) {
		if (isRecycled())
			return null;

		// Null when the tile was never composed or has been evicted.
		BitmapLruCache.CachedBitmap cachedBitmap = bitmapCacheInstance.get(tileUrl);
		return (cachedBitmap != null ) ? cachedBitmap : null;
	}

	/**
	 * Main flow -- action on display.<br>
	 * 
	 * Draws the tile from the main cache, if it is there and meant to be drawn.
	 * 
	 * @return true if the cached tile is complete
	 */
	public boolean drawFromCache(Canvas canvas, TileUrl infoTile, int left, int top) {
		if (isRecycled())
			return false;
		boolean isOverlayInCache = false;
		bitmapCacheLock.readLock().lock();
		BitmapLruCache.CachedBitmap cachedBitmap = bitmapCacheInstance.get(infoTile);	
		// Returns true only when the tile was drawn and every layer has been composed into it,
		// telling the caller no further request is needed.
		if (cachedBitmap != null && !cachedBitmap.isRecycled() && cachedBitmap.isToDraw()) {

			if (cachedBitmap.isToDraw())
				canvas.drawBitmap(cachedBitmap.getBitmap(), left, top, null);
			
			// Lock is released in both branches; the completeness check after the unlock reads
			// only the entry already fetched.
			bitmapCacheLock.readLock().unlock();
			isOverlayInCache = cachedBitmap.isComplete();
		} else {
			bitmapCacheLock.readLock().unlock();
		}
		return isOverlayInCache;
	}

	/**
	 * Add tile to the main work queue
	 */
	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		if (isRecycled())
			return false;
		
		// False when recycled or when the tile is already queued; requestMissingTiles relies on
		// this to avoid duplicates.
		return putTaskIfNotInQueue(tileUrl);
	}
	
	
	public void clearProvidersCache(){
		if (!isRecycled()) {
			providerLock.readLock().lock();
			for (BaseTileProvider baseProvider : tileProviders) {
				baseProvider.clearLayerCache();
			}
			providerLock.readLock().unlock();;
		}
	}
	
	public void clearMeasurementCache(){
		// The top vector provider is null after recycling, hence the check.
		if (!isRecycled() && topLayerVectorProvider != null)
			topLayerVectorProvider.clearLayerCache();
	}

	public void clearCacheInProviders() {
		if (!isRecycled()) {
			providerLock.readLock().lock();
			for (BaseTileProvider baseProvider : tileProviders)
				baseProvider.clearLayerCache();
			providerLock.readLock().unlock();
		}
	}
	
	@Override
	public void setOfflineMode(boolean isOffline){
		super.setOfflineMode(isOffline);
		
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			baseProvider.setOfflineMode(isOffline);
		}
		providerLock.readLock().unlock();
	}
	

	private static void drawGrid(Canvas canvas) {
		int size = canvas.getWidth() / 4;
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		for (int i = 0; i < 4; i++) {
			canvas.drawLine(0 + (i * size), 0, 0 + (i * size),
					canvas.getHeight(), paint);
			canvas.drawLine(0, 0 + (i * size), canvas.getWidth(), 0
					+ (i * size), paint);
		}
	}
	
	
	/**
	 * Provide a method to get a count on all task, sub-provider and main provider.
	 */
	@Override
	public int getAllTasksSize() {
		int result = 0;
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			result += baseProvider.getTasksSize();
		}		
		providerLock.readLock().unlock();
		// Sum of this provider's pending tasks and those of every sub-provider; zero means the
		// whole request batch is done.
		return getTasksSize() + result;
	}

	/**
	 * Basic information about the TileProvider
	 * @return String 
	 */
	@Override
	protected String getUrlMapType(){
		return "MAP";
	};
	
	/**
	 * For debugging primary purpose
	 */
	public String dumpAllProvidersTaskInfo() {
		StringBuilder strBld = new StringBuilder();
		
		strBld.append( getProviderTaskInfo(MainTileProvider.this) );
		strBld.append(", ");
		strBld.append("{ ");
		boolean first = true;
		providerLock.readLock().lock();
		for (BaseTileProvider baseProvider: tileProviders){
			if (!first)
				strBld.append(", ");
			
			strBld.append( getProviderTaskInfo(baseProvider) );
			first = false;
		}
		providerLock.readLock().unlock();
		strBld.append(" }");
		
		return strBld.toString();
	}
	
	/*
	 * Used for printout information in #dumpAllProvidersTaskInfo()
	 */
	private static String getProviderTaskInfo(BaseTileProvider baseProvider){
		return String.format(Locale.ENGLISH,
				"%s: taskSize=%d", 
				baseProvider.getProviderType(), baseProvider.getTasksSize()
				);
	}
	
	/**
	 * TAG for MainTileProvider itself
	 */
	@Override
	public String getProviderType() {
		return TAG;
	}
	
	/**
	 * Queue that hands out the most recently offered task first: offer puts work at the head, so
	 * tiles requested last (the current view) are worked on before older requests.
	 */
	public static class StackWorkingQueue extends LinkedBlockingDeque<Runnable> {
		
		private static final long serialVersionUID = -1780289089807454839L;

		public StackWorkingQueue(int capacity) {
			super(capacity);
		}

		@Override
		public Runnable remove() {
			return super.removeFirst();
		}
		@Override
		public boolean offer(Runnable e) {
			return offerFirst(e);
		}
		
		@Override
		public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
			return offerFirst(e, timeout, unit);
		}
	}

	private class MainWorkerTask implements Runnable {
		
		private TileUrl url;

		public MainWorkerTask(TileUrl url) {
			this.url = url;
		}

		/**
		 * main flow for MainTileProvider
		 * <ul>
		 * <li/>Create bitmap for tile or put overlays on the same source tile
		 * <li/>If every provider delivered its overlay the tile is fully complete
		 * </ul>
		 */
		@Override
		public void run() {
			if (isRecycled()){
				removeTask(url);
				return;
			} 
			
			BitmapLruCache.CachedBitmap bitmapCache = bitmapCacheInstance.get(url);
			// Another worker may already have completed this tile; the task is dropped and only a
			// redraw is requested.
			if (bitmapCache != null && bitmapCache.isComplete()) {
				/* Check race condition, make sure that no other worker has
				put the same downloaded file to cache. */
				removeTask(url);
				// Notify that the tile is ready
				sendCallbackEmptyMessage(3);
			} else {

				Bitmap multiBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
				{
					Canvas canvasB = new Canvas(multiBitmap);
					// White base, so tiles where no layer covers a spot show white rather than the
					// pooled bitmap's previous contents.
					canvasB.drawColor(Color.WHITE);
				}
				// Status of the composed tile: DO_NOT_UPDATE means no overlay was drawn, INCOMPLETE
				// means some were drawn but at least one provider had nothing yet.
				int tileStatus = BitmapLruCache.CachedBitmap.DO_NOT_UPDATE;
				boolean isOverlayCompleteExecute = true;
				Bitmap providerBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
				{
					
					Canvas canvasB = new Canvas(multiBitmap);

					providerLock.readLock().lock();
					int size = tileProviders.size();
					
					// Sub-providers are drawn in list order onto the same canvas, so list order is
					// layer order: base services first, raster, WMS, AML, and the top vector
					// provider last, on top.
					for (int i = 0; i < size; i++) {
						
						if (isRecycled()){
							break; 
						}
						
						BaseTileProvider baseProvider = tileProviders.get(i);

						if ( !baseProvider.isTileToDraw(url) )
							continue;
						
						Bitmap temp = baseProvider.getTileFromLayerCacheToTarget(url, providerBitmap);

						boolean overlayStatus = putOverlayOnBitmap(canvasB, temp);
						// Stays true only while every provider asked so far delivered an overlay;
						// providers skipped by isTileToDraw do not affect it.
						isOverlayCompleteExecute = isOverlayCompleteExecute && overlayStatus;
						if (overlayStatus){
							tileStatus = BitmapLruCache.CachedBitmap.INCOMPLETE;
						}
							
						// providerBitmap is reused as the target for every sub-provider, so it is
						// cleared to transparent before the next one draws into it; otherwise one
						// layer would show through in the next provider's overlay.
						if ( temp != null)
							temp.eraseColor(Color.TRANSPARENT);				
					}
					providerLock.readLock().unlock();
				}
				TemporaryBitmapPool.getInstance().pushBitmap(providerBitmap);

				/*Set complete if every provider delivered its overlay*/
				if ( tileStatus == BitmapLruCache.CachedBitmap.INCOMPLETE && isOverlayCompleteExecute)
					tileStatus = BitmapLruCache.CachedBitmap.COMPLETE;
				/*No overlay was set, return as complete*/
				else if ( tileStatus == BitmapLruCache.CachedBitmap.DO_NOT_UPDATE && isOverlayCompleteExecute)
					tileStatus = BitmapLruCache.CachedBitmap.COMPLETE;

				// save bitmap for future use
				if (!isRecycled()){
					// An existing entry keeps its key; only its bitmap and status are swapped
					// under the write lock, and the old bitmap goes back to the pool after the
					// lock is released.
					if (bitmapCache != null) {
						bitmapCacheLock.writeLock().lock();
						Bitmap old = bitmapCache.getBitmap();
						bitmapCache.setBitmap(multiBitmap);
						bitmapCache.setStatus(tileStatus);
						bitmapCacheLock.writeLock().unlock();
						TemporaryBitmapPool.getInstance().pushBitmap(old);
					} else {
						bitmapCacheInstance.put(url, multiBitmap, tileStatus);
					}
						
					removeTask(url);
					// nothing to draw yet, to avoid empty draw
					if (tileStatus != BitmapLruCache.CachedBitmap.DO_NOT_UPDATE) {
						sendCallbackEmptyMessage(3);
					}
				} else {
					TemporaryBitmapPool.getInstance().pushBitmap(multiBitmap);
				}
			}
		}

		private boolean putOverlayOnBitmap(Canvas canvasB, Bitmap temp) {
			boolean overlayComplete = false;
			if (isRecycled()){
				return overlayComplete;
			} 
			
			if ( temp != null && 
					!temp.isRecycled() )
			{
				canvasB.drawBitmap(temp, 0, 0, null);
				overlayComplete = true;
			}
			return overlayComplete;
		}
	}
}
