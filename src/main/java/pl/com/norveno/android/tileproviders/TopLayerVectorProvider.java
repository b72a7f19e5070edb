/*
 * Renders the measurement map layers and the current record selection as a vector overlay on map
 * tiles. The constructor loads the measurement layers from the metadata database and parses each
 * layer's SLD XML into rules keyed by style id. It also builds one polygon rule for selected
 * records. addWorkerTask maps a requested tile to its meta tile, queues it once, and runs a
 * worker. The worker draws every layer onto a pooled bitmap, then the labels, then the selected
 * geometries, and finally slices the meta tile; the layer list and rules are assigned only during
 * construction and are read by the workers.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

public class TopLayerVectorProvider extends BaseVectorTileProvider {
    public static final String TAG = TopLayerVectorProvider.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * Rules parsed from each measurement layer's SLD, keyed by style id; a style id that was never
     * put here makes getStyleRulesFor return null.
     */
    private SparseArray<List<Rule>> styleRules;
    private final List<MapLayer> measurementLayers;
    /**
     * One rule holding the selection manager's polygon symbolizer, used for every selected record
     * whatever its layer style.
     */
    private List<Rule> featuredStyleRules;
    private final SelectionLayerManager selectionLayerManager;

    protected TopLayerVectorProvider(Context context, final MetaDatabaseHelper dbHelper,
                                     SelectionLayerManager selectionLayerManager,
                                     int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
                                     int mapId, MapViewSettings mapViewSettings, TileProviderCallbackHandler handlerCallback, int layerCacheSize) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings, handlerCallback, layerCacheSize);
        this.selectionLayerManager = selectionLayerManager;
        // Any failure to load layers or parse styles becomes an IllegalStateException, so no
        // provider exists with missing rules; only the message of the cause is kept.
        try {
            // Must run before prepareStyles, which iterates this list.
            this.measurementLayers = QueryHelper.getMeasurementMapLayers(dbHelper, true, false);
            prepareStyles(dbHelper, selectionLayerManager);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot instantiate MeasurementProvider due to layer list error: " + e.getMessage());
        } catch (final XmlPullParserException e) {
            throw new IllegalStateException("Cannot instantiate MeasurementProvider due to style parsing error: " + e.getMessage());
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot instantiate MeasurementProvider due to io error: " + e.getMessage());
        }
    }

    /**
     * Runs the same layer query as the constructor so callers can skip construction when there are
     * no measurement layers; a SQL error is logged and answered as false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper dbHelper, int mapId) {
        try {
            return !QueryHelper.getMeasurementMapLayers(dbHelper, true, false).isEmpty();
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if MeasurementProvider is needed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected String getUrlMapType() {
        return "AML_MEASURE";
    }

    @Override
    protected List<MapLayer> getMapLayers() {
        return measurementLayers;
    }

    private void prepareStyles(final MetaDatabaseHelper dbHelper, SelectionLayerManager selectionLayerManager) throws IOException, XmlPullParserException {
        styleRules = new SparseArray<List<Rule>>();
        for (MapLayer layer : measurementLayers) {
            Style style = layer.getStyle();
            InputStream stream = null;
            try {
                // The SLD text is encoded as UTF-8 bytes for the parser, and the finally block
                // closes the stream even when parsing throws.
                stream = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
                SldParser parser = new SldParser();
                List<Rule> rules = new ArrayList<Rule>();
                parser.parserStyle(appContext, stream, style.getName(), rules, mapViewSettings.metrics, dbHelper);
                // If two layers share a style id, the later put replaces the earlier rules for
                // that id.
                styleRules.put(style.getId(), rules);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        // The selection rule does not depend on any layer style, so it is built once after the
        // loop.
        Rule rule = new Rule();
        rule.addPolygonSymbolizer(selectionLayerManager.createPolygonSymbolizer());
        this.featuredStyleRules = Arrays.asList(rule);
    }

    @Override
    protected List<Rule> getStyleRulesFor(int styleId) {
        return styleRules.get(styleId);
    }

    @Override
    protected boolean hasDBCache() {
        return false;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    public boolean addWorkerTask(TileUrl tileUrl) {
        // A recycled provider takes no new work and reports that nothing was queued.
        if (isRecycled()) {
            return false;
        }
        // Converting to the meta tile makes all tiles inside one meta tile share a queue entry;
        // when putTaskIfNotInQueue finds it already queued it returns false and no second worker
        // starts.
        tileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl);
        boolean put = putTaskIfNotInQueue(tileUrl);
        if (put) {
            execute(new TopLayerVectorWorker(tileUrl));
        }
        return put;
    }

    private class TopLayerVectorWorker extends VectorWorkerTask {

        public TopLayerVectorWorker(TileUrl tileUrl) {
            super(tileUrl);
        }

        @Override
        public void run() {
            int epsg = AppProperties.getInstance().getSelectedMapCrs();

            //count size of bitmap to draw on
            final int size = tileSize * metaTileSize;
            //compute current tile extent
            MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);

            Bitmap tile = tempBitmapPool.pullOrCreateBitmap(size, size);

            boolean drawed = false;
            int scaleIdx = mapViewSettings.getScaleIndex();
            double resolution = mapRefSys.getScaleResolution(scaleIdx);
            final List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();

            final GeometryCropContext gcc = new GeometryCropContext(extent);

            Canvas canvas = new Canvas(tile);
            AMLDrawContext drawContext = new AMLDrawContext(canvas, tile.getWidth(), tile.getHeight(), extent);
            AMLDrawOnCanvas drawOnCanvas = new AMLDrawOnCanvas(drawContext);

            // The scale is derived from the bitmap width, screen xdpi and extent, and the same
            // value is passed to every layer and to the selection drawing.
            int scale = (int) AMLTileRenderer.countScale(tile.getWidth(), xdpi, extent);
            try {
                // A task cancelled before any drawing is removed from the queue so the same meta
                // tile can be queued again.
                if (isCancelled()) {
                    removeTask(metaTileUrl);
                    return;
                }
                // A cancel during the layer loop throws DoNotContinueException, which skips
                // labels, selection and slicing.
                for (final MapLayer mapLayer : getMapLayers()) {
                    if (isCancelled()) {
                        throw new AMLTileRenderer.DoNotContinueException();
                    }
                    // The OR keeps drawed true once any layer has drawn something.
                    drawed |= drawGeometriesOnTile(scale, mapLayer, epsg, resolution, tile, geometriesWithLabel, gcc, drawOnCanvas);
                }
                // Labels gathered from all layers are drawn after the last layer so no later layer
                // covers them; with nothing drawn there are no labels to place.
                if (drawed) {
                    drawLabelsOnTile(extent, tile, geometriesWithLabel);
                }
                // Selected geometries are drawn after the labels, so they lie over them; the
                // database query is skipped when nothing is selected.
                if (!selectionLayerManager.isSelectionEmpty()) {
                    drawed |= drawFeaturedVectorsOnTile(scale, epsg, resolution, tile, geometriesWithLabel, gcc, drawOnCanvas);
                }
                // The drawed flag is passed along so slicing can tell an empty meta tile from one
                // with content.
                sliceMetaTile(metaTileUrl, tile, drawed);
            } catch (AMLTileRenderer.DoNotContinueException e) {
                // Logged only as a warning, because the bitmap is still returned to the pool and
                // the task removed below.
                Log.w(TAG, "Interrupted top level vector drawing");
            }
            // Reached after both a finished and an interrupted drawing, returning the bitmap for
            // reuse and freeing the queue entry.
            tempBitmapPool.pushBitmap(tile);
            removeTask(metaTileUrl);
        }

        protected boolean drawFeaturedVectorsOnTile(final int scale, final int epsg, final double resolution,
                                                    final Bitmap tile, final List<AMLGeometriesWithLabels> geometriesWithLabel,
                                                    GeometryCropContext gcc, AMLDrawOnCanvas drawOnCanvas) throws AMLTileRenderer.DoNotContinueException {
            DrawableGeometryIterator geometriesFromRecordSelection = null;
            // drawVectorsOnBitmap reports whether nothing was drawn, so the value is inverted on
            // return to match the drawed flag in run.
            boolean nothingWasDrawn;
            try {
                geometriesFromRecordSelection = getFeaturedGeometries(epsg, drawOnCanvas.drawContext.mapExtent, gcc);
                nothingWasDrawn = tileRenderer.drawVectorsOnBitmap(scale, featuredStyleRules, geometriesWithLabel, geometriesFromRecordSelection,
                    gcc, drawOnCanvas, this);
            } finally {
                // The iterator is cleaned up even when drawing throws DoNotContinueException.
                if (geometriesFromRecordSelection != null) {
                    geometriesFromRecordSelection.cleanup();
                }
            }
            return !nothingWasDrawn;
        }

        /**
         * Asks the database for the selected record's geometries within the tile extent, passing
         * the selection's table, column, CRS and id together with the map's epsg.
         */
        private DrawableGeometryIterator getFeaturedGeometries(final int epsg, MapExtent extent, GeometryCropContext gcc) {
            final RecordSelectionInfo recordSelectionInfo = selectionLayerManager.getSelectionInfo();
            if (recordSelectionInfo != null) {
                return AMLDatabase.getInstance()
                    .getGeometriesFromRecordSelection(recordSelectionInfo.referencedTable, recordSelectionInfo.referencedColumn,
                        recordSelectionInfo.referencedCrs, recordSelectionInfo.selectionId, epsg, extent, gcc);
            } else {
                // Without selection info an empty iterator lets drawing run normally and report
                // that nothing was drawn.
                return new EmptyDrawableGeometryIterator();
            }
        }
    }
}
