package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class WMSProvider extends BaseTileProvider {
    /**
     * Zmienna kontrolująca wypisywanie meta informacji w logach.
     */
    static final boolean DEBUG = false;

    /**
     * Tag używany przy wypisywaniu logów.
     */
    private static final String TAG = WMSProvider.class.getSimpleName();

    private static final String EXTENT_REQUEST_PARAM = "BBOX";
    private static final String LAYERS_REQUEST_PARAM = "LAYERS";
    private static final String EPSG_REQUEST_PARAM = "SRS";
    private static final String WIDTH_REQUEST_PARAM = "WIDTH";
    private static final String HEIGHT_REQUEST_PARAM = "HEIGHT";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Parametry zapytania do serwera GetMap.
     */
    private static Map<String, String> GET_MAP_QUERY_PARAMS = new HashMap<String, String>();

    static {
        GET_MAP_QUERY_PARAMS.put("REQUEST", "GetMap");
        GET_MAP_QUERY_PARAMS.put("SERVICE", "WMS");
        // Version 1.1.1 is why the projection goes in SRS and BBOX is written as
        // minX,minY,maxX,maxY.
        GET_MAP_QUERY_PARAMS.put("VERSION", "1.1.1");
        GET_MAP_QUERY_PARAMS.put("FORMAT", "image/png");
        GET_MAP_QUERY_PARAMS.put("TRANSPARENT", "true");
        // STYLES is sent with an empty value, which in WMS 1.1.1 asks for the default style of
        // each layer.
        GET_MAP_QUERY_PARAMS.put("STYLES", "");
    }

    /**
     * Domyślna wartość timeout'u połączenia
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;                // ~12 sekund

    /**
     * Maksymalna ilość prób pobierania w razie błędu
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;                     // max 2 próby pobierania danych

    /**
     * Zwrot z operacji downloadSingleTile jeśli wszystko poszło z pobraniem ok
     */
    public static final int IMAGE_DOWNLOAD_OK = 0;
    /**
     * Zwrot z operacji downloadSingleTile jeśli serwer nie odpowiedział i wykonał się
     * timeout
     */
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    /**
     * Zwrot z operacji downloadSingleTile jeśli wystąpił jakiś błąd (coś pobrało ale nie
     * jest to obrazek)
     */
    public static final int IMAGE_DOWNLOAD_ERROR = 2;

    /**
     * Wartość rozmiaru w kaflach dla metakafla, to znaczy ile jest razy std. rozmiar kafla. Domyślnie 2
     * (metakafel ma 4 razy większą powierzchnię niż kafel standardowy)
     */
    public static final int WMS_META_TILE_SIZE = 2;

    private OnTimeoutListener onTimeoutListener;

    /**
     * Wielkość metakafla.
     */
    private final int metaTileSize;

    /**
     * Wielkość kafla.
     */
    private final int tileSize;

    /**
     * Kod EPSG aktualnie wybranej mapy.
     */
    private final int epsg;

    /**
     * Lista widocznych warstw WMS.
     */
    private List<MapLayer> visibleWMSLayers;

    public WMSProvider(Context appContext, MetaDatabaseHelper metaDbHelper, int corePoolSize, int maximumPoolSize,
                       long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                       MapViewSettings mapViewSettings, RejectedExecutionHandler handler,
                       TileProviderCallbackHandler callbackHandler, int maxMapId, int layerCacheSize) {
        super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler,
                mapViewSettings, callbackHandler, layerCacheSize);
        tileSize = mapViewSettings.tileSize;
        metaTileSize = WMS_META_TILE_SIZE;

        try {
            final AppProperties theAppProps = AppProperties.getInstance();
            epsg = theAppProps.getSelectedMapCrs();
            // The visible layer list and the CRS are read once here, for the map selected at
            // construction time.
            visibleWMSLayers = QueryHelper.getVisibleMapLayersByType(metaDbHelper,
                    AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS);
            for (MapLayer mapLayer : visibleWMSLayers) {
                QueryHelper.getLayerData(metaDbHelper, mapLayer.getLayer());
            }
        } catch (SQLException e) {
            // A database error makes construction fail instead of leaving a provider without
            // layers.
            throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
        }
    }

    /**
     * Sprawdza czy lista wybranych warstw faktycznie zawiera warstwy WMS, jeżeli nie - tworzenie tego dostawcy nie ma
     * sensu.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDbHelper, int selectedMapId) {
        // A database error yields false, so the provider is not created.
        boolean result = false;
        try {
            final List<MapLayer> visibleWMSLayers = QueryHelper.getVisibleMapLayersByType(metaDbHelper,
                    selectedMapId, Layer.LayerType.WMS);
            result = !visibleWMSLayers.isEmpty();
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if WMSProvider is needed: " + e.getMessage());
        }

        return result;
    }

    public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        // A recycled provider accepts no new tasks.
        if (isRecycled()) {
            return false;
        }

        // Neighbouring tiles map to the same meta tile. With WMS_META_TILE_SIZE 2, up to 4
        // requested tiles share one meta tile URL.
        final TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
        // Duplicate meta tiles are not queued again, so one download serves all 2x2 tiles. The
        // task is only executed when it was newly added.
        final boolean result = putTaskIfNotInQueue(metaTileUrl);
        if (result) {
            execute(new WMSWorkerTask(metaTileUrl, onTimeoutListener));
        }

        return result;
    }

    @Override
    protected String getUrlMapType() {
        return "WMS";
    }

    /**
     * Zadaniem pobranie pojedynczego metakafla ze wszystkich widocznych warstw i pocięcie go na potrzebne kafle. Kafle
     * są wrzucane do bufora przez metodę putBitmapInCache(TileUrl, Bitmap), po czym wysyłana jest wiadomość zwrotna
     * z adresem kafla, a na końcu zadanie jest usuwane z kolejki.
     */
    class WMSWorkerTask implements Runnable {
        /**
         * Adres kafla
         */
        private final TileUrl metaTileUrl;

        /**
         * Listener obsługi błędów
         */
        private final BaseTileProvider.OnTimeoutListener onTimeoutListener;

        public WMSWorkerTask(TileUrl tileUrl, BaseTileProvider.OnTimeoutListener onTimeoutListener) {
            this.metaTileUrl = tileUrl;
            this.onTimeoutListener = onTimeoutListener;
        }

        /**
         * Z podanego metakafla wycina odpowiednie pikselowo fragmenty i składa je w kafle, które potem wysyła do cache'a.
         *
         * @param metaTileUrl adres metakafla, który zostanie podzielony
         * @param bmp         zawartość metakafla
         */
        private void sliceMetaTile(TileUrl metaTileUrl, Bitmap bmp) {
            if (isRecycled()) {
                return;
            }

            Bitmap croppedBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            for (int i = 0; i < metaTileSize; i++) {
                for (int j = 0; j < metaTileSize; j++) {
                    // On early exit the pooled bitmap is still handed back before returning.
                    if (isRecycled()) {
                        TemporaryBitmapPool.getInstance().pushBitmap(croppedBitmap);
                        return;
                    }

                    // One bitmap is reused for every crop, and the draw blends over what is
                    // already there. It must be cleared, or transparent parts would show the
                    // previous tile.
                    croppedBitmap.eraseColor(Color.TRANSPARENT);
                    final TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, i, j,
                            metaTileSize);
                    final Canvas croppedCanvas = new Canvas(croppedBitmap);
                    // i selects the column and j the row. With tileSize 256, i=1 and j=0 shifts
                    // the meta tile left by 256, so the crop holds meta pixels x 256..511, y
                    // 0..255.
                    croppedCanvas.drawBitmap(bmp, -i * tileSize, -j * tileSize, null);
                    putBitmapInCache(tileUrl, croppedBitmap);
                    sendCallbackUrlMessage(tileUrl);
                }
            }

            TemporaryBitmapPool.getInstance().pushBitmap(croppedBitmap);
        }

        /**
         * Zadaniem jest próba sprawdzenia czy istnieje metakafel dla podanej warstwy w cache.
         *
         * @param metaTileUrl  adres metakafla
         * @param layer        warstwa
         * @param targetBitmap bitmapa, do której będzie dorysowywany kafel pobrany z bazy
         * @param tempBitmap   bitmapa pomocnicza, do której wczytywany jest kafel z bazy
         * @return true jeśli udało się pobrać kafel z bazy i dorysować do bitmapy docelowej
         */
        private boolean loadedFromDatabase(TileUrl metaTileUrl, MapLayer layer,
                                           Bitmap targetBitmap, Bitmap tempBitmap) {
            final Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, layer.getLayer().getId(), epsg,
                    tempBitmap);

            final boolean loaded;
            if (bmp != null) {
                final Paint bmpPaint = new Paint();
                // Layer opacity is applied through the paint alpha, so the cached bitmap itself
                // stays at full opacity.
                bmpPaint.setAlpha(convertAlphaValue(layer.getOpacity()));

                final Canvas targetCanvas = new Canvas(targetBitmap);
                targetCanvas.drawBitmap(bmp, 0, 0, bmpPaint);

                loaded = true;
            } else {
                loaded = false;
            }

            return loaded;
        }

        /**
         * Zadaniem jest wysłać request na serwer WMS i wrysować to co ewentualnie dostanie w bitmapę docelową.
         *
         * @param context        kontekst wykonania
         * @param client         klient HTTP, za pomocą którego wykonywane jest zapytanie
         * @param layer          warstwa
         * @param metaTileExtent extent metakafla
         * @param targetBitmap   bitmapa, do której ma być wrysowywany metakafel
         * @param tempBitmap     bitmapa pomocnicza, do której wczytywany jest pobrany metakafel
         */
        private void performSingleServerRequest(Context context, SyncHttpClient client, MapLayer layer,
                                                MapExtent metaTileExtent, Bitmap targetBitmap, Bitmap tempBitmap) {
            final LayerWms wmsLayer = (LayerWms) layer.getLayer().getData();
            final WmsServer wmsServer = wmsLayer.getWmsServer();
            // A layer without a server contributes nothing to the meta tile, not even an error
            // tile.
            if (wmsServer == null) {
                Log.e(tag, "No WMS server specified, quitting");
                return;
            }

            // Pixel edge of the square meta tile. For example, tileSize 256 times 2 gives 512.
            final int metaTileSizePx = tileSize * metaTileSize;

            final String url = prepareTileUrl(wmsLayer, metaTileExtent, metaTileSizePx);
            final int result = downloadSingleTile(appContext, client, url, layer.getLayer().getId(), epsg, metaTileUrl,
                    tempBitmap);
            // Timeout handling calls the listener unconditionally, so setOnTimeoutListener must
            // have been called before tasks run.
            if (result == IMAGE_DOWNLOAD_TIMEOUT) {
                onTimeoutListener.onServerTimeout(wmsServer.getName(), layer.getName());
                Log.i(TAG, "Timeout on " + url);
            }

            if (result == IMAGE_DOWNLOAD_OK) {
                final Paint bmpPaint = new Paint();
                bmpPaint.setAlpha(convertAlphaValue(layer.getOpacity()));
                final Canvas targetCanvas = new Canvas(targetBitmap);
                targetCanvas.drawBitmap(tempBitmap, 0, 0, bmpPaint);
            } else {
                // Any result other than OK, including a timeout, paints the error tile over this
                // meta tile.
                ErrorTileGenerator.drawErrorTile(context, targetBitmap);
            }
        }

        @Override
        public void run() {
            if (isRecycled()) {
                return;
            }

            // wykonywane są trzy etapy: próba pobrania danych z cache, próba
            // wykonania zapytania http,
            // a na samym końcu przeciecie metakafla na kafle o rozmiarach tileSize x tileSize

            final MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl, metaTileSize);
            // The target accumulates all visible layers in list order, each drawn with its own
            // opacity. The temp bitmap receives each single layer image before it is composited.
            final Bitmap targetBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize,
                    tileSize * metaTileSize);
            final Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize,
                    tileSize * metaTileSize);
            final SyncHttpClient client = new SyncHttpClient();
            // A new client is created for each task, with a 12000 ms timeout and
            // MAX_DOWNLOAD_TRIALS_COUNT passed as its retry count.
            client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);

            // dla każdej warstwy z listy pobierz jej meta-kafel
            for (MapLayer mapLayer : visibleWMSLayers) {
                if (isRecycled()) {
                    break;
                }

                // The cache is tried first, and the network only on a miss and when not offline.
                // In offline mode an uncached layer adds nothing to the meta tile.
                if (!loadedFromDatabase(metaTileUrl, mapLayer, targetBitmap, tempBitmap) && !isOfflineMode()) {
                    performSingleServerRequest(appContext, client, mapLayer, metaTileExtent, targetBitmap,
                            tempBitmap);
                }
            }

            // The scratch bitmap can go back to the pool before slicing. The target bitmap is
            // still read by sliceMetaTile and is returned only afterwards.
            TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
            sliceMetaTile(metaTileUrl, targetBitmap);
            TemporaryBitmapPool.getInstance().pushBitmap(targetBitmap);
            // Removed from the queue last, after its tiles are cached and announced, so the same
            // meta tile can be queued again from then on.
            removeTask(metaTileUrl);
        }
    }

    /**
     * Tworzy adres pod jaki trzeba wysłać zapytanie na serwer WMS, by dostać odpowiedni metakafel warstwy.
     *
     * @param wmsLayer       warstwa
     * @param metaTileExtent extent metakafla, który zostanie pobrany
     * @param metaTileSizePx rozmiar metakafla w pikselach
     * @return url w postaci ciągu znaków.
     */
    public static String prepareTileUrl(LayerWms wmsLayer, MapExtent metaTileExtent, int metaTileSizePx) {
        // dodaj na początek prefix z http, jeśli adres nie ma schematu
        final WmsServer wmsServer = wmsLayer.getWmsServer();
        final String baseInputUrl;
        if (!wmsServer.getUrl().startsWith(HTTP_PREFIX) && !wmsServer.getUrl().startsWith(HTTPS_PREFIX)) {
            baseInputUrl = HTTP_PREFIX + wmsServer.getUrl();
        } else {
            baseInputUrl = wmsServer.getUrl();
        }

        final Uri.Builder urlBuilder = Uri.parse(baseInputUrl).buildUpon();

        // stałe parametry zapytania GetMap
        for (Map.Entry<String, String> queryParam : GET_MAP_QUERY_PARAMS.entrySet()) {
            // HashMap gives no fixed order, so parameter order in the URL can vary. WMS reads
            // parameters by name.
            urlBuilder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
        }

        // warstwy do zapytania
        urlBuilder.appendQueryParameter(LAYERS_REQUEST_PARAM, wmsLayer.getLayerList());
        // Uses the CRS stored on the layer. For example, 4326 becomes EPSG:4326.
        urlBuilder.appendQueryParameter(EPSG_REQUEST_PARAM, "EPSG:" + wmsLayer.getCrs());

        // extent meta-kafla
        urlBuilder.appendQueryParameter(EXTENT_REQUEST_PARAM,
                metaTileExtent.getMinX() + "," + metaTileExtent.getMinY() + "," + metaTileExtent.getMaxX() + ","
                        + metaTileExtent.getMaxY());

        // i rozdzielczość meta-kafla
        urlBuilder.appendQueryParameter(WIDTH_REQUEST_PARAM, String.valueOf(metaTileSizePx));
        // Width and height are equal because meta tiles are square.
        urlBuilder.appendQueryParameter(HEIGHT_REQUEST_PARAM, String.valueOf(metaTileSizePx));

        return urlBuilder.toString();
    }

    /**
     * Próba pobrania tekstury z serwera internetowego i zapisanie jej w cache lub, przy niepowodzeniu zwrócenie kodu
     * błędu.
     *
     * @param context      kontekst wykonywania
     * @param client       klient, za pomocą którego zostanie wykonane zapytanie HTTP
     * @param requestUrl   adres z jakiego należy pobrać teksturę
     * @param layerId      identyfikator warstwy, która jest pobierana
     * @param epsg         kod EPSG
     * @param metaTileUrl  adres pobranego metakafla
     * @param bitmapBuffer bufor bitmapy do wczytania w nią danych
     * @return jeden z kodów {@link #IMAGE_DOWNLOAD_OK}, {@link #IMAGE_DOWNLOAD_TIMEOUT} lub
     * {@link #IMAGE_DOWNLOAD_ERROR}
     */
    public static int downloadSingleTile(final Context context, SyncHttpClient client, String requestUrl,
                                         final int layerId, final int epsg, final TileUrl metaTileUrl, final Bitmap bitmapBuffer) {
        // Starts with no permits, so acquire() waits until exactly one of the two callbacks
        // releases one; the result is read only after that.
        final Semaphore semaphore = new Semaphore(0);
        // Defaults to error, so an interrupted wait or a callback that sets nothing is reported as
        // IMAGE_DOWNLOAD_ERROR.
        final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
        final File cacheFile = WMTSDatabaseCache.getInstance().getTempCacheFile(layerId, epsg, metaTileUrl);

        // With append set to false, any earlier content of the temp cache file is overwritten
        // rather than extended.
        final AsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(cacheFile, false) {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // do nothing here
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File responseFile) {
                // The file is made persistent first and then read back through the database cache.
                // The download only counts as OK if that read yields a bitmap, so a response that
                // is not an image ends as IMAGE_DOWNLOAD_ERROR.
                WMTSDatabaseCache.getInstance().setTempCacheFilePersistent(layerId, epsg, metaTileUrl, responseFile);
                final Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, layerId, epsg, bitmapBuffer);
                if (bmp != null) {
                    downloadResult.set(IMAGE_DOWNLOAD_OK);
                } else {
                    // sytuacja podejrzana
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File responseFile) {
                // The partial response file is removed so it is not left behind next to the cached
                // tiles.
                if (responseFile.exists()) {
                    responseFile.delete();
                }

                // Only a connect or socket timeout found as the cause is reported as TIMEOUT,
                // which makes the caller notify the timeout listener. Every other failure is
                // reported as a plain error.
                if (error.getCause() instanceof ConnectTimeoutException ||
                        error.getCause() instanceof SocketTimeoutException) {
                    downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }

                semaphore.release();
            }
        };

        // Synchronous mode makes the handler call onSuccess or onFailure directly on the calling
        // worker thread instead of posting them to a Looper, so the result is set on this thread
        // while client.get is running.
        responseHandler.setUseSynchronousMode(true);
        client.get(context, requestUrl, responseHandler);

        try {
            // If interrupted, the code stops waiting and returns whatever result is stored at that
            // moment.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }

        return downloadResult.get();
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

}
