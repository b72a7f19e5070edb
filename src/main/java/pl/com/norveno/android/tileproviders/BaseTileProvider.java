/*
 * Runs tile-loading work on a thread pool and tracks the tile ids of queued or running tasks in a
 * synchronized set, with an optional in-memory layer cache. Callers report progress through a
 * callback handler. Subclasses queue work through addWorkerTask: putTaskIfNotInQueue registers an
 * id and sends message 2, while removeTask and clearTasks drop ids and send message 1 once the set
 * is empty. requestMissingTiles runs MissingTilesTask on a separate single-thread executor, which
 * splits tiles into those already cached and those that must be generated. Workers block in
 * beforeExecute while paused, and recycle tears everything down once.
 */
package pl.com.norveno.android.tileproviders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public abstract class BaseTileProvider extends ThreadPoolExecutor implements Recyclable{

    protected static final String tag = BaseTileProvider.class.getSimpleName();

    static final boolean DEBUG = false;

    /**
     * Only while this is true does incrementOfflineConnectionTries advance the counter.
     */
    private boolean offlineModeFlag;

    protected final MapViewSettings mapViewSettings;
    protected final int tileSize;
    /**
     * The same queue object handed to the superclass, kept so clearWorkQueue and recycleProvider
     * can clear pending runnables directly.
     */
    private BlockingQueue<Runnable> workQueue;

    /**
     * Reset to 0 by setOfflineMode whenever the mode actually changes, so
     * wereAnyOfflineConnectionTries reports tries made in the current offline period only.
     */
    private int offlineConnectionTriesCounter;

    /**
     * Guarded by pauseLock; worker threads wait on unpaused in beforeExecute while it is true.
     */
    private boolean pausedFlag;
    private ReentrantLock pauseLock;
    private Condition unpaused;
    private boolean recycled = false;
    /**
     * Ids come from TileUrl.getTileId; check-then-add and check-then-remove sequences take
     * taskUrlsLock because the synchronized set only guards single calls.
     */
    private Set<Long> taskUrls;

    protected final Object taskUrlsLock =new Object();

    /**
     * A single thread, so MissingTilesTask instances run one at a time in submission order.
     */
    private final ExecutorService missingTaskExecutorService;
    /**
     * Holds only the most recently submitted future; recycleProvider cancels it.
     */
    private Future<?> missingTilesTask;
    private final Object missingTilesTaskLock = new Object();
    
    protected final static byte[] EMPTY_TILE_DATA = new byte[] { 0 };
    
    /**
     * Stays null when layerCacheSize is 0; every cache accessor then answers false, null or -1, or
     * does nothing.
     */
    private LayerCache layerCache;
	protected final Context appContext;

    private TileProviderCallbackHandler callbackHandler;

    public abstract String getProviderType();

    protected BaseTileProvider(Context applicationContext, int corePoolSize, int maximumPoolSize,
                          long keepAliveTime, TimeUnit unit,
                          BlockingQueue<Runnable> workQueue,
                          RejectedExecutionHandler rejectedExecutionHandler,
                          MapViewSettings pMapViewSettings,
                          TileProviderCallbackHandler pCallbackHandler,
                          int layerCacheSize) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,rejectedExecutionHandler);
        this.appContext = applicationContext;

        this.callbackHandler = pCallbackHandler;

        this.workQueue = workQueue;
        mapViewSettings = pMapViewSettings;
        tileSize = pMapViewSettings.tileSize;
        missingTaskExecutorService = Executors.newSingleThreadExecutor();

        if (layerCacheSize != 0) {
            layerCache = new LayerCache(layerCacheSize, pMapViewSettings.tileSize);
        }
        offlineModeFlag = false;

        pauseLock = new ReentrantLock();
        unpaused  = pauseLock.newCondition();
        pausedFlag = false;
        taskUrls = Collections.synchronizedSet(new HashSet<Long>());
    }

    /**
     * Sends message 1 only if ids were present before the clear; clearing an already empty set
     * sends nothing.
     */
    public void clearTasks() {
        boolean isEmpty = false;
        synchronized (taskUrlsLock) {
            if (!taskUrls.isEmpty()) {
                taskUrls.clear();
                isEmpty = taskUrls.isEmpty();
            }
        }

        if (isEmpty) {
            sendCallbackEmptyMessage(1);
        }
    }
    /**
     * Removes runnables that have not started yet; their ids stay in taskUrls until clearTasks or
     * removeTask drops them.
     */
    public void clearWorkQueue() {
        synchronized (getSynchronizationLock()) {
            workQueue.clear();
        }
    }

    public int getAllTasksSize() {
        return getTasksSize();
    }
    public int getTasksSize() {
        return taskUrls.size();
    }

    /**
     * Each call replaces the stored future without cancelling the previous one, which still runs
     * on the single thread.
     */
    @TargetApi(11)
    public void requestMissingTiles (List<TileUrl> missingTiles) {
        synchronized (missingTilesTaskLock) {
            missingTilesTask = missingTaskExecutorService.submit(new MissingTilesTask(missingTiles));
        }
    }

    public boolean isTileInLayerCache(final TileUrl tileUrl) {
        return (layerCache != null) ? layerCache.isTileInCache(tileUrl) : false;
    }

    public Bitmap getTileFromLayerCacheToTarget(final TileUrl tileUrl, Bitmap targetBitmap) {
        return (layerCache != null) ? layerCache.getToTarget(tileUrl, targetBitmap) : null;
    }
    public boolean isTileInCacheAndEmpty(final TileUrl tileUrl) {
        return (layerCache != null) ? layerCache.isTileEmpty(tileUrl) : false;
    }
    public boolean isTileToDraw(final TileUrl tileUrl) {
        return (layerCache != null) ? layerCache.isTileToDraw(tileUrl) : false;
    }
    public void putBitmapInCache(TileUrl tileUrl, Bitmap bmp) {
        if (layerCache != null) {
            layerCache.putBitmap(tileUrl, bmp);
        }
    }
    public void putHolderInCache(TileUrl tileUrl, JniBitmapHolder holder) {
        if (layerCache != null) {
            layerCache.putHolder(tileUrl, holder);
        }
    }
    public void putEmptyTileInCache(TileUrl tileUrl) {
        if (layerCache != null) {
            layerCache.putEmptyBitmap(tileUrl);
        }
    }
    public double getLayerCacheSize() {
        return (layerCache != null) ? layerCache.getSize() : -1;
    }
    public void clearLayerCache() {
        if (layerCache != null ) {
            layerCache.clear();
        }
    }
    /**
     * Returns this; offline-mode state, recycle and clearWorkQueue all synchronize on it, so an
     * override must be used consistently by all of them.
     */
    protected Object getSynchronizationLock() {
        return this;
    }
    public void incrementOfflineConnectionTries() {
        synchronized (getSynchronizationLock()) {
            if (offlineModeFlag) {
                offlineConnectionTriesCounter++;
            }
        }
    }

    public boolean isOfflineMode() {
        return offlineModeFlag;
    }

    public boolean isPaused() {
        return pausedFlag;
    }

    @Override
    public boolean isRecycled(){
        return recycled;
    }

    public boolean isTaskInQueue(TileUrl tileUrl) {
        return taskUrls.contains(tileUrl.getTileId());
    }

    /**
     * Returns false when recycled or when the id is already tracked, so a tile requested twice
     * yields one task; message 2 is sent after the lock is released.
     */
    protected boolean putTaskIfNotInQueue(TileUrl tileUrl) {
        final Long taskId = tileUrl.getTileId();
        synchronized (taskUrlsLock) {
            if (recycled || taskUrls.contains(taskId))
                return false;
            taskUrls.add(taskId);
        }

        sendCallbackEmptyMessage(2);
        return true;
    }

    @Override
    public final void recycle() {
        boolean wasRecycled = recycled;
        // Reading and setting the flag under the lock ensures only one caller sees it unset and
        // runs recycleProvider.
        synchronized (getSynchronizationLock()) {
            wasRecycled = recycled;
            recycled = true;
        }
        if (! wasRecycled) {
            recycleProvider();
        }
    }

    /**
     * Clears the cache, interrupts running workers via shutdownNow, drops the handler so later
     * callbacks are skipped, cancels the missing-tiles future with interruption, stops its
     * executor, then clears ids and the queue.
     */
    protected void recycleProvider() {
        clearLayerCache();        
        shutdownNow();

        callbackHandler = null;
        synchronized (missingTilesTaskLock) {
            if (missingTilesTask != null) {
                if ( ! missingTilesTask.isDone()) {
                    missingTilesTask.cancel(true);
                }
                missingTilesTask = null;
            }
            if (missingTaskExecutorService != null) {
                missingTaskExecutorService.shutdown();	
            }
        }
        synchronized (taskUrlsLock) {
            taskUrls.clear();
        }
        workQueue.clear();
    }

    public void removeTasksFromWorkQueue() {
        // getQueue returns the queue given to the constructor, which is the same object as
        // workQueue; clearTasks then drops every tracked id.
        getQueue().removeAll(workQueue);
        clearTasks();
    }

    public void removeTask(TileUrl tileUrl) {
        final Long taskId = tileUrl.getTileId();
        boolean isEmpty = false;

        // The unlocked contains check avoids taking the lock for ids that are absent; the repeat
        // under the lock makes sure only one caller removes the id and decides on message 1.
        if (taskUrls.contains(taskId)) {
            synchronized (taskUrlsLock) {
                if (taskUrls.contains(taskId)) {
                    taskUrls.remove(taskId);
                    isEmpty = (getAllTasksSize() == 0);
                }
            }

            if (isEmpty) {
                sendCallbackEmptyMessage(1);
            }
        }
    }

    public void setOfflineMode(boolean mode) {
        synchronized (getSynchronizationLock()) {
            // Setting the same mode again keeps the current try count.
            if (offlineModeFlag != mode) {
                offlineConnectionTriesCounter = 0;
                offlineModeFlag = mode;
            }
        }
    }
    /**
     * Runs on the worker thread before each task and blocks while paused; if interrupted while
     * waiting, the interrupt flag is restored on t and the task still runs.
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while(pausedFlag) {
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Affects only tasks not yet started; tasks already past beforeExecute keep running.
     */
    public void pause(){
        pauseLock.lock();
        try {
            pausedFlag = true;
        } finally {
            pauseLock.unlock();
        }

    }

    public void resume(){
        pauseLock.lock();
        try {
            pausedFlag = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public boolean wereAnyOfflineConnectionTries() {
        return offlineConnectionTriesCounter > 0;
    }

    protected abstract boolean addWorkerTask(TileUrl tileUrl);

    protected abstract String getUrlMapType();

    protected void sendCallbackUrlMessage(TileUrl tileUrl) {
    	// Copied to a local because recycleProvider may null the field concurrently; message 4
    	// carries the provider type and tile.
    	TileProviderCallbackHandler handler = callbackHandler;
    	if ( handler != null && !isRecycled()){
    		handler.sendMessage(getProviderType(), 4, tileUrl);
    	}
    }

    protected void sendCallbackEmptyMessage(int what) {
    	TileProviderCallbackHandler handler = callbackHandler;
    	if ( handler != null && !isRecycled()){
    		handler.sendEmptyMessage(tag, what);
    	}
    }

    public interface OnTimeoutListener {
        void onServerTimeout(String tileServer, String tileMap);
        void onServerUnreachable(String tileServer, String tileMap);
    }

    /**
     * Maps a percentage to the 0–255 range, truncating: 50 gives 0.5 × 255 = 127.5, stored as 127;
     * 100 gives 255.
     */
    protected static int convertAlphaValue(int alpha) {
        return (int) ((alpha / 100f) * 255);
    }

    protected class MissingTilesTask implements Runnable
    {
        private List<TileUrl> tileUrls;

        public MissingTilesTask(List<TileUrl> tileUrls) {
            this.tileUrls = tileUrls;
        }

        /**
         * Example: missing A, B and C, with A in the layer cache, B found by getTilesFromDbCache
         * and C not found. toGetFromDb is B and C, and toGenerate drops B to leave C.
         * tileUrlsToRefresh is A and B, which get URL messages, and addWorkerTask(C) is called.
         */
        @Override
        public void run() {
            List<TileUrl> missingTileUrls = tileUrls;
            List<TileUrl> toGetFromDb = new ArrayList<TileUrl>();
            for (TileUrl tileUrl : missingTileUrls) {
                if ( ! isTileInLayerCache(tileUrl)) {
                    toGetFromDb.add(tileUrl);
                }
            }
            List<TileUrl> tileUrlsToRefresh = new ArrayList<TileUrl>(missingTileUrls);
            List<TileUrl> toGenerate = new ArrayList<TileUrl>(toGetFromDb);

            TreeMap<TileUrl, JniBitmapHolder> tilesFromCacheDb = getTilesFromDbCache(toGetFromDb);
            if (tilesFromCacheDb != null && ! tilesFromCacheDb.isEmpty()) {
                for (TileUrl tileUrl : tilesFromCacheDb.keySet()) {
                    JniBitmapHolder tileFromDb = tilesFromCacheDb.get(tileUrl);
                    // A null holder in the map stands for an empty tile.
                    if (tileFromDb == null) { //empty tile
                        putEmptyTileInCache(tileUrl);
                    }
                    else {

                        putHolderInCache(tileUrl, tileFromDb);
                    }
                    toGenerate.remove(tileUrl);
                }
            }
            tileUrlsToRefresh.removeAll(toGenerate);

            // Checked before callbacks and again before queueing workers, so recycling or
            // cancelling the future stops the remaining steps.
            if (recycled || Thread.currentThread().isInterrupted()) return ;

            for (TileUrl tileUrl : tileUrlsToRefresh) {
                sendCallbackUrlMessage(tileUrl);
            }
            if (recycled || Thread.currentThread().isInterrupted()) return ;

            for (TileUrl tileUrl : toGenerate) {
                addWorkerTask(tileUrl);
            }
        }
    }

    /**
     * Default returns null, so every tile missing from the layer cache ends up in toGenerate.
     */
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> toGetFromDb) {
        return null;
    }
    
}
