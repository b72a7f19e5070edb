/*
 * Keeps an in-memory, ordered list of geometry rows with selection flags and draws them onto a
 * canvas with normal and selection styles. Changes to the row list happen under rowsLock, and each
 * add, remove, update, selection or visibility change notifies the single OnChangeListener with
 * the affected extent. The layer's bounding extent is cached: adds grow it in place, while
 * boundary removals, row replacement and coordinate transformation set a flag so getExtent
 * rebuilds it from every row on the next request. Drawing first checks the canvas extent against
 * the layer extent, then crops and draws only the rows that intersect the view.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLDrawGeometryOnCanvas;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.sld.BaseSymbolizer;

public class MemoryMapLayer<G extends Geometry, T>
        implements TemporalMapLayer, Recyclable {

    /**
     * Cached bounding extent of all rows, or null when the layer is empty or the cache was
     * dropped; getExtent hands out copies so callers cannot change it.
     */
    private MapExtent layerExtent;
    /**
     * When true, layerExtent is stale and getExtent rebuilds it through calculateLayerExtent; adds
     * then skip extending the stale cache, since the rebuild will cover them.
     */
    private boolean layerExtentNeedsCalculation;

    protected final GeometryType geometryType;

    private final ArrayList<MemoryMapLayerRow<G, T>> rows;
    /**
     * Monitor guarding rows and the extent fields; getRowsLock exposes it so callers iterating
     * getRows can hold the same lock.
     */
    private final Object rowsLock;
    /**
     * One drawer per normal style, each applied as a separate pass in drawLayerRows;
     * selectedDrawGeometries holds the drawers used only for selected rows.
     */
    protected final ArrayList<AMLDrawGeometryOnCanvas> drawGeometries;
    protected final ArrayList<AMLDrawGeometryOnCanvas> selectedDrawGeometries;

    private OnChangeListener onChangeListener;
    private boolean recycled;
    private boolean visible;
    /**
     * When set, transformGeometry leaves rows and extent untouched.
     */
    private boolean doNotTransform;

    public MemoryMapLayer(
            GeometryType geometryType,
            BaseSymbolizer drawStyle) {

        layerExtent = null;
        layerExtentNeedsCalculation = false;

        onChangeListener = null;
        recycled = false;
        visible = true;
        doNotTransform = false;

        this.geometryType = geometryType;
        rows = new ArrayList<MemoryMapLayerRow<G, T>>();
        rowsLock = new Object();

        drawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();
        selectedDrawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();

        // A null style leaves the layer with no drawers, so draw returns at once until addStyle or
        // addSelectionStyle is called.
        if (drawStyle != null) {
            addDrawGeometryStyle(drawStyle);
        }
    }

    public void setDoNotTransform(boolean omitTransform) {
        this.doNotTransform = omitTransform;
    }

    public int addGeometry(G geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geometry cannot be a null reference.");
        }

        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
        return addLayerRow(row);
    }

    public void addGeometryAtIndex(int index, G geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geometry cannot be a null reference.");
        }

        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry);
        addLayerRowAtIndex(index, row);
    }

    /**
     * Each geometry goes through addLayerRow, so one ADDED event is raised per element rather than
     * one for the batch.
     */
    public void addAllGeometries(Collection<G> geometries) {
        for (G geom : geometries) {
            MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geom);
            addLayerRow(row);
        }
    }

    public int addLayerRow(MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Row cannot be a null reference.");
        }

        // The geometry's extent is computed before the lock is taken, keeping that work out of the
        // locked section.
        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);
        int newIndex;
        synchronized (rowsLock) {
            rows.add(row);

            // Only a valid cache is grown; if a rebuild is pending, it will include this row
            // anyway.
            if (!layerExtentNeedsCalculation) {
                layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
            }
            // The index is read inside the lock, so a concurrent add cannot shift it before it is
            // returned.
            newIndex = rows.size() - 1;
        }

        // The listener is called after the lock is released.
        raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.ADDED));
        return newIndex;
    }

    public void addLayerRowAtIndex(int index, MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Row cannot be a null reference.");
        }

        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(row.geometry);
        synchronized (rowsLock) {
            // ArrayList.add shifts the row at index and all later rows up by one, so indices
            // returned earlier for those rows now point one place too low; an index outside
            // 0..size throws before the extent or event is touched.
            rows.add(index, row);

            if (!layerExtentNeedsCalculation) {
                layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
            }
        }

        raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.ADDED));
    }

    /**
     * Valid indices are 0 to size-1; the size is read without taking rowsLock.
     */
    public boolean containsElement(int index) {
        return index >= 0 && index < this.rows.size();
    }

    /**
     * Rebuilds the cache from every row and clears the flag; for an empty layer the cache becomes
     * null and null is returned.
     */
    private MapExtent calculateLayerExtent() {
        MapExtent layerExtent = null;
        synchronized (rowsLock) {
            if (rows.size() == 0) {
                this.layerExtent = null;
                layerExtentNeedsCalculation = false;
            } else {
                int index = 0;
                // The first row's extent is the starting object, and incrementBy grows it in place
                // with each further row.
                MapExtent newLayerExtent = JtsGeometryHelper.getMapExtent(rows.get(index).geometry);
                for (index = 1; index < rows.size(); index++) {
                    newLayerExtent.incrementBy(JtsGeometryHelper.getMapExtent(rows.get(index).geometry));
                }

                this.layerExtent = newLayerExtent;
                layerExtentNeedsCalculation = false;
                // The caller receives a copy, so changing it cannot alter the cache.
                layerExtent = new MapExtent(this.layerExtent);
            }

            return layerExtent;
        }
    }

    public void clear() {
        MapExtent oldLayerExtent = null;
        synchronized (rowsLock) {
            // An empty layer raises no REMOVED event; getExtent may lock rowsLock again through
            // calculateLayerExtent, which Java allows because monitors are reentrant.
            if (rows.size() > 0) {
                oldLayerExtent = getExtent(); // getExtent recalculates the layer extent when needed.

                rows.clear();
                layerExtent = null;
                layerExtentNeedsCalculation = false;
            }
        }

        // The REMOVED event carries the whole former extent of the layer.
        if (oldLayerExtent != null) {
            raiseOnChangeEvent(new OnChangeArgument(oldLayerExtent, ChangeType.REMOVED));
        }
    }

    @Override
    public void draw(AMLDrawOnCanvas drawOnCanvas) {
        // With no styles nothing would be painted, and a view that misses the layer extent skips
        // the row search too.
        if (drawGeometries.size() == 0 && selectedDrawGeometries.size() == 0) {
            return;
        } else if (MapExtent.intersects(drawOnCanvas.drawContext.mapExtent, getExtent()) == false) {
            return;
        } else {
            // A null filter makes the search take every row that intersects the view.
            Collection<MemoryMapLayerRow<G, T>> rowsInExtent = searchWithinExtent(drawOnCanvas.drawContext.mapExtent, null);
            drawLayerRows(drawOnCanvas, rowsInExtent);
        }
    }

    protected void drawCroppedGeometry(AMLDrawGeometryOnCanvas drawGeometry, AMLDrawOnCanvas drawOnCanvas, Geometry geometry, GeometryCropContext cropContext) {
        // A geometry whose envelope lies fully inside the crop envelope is drawn as it is; one
        // reaching past it is cropped through the crop context first.
        if (cropContext.getExtentGeomEnvelope().contains(geometry.getEnvelopeInternal()) == false) {
            drawGeometry.draw(drawOnCanvas, cropContext.getCroppedGeometry(geometry));
        } else {
            drawGeometry.draw(drawOnCanvas, geometry);
        }
    }

    /**
     * Each style makes its own pass over the rows. Unselected rows are drawn before selected ones,
     * so selected rows end up on top. The interrupt flag is only read, not cleared, so once it is
     * set every remaining style loop stops as well.
     */
    protected void drawLayerRows(AMLDrawOnCanvas drawOnCanvas, Collection<MemoryMapLayerRow<G, T>> rowsInExtent) {
        // One crop context per draw call, shared by every style pass and row.
        GeometryCropContext cropContext = new GeometryCropContext(drawOnCanvas.drawContext.mapExtent, false);

        // Without selection styles all rows are drawn with the normal styles.
        if (selectedDrawGeometries.size() == 0) {
            // Example: 2 normal styles and 3 rows in view give 6 draw calls, ordered style by
            // style.
            for (AMLDrawGeometryOnCanvas drawGeometry : drawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    if (Thread.currentThread().isInterrupted() == false) {
                        drawCroppedGeometry(drawGeometry, drawOnCanvas, row.geometry, cropContext);
                    } else {
                        break;
                    }
                }
            }
        } else {
            // Example: 2 normal styles, 1 selection style and 3 rows with one selected: the normal
            // passes draw the 2 unselected rows twice (4 calls), then the selection pass draws the
            // selected row once.
            for (AMLDrawGeometryOnCanvas drawGeometry : drawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    if (row.selected == false) {
                        if (Thread.currentThread().isInterrupted() == false) {
                            drawCroppedGeometry(drawGeometry, drawOnCanvas, row.geometry, cropContext);
                        } else {
                            break;
                        }
                    }
                }
            }

            for (AMLDrawGeometryOnCanvas drawGeometry : selectedDrawGeometries) {
                for (MemoryMapLayerRow<G, T> row : rowsInExtent) {
                    if (row.selected) {
                        if (Thread.currentThread().isInterrupted() == false) {
                            drawCroppedGeometry(drawGeometry, drawOnCanvas, row.geometry, cropContext);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the filtered overload with no filter, so every row is a candidate.
     */
    public Integer findNearestGeometryIndexInRange(
            double coordX,
            double coordY,
            double searchRange) {
        return findNearestGeometryIndexInRange(coordX, coordY, searchRange, null);
    }

    public Integer findNearestGeometryIndexInRange(
            double coordX,
            double coordY,
            double searchRange,
            RowFilter<G, T> rowFilter) {
        // Returns the index of the row nearest the point within searchRange (inclusive), or null
        // when none qualifies; the whole scan runs under rowsLock.
        Integer resultIndex = null;
        Point point = JtsGeometryHelper.createPoint(coordX, coordY);
        Double minDistance = null;
        synchronized (rowsLock) {
            for (int i = 0; i < rows.size(); i++) {
                MemoryMapLayerRow<G, T> row = rows.get(i);
                if (rowFilter != null && rowFilter.accept(row) == false) {
                    continue;
                }
                double dist = rows.get(i).geometry.distance(point);
                // Strict < keeps the earlier index on ties. Example: range 4 and distances 5, 3, 3
                // give index 1, because the first row is out of range and the third only equals
                // the minimum.
                if (dist <= searchRange && (minDistance == null || dist < minDistance)) {
                    resultIndex = i;
                    if (dist == 0) {
                        // Exact hit, no closer row can exist.
                        break;
                    }
                    minDistance = dist;
                }
            }

            return resultIndex;
        }
    }

    @Override
    public MapExtent getExtent() {
        // With a rebuild pending it recalculates; otherwise it returns a copy of the cache, or
        // null for an empty layer.
        return layerExtentNeedsCalculation ? calculateLayerExtent() : layerExtent != null ? new MapExtent(layerExtent) : null;
    }

    public G getGeometry(int index) {
        // Not locked; an out-of-range index throws IndexOutOfBoundsException.
        MemoryMapLayerRow<G, T> r = this.rows.get(index);
        return r.geometry;
    }

    public G getLastGeometry() {
        MemoryMapLayerRow<G, T> lastRow = getLastRow();
        return lastRow == null ? null : lastRow.geometry;
    }

    public MemoryMapLayerRow<G, T> getLastRow() {
        // Size and lookup happen under one lock, so a concurrent removal cannot empty the list
        // between them; an empty layer gives null.
        synchronized (rowsLock) {
            int latestIndex = this.rows.size();
            return latestIndex == 0 ? null : this.rows.get(latestIndex - 1);
        }
    }

    public MemoryMapLayerRow<G, T> getRow(int index) {
        return this.rows.get(index);
    }

    public Collection<MemoryMapLayerRow<G, T>> getRows() {
        // Returns the live list, not a copy, so later adds, removals and transforms show up in it.
        return this.rows;
    }

    public int getRowsCount() {
        return this.rows.size();
    }

    public Object getRowsLock() {
        return this.rowsLock;
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    public boolean isRowSelected(int index) {
        MemoryMapLayerRow<G, T> row = rows.get(index);
        return row.isSelected();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    private void raiseOnChangeEvent(OnChangeArgument onChangeArgument) {
        // The listener field is read once into a local, so a concurrent setOnChangeListener(null)
        // between the check and the call cannot lead to a call on null.
        OnChangeListener listener = onChangeListener;
        if (listener != null) {
            listener.onChange(this, onChangeArgument);
        }
    }

    @Override
    public void recycle() {
        // The flag is set before clear, so isRecycled already returns true when clear raises its
        // REMOVED event for a non-empty layer.
        recycled = true;
        clear();
    }

    public void remove(int index) {
        MapExtent geometryExtent;
        synchronized (rowsLock) {
            // An out-of-range index throws here, before any change to the extent or any event.
            MemoryMapLayerRow<G, T> removedRow = rows.remove(index);

            geometryExtent = JtsGeometryHelper.getMapExtent(removedRow.geometry);

            // With a rebuild already pending or no cache, the flag simply stays or becomes set.
            if (layerExtentNeedsCalculation ||
                    layerExtent == null) {
                layerExtentNeedsCalculation = true;

            } else if (MapExtent.touches(layerExtent, geometryExtent)) {
                // When MapExtent.touches reports contact between the removed geometry's extent and
                // the cached one, that row may have set the cache, so a rebuild is requested;
                // otherwise the cache is kept.
                layerExtentNeedsCalculation = true;

            }
        }

        raiseOnChangeEvent(new OnChangeArgument(geometryExtent, ChangeType.REMOVED));
    }

    public Collection<MemoryMapLayerRow<G, T>> searchWithinExtent(
            MapExtent searchExtent,
            RowFilter<G, T> rowFilter) {
        // The extent becomes a polygon, so rows are matched by intersection of their geometry with
        // it.
        return searchByIntersection(JtsGeometryHelper.createPolygonFromExtent(searchExtent), rowFilter);
    }

    public Collection<MemoryMapLayerRow<G, T>> searchByIntersection(
            Geometry searchGeometry,
            RowFilter<G, T> rowFilter) {
        if (searchGeometry == null) {
            throw new IllegalArgumentException("Search geometry cannot be a null reference.");
        }

        // Results go into a new list, so later changes to rows do not alter it, though the row
        // objects are shared.
        Collection<MemoryMapLayerRow<G, T>> searchResult = new ArrayList<MemoryMapLayerRow<G, T>>();
        synchronized (rowsLock) {
            for (MemoryMapLayerRow<G, T> row : rows) {
                // A row passes when there is no filter or the filter accepts it; only passing rows
                // are tested for intersection.
                if (rowFilter != null && rowFilter.accept(row) ||
                        rowFilter == null) {
                    if (row.geometry.intersects(searchGeometry)) {
                        searchResult.add(row);
                    }
                }
            }

            return searchResult;
        }
    }

    public MemoryMapLayerRow<G, T> setGeometry(int index, G geometry) {
        // The new row keeps the old row's tag, and setRow then carries over its selection flag.
        MemoryMapLayerRow<G, T> oldRow = this.getRow(index);
        MemoryMapLayerRow<G, T> row = new MemoryMapLayerRow<G, T>(geometry, oldRow.tag);
        this.setRow(index, row);
        return row;
    }

    @Override
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public void setRow(int index, MemoryMapLayerRow<G, T> row) {
        if (row == null) {
            throw new IllegalArgumentException("Map layer row cannot be a null reference.");
        }

        // Usually updated rows are inserted in the same index (updating in place).
        // Layer's extent should not change. But it can, so lets be on a safe side.
        synchronized (rowsLock) {
            MemoryMapLayerRow<G, T> oldRow = rows.get(index);
            // The replacement takes over the old row's selection state, so a selected row stays
            // selected after an update.
            row.setSelected(oldRow.isSelected());

            rows.set(index, row);
            layerExtentNeedsCalculation = true;
        }

        // The UPDATED event carries only the new geometry's extent, not the old one's.
        raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), ChangeType.UPDATED));
    }

    public void setRowSelected(int index, boolean selected) {
        MemoryMapLayerRow<G, T> row = rows.get(index);
        // An unchanged state raises no event; unlike setRow, this method does not take rowsLock.
        if (row.isSelected() != selected) {
            row.setSelected(selected);
            raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper.getMapExtent(row.geometry), ChangeType.SELECTION_CHANGED));
        }
    }

    /**
     * Each call adds one more drawer, so styles stack in call order and later ones paint over
     * earlier ones.
     */
    public void addSelectionStyle(BaseSymbolizer style) {
        addDrawGeometrySelectionStyle(style);
    }

    public void addStyle(BaseSymbolizer style) {
        addDrawGeometryStyle(style);
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            // The extent passed along is null for an empty layer.
            raiseOnChangeEvent(new OnChangeArgument(getExtent(), ChangeType.VISIBLE_CHANGED));
        }
    }

    @Override
    public void transformGeometry(SRSTransformation srsTransformation) {
        synchronized (rowsLock) {
            // Empty layers and layers marked by setDoNotTransform return without an event.
            if (rows.size() == 0 || doNotTransform) {
                return;
            }

            // The cache restarts at null, and each setRowGeometry call grows it with one
            // transformed row, so after the switch it covers every row in the new reference
            // system.
            layerExtent = null;
            layerExtentNeedsCalculation = true;

            // Rows are replaced with new rows holding the transformed geometries;
            // the layer extent is rebuilt along the way.
            switch (geometryType) {
                case POLYGON:
                    transformPolygonGeometry(srsTransformation);
                    break;

                case MULTIPOLYGON:
                    transformMultiPolygonGeometry(srsTransformation);
                    break;

                case LINESTRING:
                    transformLineStringGeometry(srsTransformation);
                    break;

                case MULTILINESTRING:
                    transformMultiLineStringGeometry(srsTransformation);
                    break;

                case POINT:
                    transformPointGeometry(srsTransformation);
                    break;

                default:
                    // Any other geometryType throws while the cache is null and flagged for
                    // rebuild.
                    throw new IllegalStateException("Unsupported geometryType: " + geometryType);
            }

            // Clearing the flag marks the rebuilt cache as valid.
            layerExtentNeedsCalculation = false;

            // This event is raised while rowsLock is still held, and it passes the cache object
            // itself rather than a copy.
            raiseOnChangeEvent(new OnChangeArgument(
                    layerExtent,
                    ChangeType.UPDATED));
        }
    }

    public void triggerOnChangeEvent(OnChangeArgument onChangeArgument) {
        raiseOnChangeEvent(onChangeArgument);
    }

    @SuppressWarnings("unchecked")
    private void transformLineStringGeometry(SRSTransformation srsTransformation) {
        int rowIndex;
        for (rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);

            // The cast throws ClassCastException if a row does not hold a LineString; the
            // transformed result is cast to G unchecked and given the destination SRID.
            LineString geomSrc = (LineString) row.geometry;
            G geomDst = (G) srsTransformation.getTransformation().transform(geomSrc);
            geomDst.setSRID(srsTransformation.getDstSRID());
            this.setRowGeometry(rowIndex, row, geomDst);
        }
    }

    @SuppressWarnings("unchecked")
    private void transformMultiLineStringGeometry(SRSTransformation srsTransformation) {

        int rowIndex;
        for (rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);

            // Same steps as the LineString case, for MultiLineString rows.
            MultiLineString geomSrc = (MultiLineString) row.geometry;
            G geomDst = (G) srsTransformation.getTransformation().transform(geomSrc);
            geomDst.setSRID(srsTransformation.getDstSRID());
            setRowGeometry(rowIndex, row, geomDst);
        }
    }

    @SuppressWarnings("unchecked")
    private void transformMultiPolygonGeometry(SRSTransformation srsTransformation) {

        int rowIndex;
        for (rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);

            // Same steps as the LineString case, for MultiPolygon rows.
            MultiPolygon geomSrc = (MultiPolygon) row.geometry;
            G geomDst = (G) srsTransformation.getTransformation().transform(geomSrc);
            geomDst.setSRID(srsTransformation.getDstSRID());
            setRowGeometry(rowIndex, row, geomDst);
        }
    }

    @SuppressWarnings("unchecked")
    private void transformPointGeometry(SRSTransformation srsTransformation) {
        // The loop below regrows the cache from null with the transformed points.
        layerExtent = null;

        int rowIndex;
        for (rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);

            Point geomSrc = (Point) row.geometry;
            G geomDst = (G) srsTransformation.getTransformation().transform(geomSrc);
            geomDst.setSRID(srsTransformation.getDstSRID());
            setRowGeometry(rowIndex, row, geomDst);
        }
    }

    @SuppressWarnings("unchecked")
    private void transformPolygonGeometry(SRSTransformation srsTransformation) {
        int rowIndex;
        for (rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            MemoryMapLayerRow<G, T> row = rows.get(rowIndex);

            // Same steps as the LineString case, for Polygon rows.
            Polygon geomSrc = (Polygon) row.geometry;
            G geomDst = (G) srsTransformation.getTransformation().transform(geomSrc);
            geomDst.setSRID(srsTransformation.getDstSRID());
            setRowGeometry(rowIndex, row, geomDst);
        }
    }

    private void setRowGeometry(int rowIndex, MemoryMapLayerRow<G, T> origRow, G rowGeometry) {
        // Only the transform methods call this, with rowsLock held by transformGeometry; it
        // replaces the whole row rather than its geometry and grows the cache with the new extent.
        rows.set(rowIndex, new MemoryMapLayerRow<G, T>(origRow, rowGeometry));
        MapExtent geometryExtent = JtsGeometryHelper.getMapExtent(rowGeometry);
        layerExtent = MapExtent.incrementOrReturn(layerExtent, geometryExtent);
    }

    /**
     * Used by the search and nearest-row queries; returning false excludes a row.
     */
    public interface RowFilter<G extends Geometry, T> {
        public boolean accept(MemoryMapLayerRow<G, T> row);
    }

    private void addDrawGeometryStyle(BaseSymbolizer style) {
        AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
        drawGeometry.registerDrawStyle(this.geometryType, style);
        // A LINESTRING layer also registers the style for MULTILINESTRING, so multi-line
        // geometries in the layer get drawn too.
        if (GeometryType.LINESTRING.equals(this.geometryType)) {
            drawGeometry.registerDrawStyle(GeometryType.MULTILINESTRING, style);
        }
        drawGeometries.add(drawGeometry);
    }

    /**
     * Same as addDrawGeometryStyle but fills selectedDrawGeometries, which draw only selected
     * rows.
     */
    private void addDrawGeometrySelectionStyle(BaseSymbolizer selectionStyle) {
        AMLDrawGeometryOnCanvas drawGeometry = new AMLDrawGeometryOnCanvas();
        drawGeometry.registerDrawStyle(this.geometryType, selectionStyle);
        if (GeometryType.LINESTRING.equals(this.geometryType)) {
            drawGeometry.registerDrawStyle(GeometryType.MULTILINESTRING, selectionStyle);
        }
        selectedDrawGeometries.add(drawGeometry);
    }
}
