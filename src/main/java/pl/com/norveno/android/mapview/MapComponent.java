/*
 * Holds the app-wide map state in a single instance created by initInstance: view settings, an
 * off-screen buffer bitmap of the map, the main tile provider, temporary and selection layers,
 * navigation tools, GPS, rangefinder and overlay drawings. setMapView derives the settings and
 * buffer size from the view. startMap then picks a reference system for the CRS, builds a new tile
 * provider and sets the extent, and actions passed to runOnInitializedMap wait until settings and
 * provider exist. Navigation calls change the centre or scale index in the settings and mostly
 * just set mapBufferNeedsRefresh. The next drawMapOnMapView then redraws cached tiles into the
 * buffer in spiral order, asks the provider for missing tiles, draws temporal layers and copies
 * the clipped region to the view canvas. Messages from the tile provider arrive through
 * providerCallbackHandler, which flags the buffer and asks the callback to invalidate, and writes
 * to the buffer bitmap happen under mapBufferLock.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.OSMMap;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.geo.WGSMap;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponentFactory;
import pl.com.norveno.android.mapview.components.MapViewComponentContainer;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;

public class MapComponent extends StartableComponentBase {
    /**
     * Action of the local broadcast sent by initiateOfflineMapCache; only receivers registered
     * with LocalBroadcastManager for this action get it.
     */
    public static final String CREATE_OFFLINE_MAP_ACTION = "createOfflineMap";
    static final boolean DEBUG = false;
    static final String TAG = MapComponent.class.getSimpleName();

    /**
     * Set once by initInstance; getInstance returns null before that.
     */
    private static MapComponent instance = null;

    private final Context appContext;
    private MapViewSettings mapViewSettings = null;
    private MapComponentCallbackEvent mapCallbackEvent = null;
    /**
     * While true, providerCallbackHandler ignores every tile provider message.
     */
    private boolean recycled = false;

    /**
     * Off-screen ARGB_8888 copy of the map, sized to the view canvas by setMapBufferBmp and set to
     * null by setEmptyBufferBmp when the view is detached; drawMapBufferOnCanvas checks for null
     * before using it.
     */
    private Bitmap mapBufferBmp = null;
    /**
     * Set by every change that makes the buffer stale (move, scale, cache clearing, provider
     * messages); drawMapOnMapView redraws the buffer while it is true and clears it unless
     * zooming, and setMapBufferNeedsRefresh can also clear it.
     */
    private boolean mapBufferNeedsRefresh = false;
    /**
     * Guards writes to mapBufferBmp; drawMapOnBitmapUnlocked takes no lock and relies on its
     * caller holding this one.
     */
    private final ReentrantLock mapBufferLock = new ReentrantLock();
    private MainTileProvider mainTileProvider;
    /**
     * Read from AppProperties at construction and written back by setOfflineMode; each new main
     * tile provider gets this value.
     */
    private boolean offlineMode;
    /**
     * Kept so that a provider created later by initializeMainTileProvider receives the same
     * listener.
     */
    private BaseTileProvider.OnTimeoutListener onTimeoutListener;

    private final Paint mapBackFillPaint;

    private MapView mapView = null;
    /**
     * Scratch value overwritten for each tile in drawMapOnBitmapUnlocked.
     */
    private Point tilePositionOnScreen;
    private final MapViewComponentContainer mapViewComponents;
    private final MapViewDrawingContainer mapViewDrawings;
    private final ArrayList<OnMapChangeListener> onMapChangeListeners;
    private final ArrayList<OnMapViewChangeListener> onMapViewChangeListeners;
    private final TemporalMapLayerCollection temporalLayers;
    private final SelectionLayerManager selectionLayerManager;
    private final MapToolExecutor mapToolExecutor;
    private final GpsMapComponent gpsComponent;
    private final RangefinderComponent rangefinderComponent;
    private final MapViewInfoPanelsContainer panelsContainer;
    private final MapViewScaleDrawing mapViewScaleDrawing;

    private static final int MAP_BACK_COLOR = Color.WHITE;

    /**
     * Private, so initInstance is the only way in. The tool executor, GPS, rangefinder and
     * go-to-point components are registered with addStartableComponent. The go-to-point component
     * is also added as a view component, and its drawing joins the on-top drawings together with
     * the GPS drawing.
     */
    private MapComponent(Context appContext) {
        this.appContext = appContext;
        this.mainTileProvider = null;
        this.offlineMode = AppProperties.getInstance().getOfflineMode();
        this.mapBackFillPaint = new Paint();
        this.mapBackFillPaint.setStyle(Paint.Style.FILL);
        this.mapBackFillPaint.setColor(MAP_BACK_COLOR);
        this.tilePositionOnScreen = new Point();
        this.mapViewComponents = new MapViewComponentContainer();
        this.mapViewDrawings = new MapViewDrawingContainer();

        this.onMapChangeListeners = new ArrayList<OnMapChangeListener>();
        this.onMapViewChangeListeners = new ArrayList<OnMapViewChangeListener>();
        this.temporalLayers = new TemporalMapLayerCollection(this);
        this.selectionLayerManager = new SelectionLayerManager();
        this.mapToolExecutor = new MapToolExecutor(this);
        gpsComponent = new GpsMapComponent(this);
        addStartableComponent(mapToolExecutor);
        addStartableComponent(gpsComponent);
        rangefinderComponent = new RangefinderComponent(appContext);
        addStartableComponent(rangefinderComponent);

        GotoPointMapComponent gotoPointComponent = GotoPointMapComponentFactory.getInstance().create(this);
        mapViewComponents.addComponent(gotoPointComponent);
        addStartableComponent(gotoPointComponent);

        panelsContainer = new MapViewInfoPanelsContainer(this);
        mapViewScaleDrawing = new MapViewScaleDrawing(this);
        mapViewDrawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));
        mapViewDrawings.addOnTopDrawing(new MapViewInfoDrawing(this));
        mapViewDrawings.addOnTopDrawing(mapViewScaleDrawing);
        mapViewDrawings.addOnTopDrawing(panelsContainer);
        mapViewDrawings.addOnTopDrawing(gpsComponent.getGpsDrawing());
        mapViewDrawings.addOnTopDrawing(gotoPointComponent.getGotoPointDrawing());
    }

    public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
        if (mainTileProvider != null) {
            mainTileProvider.setOnTimeoutListener(onTimeoutListener);
        }
    }

    public void setVisibilityOfScaleBar(boolean visible) {
        mapViewScaleDrawing.setEnabled(visible);
    }

    public RangefinderComponent getRangefinderComponent() {
        return rangefinderComponent;
    }

    public MapViewInfoPanelsContainer getPanelsContainer() {
        return panelsContainer;
    }

    /**
     * Actions queued by runOnInitializedMap while the map was not ready; both that method and
     * runPendingTasks hold pendingTasksLock, so no action can be queued while the list is being
     * drained.
     */
    final private List<Runnable> pendingTasks = new ArrayList<Runnable>();
    final private Object pendingTasksLock = new Object();

    /**
     * Runs queued actions in insertion order on the calling thread and removes each one only after
     * it returns; if one throws, it and all later actions stay queued for the next call.
     */
    public void runPendingTasks() {
        synchronized(pendingTasksLock) {
            Iterator<Runnable> it = pendingTasks.iterator();
            while(it.hasNext()) {
                Runnable r = it.next();
                r.run();
                it.remove();
            }
        }
    }

    /**
     * Runs the action at once on the caller's thread when view settings and a main tile provider
     * both exist; otherwise it keeps the action for runPendingTasks and does not drain the queue
     * itself.
     */
    public void runOnInitializedMap(Runnable action) {
        synchronized(pendingTasksLock) {
            if (isInitialized() && mainTileProvider != null) {
                action.run();
            }
            else {
                pendingTasks.add(action);
            }
        }
    }

    /**
     * Initializes the main tile provider.
     * @param currentMapCrs The current map spatial reference system's srid.
     */
    public void initializeMainTileProvider(final MetaDatabaseHelper metaDatabaseHelper, final int currentMapCrs) {
        // Settings are created by setMapView with a non-null view, so that call must come first.
        if (mapViewSettings == null) {
            throw new IllegalStateException("MapViewSettings were not initialized.");
        }
        if (AMLDatabase.getInstance() == null) {
            throw new IllegalStateException("AMLDatabase should have been initialized by now");
        }
        // The old provider is recycled only after the field points at the new one, so readers of
        // mainTileProvider get the replacement instead of the recycled instance.
        final MainTileProvider oldProvider = mainTileProvider;
        if (isInitialized()) {
            mainTileProvider = new MainTileProvider(appContext, metaDatabaseHelper, selectionLayerManager,
                    1, 2,
                    1L, TimeUnit.MILLISECONDS,
                    mapViewSettings, providerCallbackHandler);
            // A new provider starts with the component's current offline mode and stored timeout
            // listener, so settings made before it existed carry over.
            mainTileProvider.setOfflineMode(offlineMode);
            if (onTimeoutListener != null) {
                mainTileProvider.setOnTimeoutListener(onTimeoutListener);
            }
        }
        // destroy the previous loader cause we created a new one
        if (oldProvider != null) {
            oldProvider.recycle();
        }
    }

    /**
     * Synchronized together with initInstance, so a caller sees either null or the one instance.
     */
    public synchronized static MapComponent getInstance() {
        return instance;
    }

    /**
     * A second call throws instead of replacing the existing instance and its registered listeners
     * and components.
     */
    public synchronized static void initInstance(Context appContext) {
        if (instance != null) {
            throw new IllegalStateException("Map component cannot be initialized twice.");
        }
        instance = new MapComponent(appContext);
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public GpsMapComponent getGpsComponent() {
        return this.gpsComponent;
    }

    public MapViewComponentContainer getMapViewComponents() {
        return this.mapViewComponents;
    }

    public MapToolExecutor getToolExecutor() {
        return this.mapToolExecutor;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Returns false when no view is attached, so callers can tell whether a redraw was requested.
     */
    public boolean invalidateMapView() {
        boolean result = false;
        if (mapView != null) {
            mapView.invalidateView();
            result = true;
        }
        return result;
    }

    /**
     * Calls pauseQueue before cancelTasks and never calls resumeQueue; only resumeTasksFromQueue
     * does that.
     */
    public void cancelTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.pauseQueue();
            mainTileProvider.cancelTasks();
        }
    }

    public SelectionLayerManager getSelectionLayerManager() {
        return selectionLayerManager;
    }

    public TemporalMapLayerCollection getTemporalLayers() {
        return temporalLayers;
    }

    public MainTileProvider getMainTileProvider() {
        return mainTileProvider;
    }

    /**
     * Checks only the view settings, which exist from setMapView until the view is set to null;
     * the tile provider may still be missing, which isMainTileProviderInitialized reports.
     */
    public boolean isInitialized() {
        return mapViewSettings != null;
    }

    public void pauseTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.pauseQueue();
        }
    }

    public void resumeTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.resumeQueue();
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it persists the flag, passes it to the
     * provider, drops the memory caches with a buffer refresh, and asks the callback for
     * invalidation.
     */
    public void setOfflineMode(boolean offlineMode) {
        if (this.offlineMode != offlineMode) {
            this.offlineMode = offlineMode;
            AppProperties.getInstance().setOfflineMode(offlineMode);
            if (mainTileProvider != null) {
                mainTileProvider.setOfflineMode(offlineMode);
            }
            clearMemoryCache(true);
            if (mapCallbackEvent != null) {
                mapCallbackEvent.onMapInvalidateNeeded();
            }
        }
    }

    /**
     * Kopiuje bitmapę buforową mapy do przekazanej bitmapy.
     * @param bmp Bitmapa docelowa.
     */
    public void copyMapIntoBitmap(Bitmap bmp) {
        // When the buffer has exactly the size of bmp, its pixels are copied as they are.
        // Otherwise the map is drawn into bmp from cached tiles using the current view settings,
        // without a background fill. The lock is held in both cases.
        if (bmp == null) {
            throw new IllegalArgumentException("Bitmap cannot be a null reference");
        }
        this.mapBufferLock.lock();
        try {
            if (this.mapBufferBmp != null && this.mapBufferBmp.getWidth() == bmp.getWidth() &&
                this.mapBufferBmp.getHeight() == bmp.getHeight()){

                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(this.mapBufferBmp, 0, 0, null);
            }
            else {
                drawMapOnBitmapUnlocked(bmp,true,false); // todo Czy rysować mapę, czy kopiować bufor?
            }
        } finally {
            this.mapBufferLock.unlock();
        }
    }

    /**
     * Rysuje bitmapę mapy buforową na przekazanym canvasie.
     * @param canvas Canvas docelowy.
     * @param src Prostokąt z bitmapy mapy buforowej, która ma być rysowana.
     * @param dst Prostokąt na canvasie do którego zostanie narysowana wskazywana część bitmapy mapy buforowej.
     * @param filter Filtr kolorów do nałożenia na rysowaną bitmapę (przekazane do canvasu).
     */
    public void drawMapBufferOnCanvas(Canvas canvas, Rect src, Rect dst, Paint filter) {
        // Returns after a warning when no buffer exists, for example after the view was detached.
        if (mapBufferBmp == null) {
            Log.w(TAG, "drawMapBufferOnCanvas(...): mapBufferBmp==null");
            return;
        }
        int mapBufWidth = mapBufferBmp.getWidth(),
                mapBufHeight = mapBufferBmp.getHeight();
        // When src reaches past the buffer, dst is filled with background and both rects are
        // shrunk by the same share. Example: buffer 100 wide, src from -20 to 80, dst from 0 to
        // 200; newsrc runs 0 to 80 and dst.left becomes 0 + 1 - (int)(200 * -20/100) = 41. So 80
        // buffer columns land on 41..200 and the rest keeps the background.
        if (src.left < 0 || src.right > mapBufWidth || src.top < 0 || src.bottom > mapBufHeight)
        { // Source rect wykracza poza Bitmapę, co wymaga specjalnej obsługi
            // Wyczyść prostokąt docelowy
            canvas.drawRect(dst, this.mapBackFillPaint);

            // Część źródłowa musi ograniczyć się do rozmiarów Bitmapy
            Rect newsrc = new Rect(
                    Math.max(src.left, 0),
                    Math.max(src.top, 0),
                    Math.min(src.right, mapBufWidth),
                    Math.min(src.bottom, mapBufHeight));

            // Cel musi ograniczyć się do właściwej części
            dst = new Rect(
                    src.left >= 0 ? dst.left : (dst.left + 1) - (int)(dst.width() * (src.left / (double)src.width())),
                    src.top >= 0 ? dst.top : (dst.top + 1) - (int)(dst.height() * (src.top / (double)src.height())),
                    src.right <= mapBufWidth ? dst.right : (dst.right + 1) - (int)(dst.width() * ((src.right - (double)mapBufWidth) / src.width())),
                    src.bottom <= mapBufHeight ? dst.bottom : (dst.bottom + 1) - (int)(dst.height() * ((src.bottom - (double)mapBufHeight) / src.height())));

            src = newsrc;
        }
        if (mapBufferBmp != null) {
            canvas.drawBitmap(mapBufferBmp, src, dst, filter);
        }
    }
    public void drawMapOnBitmap(Bitmap bmp, boolean measurementCacheOnly, boolean fillBackground) {
    }
    /**
     * Rysuje mapę na podanej bitmapie.
     * @param bmp Bitmapa docelowa, do której zostanie narysowana mapa.
     */
    private void drawMapOnBitmapUnlocked(Bitmap bmp, boolean measurementCacheOnly, boolean fillBackground) {
        // Does nothing until a main tile provider exists. Tiles already in the provider's cache
        // are drawn immediately. The rest are collected and passed to requestMissingTiles in one
        // call, and later provider messages through providerCallbackHandler flag the buffer for
        // another pass.
        if (mainTileProvider == null) return;
        Canvas canvas = new Canvas(bmp);
        if (fillBackground) {
            drawBackgroundOnCanvas(canvas);
        }
        int xTiles = mapViewSettings.getXTiles();
        int yTiles = mapViewSettings.getYTiles();
        MapPoint centerOfMap = mapViewSettings.getMapCenter();
        List<TileUrl> missingTiles = new ArrayList<TileUrl>();
        // getTilesList may return negative or out-of-range indices; this check drops those and any
        // tile whose top-left screen corner puts it wholly outside the canvas.
        for (Point tilePosition : getTilesList()) {
            tilePositionOnScreen = mapViewSettings.screenCoordsOfTile(tilePosition.x, tilePosition.y, centerOfMap.x, centerOfMap.y);
            if (tilePosition.x < 0 || tilePosition.y < 0 || tilePosition.x > xTiles || tilePosition.y > yTiles ||
                    tilePositionOnScreen.x < -mapViewSettings.tileSize ||
                    tilePositionOnScreen.x > mapViewSettings.canvasWidth ||
                    tilePositionOnScreen.y < -mapViewSettings.tileSize ||
                    tilePositionOnScreen.y > mapViewSettings.canvasHeight) {
                continue; //zaniedbujemy kafle poza zakresem
            }
            // The tile key is the current scale index plus the tile's column and row.
            TileUrl tileUrl = new TileUrl(mapViewSettings.getScaleIndex(), tilePosition.x, tilePosition.y);
            if (null == mainTileProvider) return;
            if (!mainTileProvider.drawFromCache(canvas, tileUrl, tilePositionOnScreen.x, tilePositionOnScreen.y)) {
                missingTiles.add(tileUrl);
            }
        }
        mainTileProvider.requestMissingTiles(missingTiles);
        if (mapViewSettings != null) {
            // Temporary layers are drawn over the tiles in the current map extent, using the
            // settings' canvas size rather than the size of bmp.
            temporalLayers.draw(new AMLDrawOnCanvas(new AMLDrawContext(canvas, mapViewSettings.canvasWidth, mapViewSettings.canvasHeight, mapViewSettings.getMapExtent())));
        }
    }

    /**
     * Zwraca listę indeksów kafli ułożonych spiralnie.
     * @return Lista indeksów kafli.
     */
    private List<Point> getTilesList() {
        /*
        Spirala kafli
                +---------->
                |+--------+
                ||+------+|
                |||+----+||
                ||||    |||
                |||+----+||
                ||+------+|
                |+--------+
                <----------+    */
        int tNeededToTopOfCenter = mapViewSettings.getTileNeededToTopOfCenter();
        int tNeededToLeftOfCenter = mapViewSettings.getTileNeededToLeftOfCenter();
        int tNeededToBottomOfCenter = mapViewSettings.getTileNeededToBottomOfCenter();
        int tNeededToRightOfCenter = mapViewSettings.getTileNeededToRightOfCenter();


        // y is the horizontal span and x the vertical span. Half their difference is added on both
        // sides of the shorter axis, so the range is near square and the spiral closes near its
        // middle. Example: left 0, right 4, bottom 0, top 2 gives y 4, x 2, borderDiff 1, so
        // bottom becomes -1 and top 3.
        int y=Math.abs(tNeededToRightOfCenter-tNeededToLeftOfCenter);
        int x=Math.abs(tNeededToBottomOfCenter-tNeededToTopOfCenter);
        int borderDiff = Math.abs(y-x);
        borderDiff = borderDiff/2;
        if (y>x) {
            tNeededToBottomOfCenter-=borderDiff;
            tNeededToTopOfCenter+=borderDiff;
        }
        else {
            tNeededToLeftOfCenter-=borderDiff;
            tNeededToRightOfCenter+=borderDiff;
        }
        ArrayList<Point> tileIndex = new ArrayList<Point>();
        // Each pass walks the outer ring in four edges: the bottom row by rising column, the right
        // column by rising row, the top row by falling column and the left column by falling row.
        // That side is shrunk after each edge, so no index is added twice, and the check after
        // every edge stops once the range is empty. Example: the range -1..1 on both axes yields
        // the eight ring tiles first and (0,0) last.
        do {

            for (int i=tNeededToLeftOfCenter;i<=tNeededToRightOfCenter;i++) {
                tileIndex.add(new Point(i, tNeededToBottomOfCenter));
            }
            tNeededToBottomOfCenter++;
            if (tNeededToBottomOfCenter>tNeededToTopOfCenter ||
                    tNeededToLeftOfCenter>tNeededToRightOfCenter) {
                break;
            }

            for (int i=tNeededToBottomOfCenter;i<=tNeededToTopOfCenter;i++) {
                tileIndex.add(new Point(tNeededToRightOfCenter, i));
            }
            tNeededToRightOfCenter--;
            if (tNeededToBottomOfCenter>tNeededToTopOfCenter ||
                    tNeededToLeftOfCenter>tNeededToRightOfCenter){
                break;
            }

            for (int i=tNeededToRightOfCenter;i>=tNeededToLeftOfCenter;i--) {
                tileIndex.add(new Point(i, tNeededToTopOfCenter));
            }
            tNeededToTopOfCenter--;
            if (tNeededToBottomOfCenter>tNeededToTopOfCenter ||
                    tNeededToLeftOfCenter>tNeededToRightOfCenter){
                break;
            }

            for (int i=tNeededToTopOfCenter;i>=tNeededToBottomOfCenter;i--) {
                tileIndex.add(new Point(tNeededToLeftOfCenter, i));
            }
            tNeededToLeftOfCenter++;
            if (tNeededToBottomOfCenter>tNeededToTopOfCenter ||
                    tNeededToLeftOfCenter>tNeededToRightOfCenter){
                break;
            }
        }
        while (tNeededToBottomOfCenter<=tNeededToTopOfCenter &&
                tNeededToLeftOfCenter<=tNeededToRightOfCenter);

        return tileIndex;
    }
    /**
     * Used when the view is detached; drops the buffer reference and flags a refresh under the
     * lock.
     */
    private void setEmptyBufferBmp() {
        mapBufferLock.lock();
        mapBufferBmp = null;
        mapBufferNeedsRefresh = true;
        mapBufferLock.unlock();
    }
    /**
     * Reallocates only when width or height differ. The old bitmap is recycled and the provider's
     * main cache cleared before the new blank bitmap is created, and the refresh flag is set
     * either way.
     */
    private void setMapBufferBmp(int width, int height) {
        //TODO czyszczenie cache zsynchronizowac z setMapBufferBmp
        mapBufferLock.lock();
        try {
            if (mapBufferBmp == null ||
                width != mapBufferBmp.getWidth() ||
                height != mapBufferBmp.getHeight()) {

                if (mapBufferBmp != null) {
                    mapBufferBmp.recycle();
                }
                if (mainTileProvider !=null ) {
                    mainTileProvider.clearMainCache();
                }

                mapBufferBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }
    public void drawBackgroundOnCanvas(Canvas canvas) {
        canvas.drawColor(MAP_BACK_COLOR);
    }

    /**
     * Blanks the whole buffer, leaving only background until the next redraw; setMapExtent calls
     * it after the centre or scale index changed.
     */
    private void drawBackgroundOnMapBuffer() {
        mapBufferLock.lock();
        try {
            Canvas canvas = new Canvas(mapBufferBmp);
            drawBackgroundOnCanvas(canvas);
            mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }
    /**
     * Redraws the buffer only when flagged, then copies just the canvas clip region one to one.
     * isZooming goes in as measurementCacheOnly and isScrolling as fillBackground, so a scrolling
     * frame paints background before tiles. While zooming the flag stays set, so each zoom frame
     * redraws again.
     */
    public void drawMapOnMapView(Canvas canvas, Paint paint, boolean isZooming, boolean isScrolling) {
        mapBufferLock.lock();
        try { //TODO sprawdzić czy synchronizacja działa
            if (mapBufferNeedsRefresh) {
                drawMapOnBitmapUnlocked(mapBufferBmp, isZooming , isScrolling);
                if (!isZooming){
                    mapBufferNeedsRefresh = false;
                }
            }
            canvas.getClipBounds(mapViewClipRect);
            canvas.drawBitmap(mapBufferBmp, mapViewClipRect, mapViewClipRect, paint);
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Reused by drawMapOnMapView to receive the clip bounds instead of allocating a Rect per
     * frame.
     */
    private final Rect mapViewClipRect = new Rect();

	/**
	 * Rysuje na powierzchni mapy buforowej bitmapę z podaną macierzą transformacji.
	 * @param bitmap Bitmapa do narysowania.
	 * @param matrix Podana macierz transformacji.
	 */
	public void drawBitmapOnMapBuffer(Bitmap bitmap, Matrix matrix) {
        mapBufferLock.lock();
        try {
            // The buffer is cleared to background first, so areas the transformed bitmap does not
            // cover show background.
            Canvas canvas = new Canvas(mapBufferBmp);
            drawBackgroundOnCanvas(canvas);
            canvas.drawBitmap(bitmap, matrix, null);
            mapBufferNeedsRefresh = true;
        }
        finally {
            mapBufferLock.unlock();
        }
	}

    /**
     * Wykonuje transformację na bitmapie mapy.
     * @param matrix Podana macierz transformacji.
     */
    public void drawTransformed(Matrix matrix) {
        mapBufferLock.lock();
        try {
            // The snapshot is needed because the canvas writes into mapBufferBmp itself; it serves
            // as the source and is recycled after drawing. If copy returns null, the buffer stays
            // unchanged.
            Bitmap bitmap = mapBufferBmp.copy(Bitmap.Config.ARGB_8888,false);
            if (bitmap != null) {
                Canvas canvas = new Canvas(mapBufferBmp);
                drawBackgroundOnCanvas(canvas);
                canvas.drawBitmap(bitmap, matrix, null);
                mapBufferNeedsRefresh = true;
                bitmap.recycle();
            }
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Draws the buffer through the matrix onto an outside canvas; neither the buffer nor the
     * refresh flag changes.
     */
    public void drawTransformedOnCanvas(Canvas canvas, Matrix matrix, Paint filterPaint) {
        mapBufferLock.lock();
        try {
            canvas.drawBitmap(mapBufferBmp, matrix, filterPaint);
        }
        finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Czyści cache mapy w pamięci.
     */
    public void clearMemoryCache(boolean refreshMapBuffer) {
        // Clears the provider caches and the shared BitmapLruCache; startMap passes false because
        // a new extent and provider follow anyway.
        if (mainTileProvider != null) {
            mainTileProvider.clearProvidersCache();
        }
        BitmapLruCache.getInstance().clear();

        if (refreshMapBuffer) {
            mapBufferNeedsRefresh = true;
        }
    }

    /**
     * Unlike clearMemoryCache, the refresh flag is set only when a provider exists.
     */
    public void clearMeasurementCache(boolean refreshMapBuffer) {
        if (mainTileProvider != null) {
            mainTileProvider.clearMeasurementCache();
            if (refreshMapBuffer) {
                mapBufferNeedsRefresh = true;
            }
        }
    }

    /**
     * Requires a main tile provider; before initializeMainTileProvider has run, the first line
     * throws NullPointerException.
     */
    public void updateMapLayers() {
        mainTileProvider.layersUpdated();
        clearMeasurementCache(true);
        clearMemoryCache(true);
    }

    /**
     * Ustawia widoczną część mapy.
     * @param extent Obrys widocznej części mapy.
     * @param estimatedScale Przybliżona skala widocznej części mapy.
     * Jeśli wartość estymowanej skali ma być wyliczona z obrysu, należy podać -1.
     */
    public void setMapExtent(MapExtent extent, double estimatedScale) {
        // The scale index comes from the extent when estimatedScale is -1, otherwise from that
        // scale value. The buffer gets a background fill only if the centre or scale index
        // actually changed, while the callback is notified in both cases.
        int newScaleIndex;
        if (extent == null) {
            throw new IllegalArgumentException("Extent cannot be a null value.");
        }
        if (estimatedScale == -1) {
            newScaleIndex = mapViewSettings.getScaleIndexForExtent(extent);
        } else {
            newScaleIndex = mapViewSettings.getScaleIndexForScaleValue(estimatedScale);
        }
        MapPoint newCenter = extent.getCenter();
        if (mapViewSettings.setMapCenterAndScaleIndex(newCenter.x, newCenter.y, newScaleIndex)) {
            drawBackgroundOnMapBuffer();
            mapBufferNeedsRefresh = true;
        }
        if (mapCallbackEvent != null) {
            mapCallbackEvent.onMapInvalidateNeeded();
        }
    }

    /**
     * Offsets are in map units and added to the current centre; the result is whatever centerMapTo
     * reports.
     */
    public boolean moveMap(double xRealOffset, double yRealOffset) {
        MapPoint realPoint = mapViewSettings.getMapCenter();
        return centerMapTo(realPoint.x + xRealOffset, realPoint.y + yRealOffset);
    }

    /**
     * Używaj w procesie skrolowania/dragowania
     * @param xScreenOffset
     * @param yScreenOffset
     */
    public boolean moveMapOnScreen(int xScreenOffset, int yScreenOffset) {
        // A drag of (10, 10) px becomes map offsets (d, -d), where d is what
        // mapOffsetFromScreenOffset returns for 10 px.
        return moveMap(mapViewSettings.mapOffsetFromScreenOffset(xScreenOffset),
                -mapViewSettings.mapOffsetFromScreenOffset(yScreenOffset)); //uwaga na odwrócony układ y
    }

    public int getMaxScaleIndex() {
        return mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
    }
    public int getMinLevelToDrawScaleBar() {
        return mapViewSettings.getMapReferenceSystem().getMinScaleDrawing();
    }
    public int getScaleIndex() {
        return mapViewSettings.getScaleIndex();
    }

    /**
     * Clamps into 0 up to the reference system's maximum, so -3 becomes 0. The buffer is flagged
     * only when the index really changes.
     */
    public void setScaleIndex(int scaleIndex) {
        if (scaleIndex < 0) {
            scaleIndex = 0;

        } else if (scaleIndex > mapViewSettings.getMapReferenceSystem().getMaxScaleIndex()) {
            scaleIndex = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
        }

        if (mapViewSettings.getScaleIndex() != scaleIndex){
            mapViewSettings.setScaleIndex(scaleIndex);
            mapBufferNeedsRefresh = true;
        }
    }
    public MapPoint getMapCenter() {
        return mapViewSettings.getMapCenter();
    }
    public void setMapBufferNeedsRefresh(boolean mapBufferNeedsRefresh) {
        this.mapBufferNeedsRefresh = mapBufferNeedsRefresh;
    }

    public boolean centerMapTo(double newX, double newY) {
        boolean result = false;
        // True, and a flagged buffer, only when the settings report that the centre changed.
        if (mapViewSettings.setMapCenter(newX, newY)) {
            mapBufferNeedsRefresh = true;
            result = true;
        }
        return result;
    }

    public boolean setMapCenter(MapPoint center) {
        return centerMapTo(center.x, center.y);
    }

    public boolean setScreenCenter(int centerPxX, int centerPxY) {
        // The pixel is converted to map coordinates with the current settings before centring.
        MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(centerPxX, centerPxY);
        return setMapCenter(mapPoint);
    }

    public MapViewSettings getMapViewSettings() {
        return mapViewSettings;
    }

    public void reloadTopVectorLayers(MetaDatabaseHelper metaDatabaseHelper) {
        // Like updateMapLayers, this needs a main tile provider to exist.
        mainTileProvider.reloadTopVectorLayers(metaDatabaseHelper, selectionLayerManager);
    }

    public void initiateOfflineMapCache() {
        // Only sends the broadcast; receivers registered for CREATE_OFFLINE_MAP_ACTION do the
        // work.
        Intent intent = new Intent(CREATE_OFFLINE_MAP_ACTION);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public boolean isMainTileProviderInitialized() {
        return mainTileProvider != null;
    }

    public void startMap(MetaDatabaseHelper metaDatabaseHelper, MapExtent mapExtent, double estimatedScale, int currentMapCrs) {
        // Must run after setMapView has created settings. Order: rebuild the settings with the
        // reference system for the CRS, pause and cancel queued tile work on the old provider,
        // drop caches without flagging, and replace the provider. It then starts the component on
        // the view's context if not yet started, and sets the extent, using the reference system's
        // map extent when none is given.
        if (mapViewSettings == null) {
            throw new IllegalStateException("MapViewSettings were not initialized.");
        }
        mapViewSettings = new MapViewSettings(mapViewSettings, pickMapReferenceSystem(currentMapCrs));
        cancelTasksFromQueue();
        clearMeasurementCache(false);
        clearMemoryCache(false);
        initializeMainTileProvider(metaDatabaseHelper, currentMapCrs);
        if (!isStartedComponent()) {
            MapView mapView = getMapView();
            if(mapView!=null){
            	startComponent(mapView.getContext());
            }
        }
        if (mapExtent == null) {
            mapExtent = mapViewSettings.getMapReferenceSystem().getMapExtent();
        }
        setMapExtent(mapExtent, estimatedScale);
    }

    public void refreshViews(int currentMapCrs) {
        // Map-change listeners run first, then the view is invalidated, then view-change listeners
        // get the current view, which may be null.
        raiseOnMapChange(currentMapCrs);
        invalidateMapView();
        raiseOnMapViewChange(mapView);
    }

    public void setMapView(MapView mapView, MapComponentCallbackEvent mapComponentCallbackEvent) {
        setMapView(mapView, mapComponentCallbackEvent, true);
    }

    public void setMapView(MapView mapView, MapComponentCallbackEvent componentCallbackEvent, boolean notify) {
        // Acts only when a different view is passed, and the callback is replaced at the same
        // time. A non-null view creates or rebuilds the settings from its size and x dpi, resizing
        // the buffer when anything changed. A null view drops settings and buffer, so
        // isInitialized returns false until a view is set again; notify false skips the
        // view-change listeners.
        if (this.mapView != mapView) {
            this.mapView = mapView;
            this.mapCallbackEvent = componentCallbackEvent;
            if (mapView != null) {
                float xdpi =  mapView.getResources().getDisplayMetrics().xdpi;

                // Jeżeli wartość xdpi < 1, mnożymy ją przez 1000
                if (xdpi > 0 && xdpi < 1) {
                    xdpi = xdpi * 1000;
                }

                boolean mustInvalidate = setMapViewParameters(mapView.getWidth(), mapView.getHeight()
                        , xdpi, appContext.getResources().getDisplayMetrics());
                if (mustInvalidate) {
                    setMapBufferBmp(mapViewSettings.canvasWidth, mapViewSettings.canvasHeight);
                }
            } else {
                mapViewSettings = null;
                setEmptyBufferBmp();
            }
            if (notify) {
                raiseOnMapViewChange(mapView);
            }
        }
    }

    private boolean setMapViewParameters(int width, int height, float xdpi, DisplayMetrics displayMetrics){
        // Creates settings on the first call, or derives new settings from the previous ones when
        // width, height or xdpi differ; only then does it return true, which makes the caller
        // reallocate the buffer.
        boolean mustInvalidate = false;
        if (mapViewSettings == null) {
            mapViewSettings = new MapViewSettings(xdpi, displayMetrics, width, height);
            mustInvalidate = true;
        } else if (mapViewSettings.canvasHeight !=height ||
                mapViewSettings.canvasWidth !=width || mapViewSettings.xdpi !=xdpi) {
            mapViewSettings = new MapViewSettings(mapViewSettings,xdpi, displayMetrics,width,height);
            mustInvalidate = true;
        }
        return mustInvalidate;
    }

    private MapReferenceSystem pickMapReferenceSystem(int currentMapCrs) {
        // The SRID is compared against four known reference systems in turn.
        MapReferenceSystem mapReferenceSystem =
                currentMapCrs == SpatialReferenceSystem.PL1992.getSRID() ? new AMLMap(14) :
                currentMapCrs == SpatialReferenceSystem.OpenStreetMap.getSRID() ? new OSMMap(SpatialReferenceSystem.OpenStreetMap, 18) :
                        currentMapCrs == SpatialReferenceSystem.Google.getSRID() ? new OSMMap(SpatialReferenceSystem.OpenStreetMap, 20)
                                : currentMapCrs == SpatialReferenceSystem.WGS84.getSRID() ? new WGSMap(20)
                                : null;
        // An unknown SRID throws here, so startMap fails before it touches the queue, the caches
        // or the provider.
        if (mapReferenceSystem == null) {
            throw new IllegalArgumentException(String.format("Unsupported Map CRS: %d."
                    , currentMapCrs));

        }
        return mapReferenceSystem;
    }

    boolean executeNavigationTool(NavigationMapTool navigationMapTool) {
        return mapToolExecutor.executeNavigationTool(navigationMapTool);
    }

    boolean executeCustomTool(CustomMapTool customMapTool) { //TODO - umieścić w toolexecutorze zgodnie ze schematem!?
        return mapToolExecutor.executeCustomTool(customMapTool);
    }
    /**
     * Wykonuje narzędzia nawigacyjne na Mapie.
     * @param navigationMapTools Narzędzia do wykonania.
     */
    boolean executeNavigationTools(NavigationMapTool[] navigationMapTools) {
        return mapToolExecutor.executeNavigationTools(navigationMapTools);
    }

    public MapViewDrawingContainer getMapViewDrawings() {
        return mapViewDrawings;
    }

    /**
     * @param currentMapCrs srid aktualnego układu odniesienia współrzędnych
     */
    private void raiseOnMapChange(int currentMapCrs) {
        // Listeners run in registration order on the caller's thread.
        for (OnMapChangeListener listener : onMapChangeListeners) {
            listener.onMapChange(currentMapCrs);
        }
    }

    /**
     * @param mapView widok mapy; może być nullem.
     */
    private void raiseOnMapViewChange(MapView mapView) {
        for (OnMapViewChangeListener listener : onMapViewChangeListeners) {
            listener.onMapViewChange(mapView);
        }
    }

    /**
     * The list accepts duplicates, so a listener registered twice is called twice and needs two
     * unregister calls, since remove drops one occurrence.
     */
    public void registerOnMapChangeListener(OnMapChangeListener onMapChangeListener) {
        onMapChangeListeners.add(onMapChangeListener);
    }

    public void registerOnMapViewChangeListener(OnMapViewChangeListener onMapViewChangeListener) {
        onMapViewChangeListeners.add(onMapViewChangeListener);
    }

    public void unregisterOnMapChangeListener(OnMapChangeListener onMapChangeListener) {
        onMapChangeListeners.remove(onMapChangeListener);
    }

    public void unregisterOnMapViewChangeListener(OnMapViewChangeListener onMapViewChangeListener) {
        onMapViewChangeListeners.remove(onMapViewChangeListener);
    }

    public boolean zoomToExtent(MapExtent extent) throws InvalidExtentException {
        // Returns false without changes when no view settings exist. It throws
        // InvalidExtentException when the extent lies outside the reference system's full extent,
        // and otherwise derives the scale index from the extent by passing -1.
        if (!isInitialized()) {
            return false;
        }
        if (mapViewSettings.getMapReferenceSystem() != null) {
            if (!MapExtent.contains(mapViewSettings.getMapReferenceSystem().getFullExtent(),
                    extent)) {
                throw new InvalidExtentException(extent);
            }
        }
        setMapExtent(extent, -1);
        if (mapCallbackEvent != null) {
            mapCallbackEvent.onMapInvalidateNeeded();
        }
        return true;
    }

    public boolean zoomToFullExtent() throws InvalidExtentException {
        if (!isInitialized()) {
            return false;
        }
        MapExtent extent = null;
        // With the TYPE_MLAS configuration the forest data extent is preferred, falling back to
        // the reference system's map extent when it is null; any other configuration uses that map
        // extent directly.
        if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext))) {
            extent = LayerUtils.getForestDataExtent();
            if (extent == null) {
                extent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
            }
        } else {
            extent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
        }
        return zoomToExtent(extent);
    }

    public boolean zoomToOneKilometerExtent(float x, float y) {
        if (!isInitialized()) return false;
        // The scale offset comes from the settings, and zoomToAnimation applies it around the
        // given screen point.
        int scaleIndexOffset = getMapViewSettings().getScaleIndexOffsetForOneKilometerExtent();
        return zoomToAnimation(x,y,scaleIndexOffset);
    }

    /**
     * Aby powiększać mapę, trzeba zwiększyć offset o 1. Aby pomniejszać, trzeba zmniejszyć offset o 1.
     *
     * @param x            Wartość x położena nowego centrum mapy.
     * @param y            Wartość y położena nowego centrum mapy.
     * @param scaleIndexOffset
     * @return
     */
    public boolean zoomToAnimation(float x, float y, int scaleIndexOffset) {
        // Returns false when asked to zoom in at the maximum index or out at index 0. Screen point
        // (0, 0) means zooming around the centre without scrolling; with offset 0 as well, nothing
        // happens. Example: screen centre (540, 960), point (640, 960) and offset 1 scroll by
        // (100, 0) first, then zoom one step in.
        if (scaleIndexOffset > 0 && getScaleIndex() >= getMaxScaleIndex() || (scaleIndexOffset < 0 && getScaleIndex() == 0)) {
            return false;
        }
        PointF mapCenterScreenPoint = getMapViewSettings().getScreenCenter();
        if (x == 0 && y == 0) {
            if (scaleIndexOffset == 0) {
                return false;
            }
            //powiększanie mapy bez przesunięcia
            ZoomTouchScreenTool zoomTouchScreenTool = new ZoomTouchScreenTool(scaleIndexOffset);
            executeNavigationTool(zoomTouchScreenTool);
        } else {
            if (scaleIndexOffset == 0) {
                //Zamieniamy współrzędne z pixeli na odległości od OX i OY w pixelach układu ekranu
                ScrollScreenTool scrollScreenTool = new ScrollScreenTool(x - mapCenterScreenPoint.x, y - mapCenterScreenPoint.y);
                NavigationMapTool[] navigationMapTools = {scrollScreenTool};
                executeNavigationTools(navigationMapTools);
            } else {
                ScrollScreenTool scrollScreenTool = new ScrollScreenTool(x - mapCenterScreenPoint.x, y - mapCenterScreenPoint.y);
                ZoomTouchScreenTool zoomTouchScreenTool = new ZoomTouchScreenTool(scaleIndexOffset);
                NavigationMapTool[] navigationMapTools = {scrollScreenTool, zoomTouchScreenTool};
                executeNavigationTools(navigationMapTools);
            }
        }
        return true;
    }

    public interface OnMapChangeListener {
        void onMapChange(int currentMapCrs);
    }

    public interface OnMapViewChangeListener {
        void onMapViewChange(MapView mapView);
    }

    /**
     * Called for each message from the main tile provider. mapCallbackEvent is read once into a
     * local, so a concurrent setMapView cannot change it between the null check and the calls.
     */
    private TileProviderCallbackHandler providerCallbackHandler = new TileProviderCallbackHandler() {
        @Override
        public void handleMessage(String tag, int taskFlags, TileUrl tileUrl) {
            // Messages are ignored once recycled is set. Every other message marks the buffer for
            // refresh. Cases 1 to 3 notify mapCallbackEvent when one is set. Any other value only
            // sets the flag.
            if (!recycled) {
                mapBufferNeedsRefresh = true;
                MapComponentCallbackEvent callbackEvent = mapCallbackEvent;
                if (callbackEvent == null) {
                    return;
                }
                switch (taskFlags) {
                    case 1:
                        callbackEvent.onMapInvalidateNeeded();
                        callbackEvent.onMapProgressUpdate(false);
                        break;
                    case 2:
                        callbackEvent.onMapProgressUpdate(true);
                        break;
                    case 3:
                        callbackEvent.onMapInvalidateNeeded();
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
