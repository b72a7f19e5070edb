/*
 * Walks the rows of a prepared statement and turns each one into a geometry with a style index and
 * an optional label. hasNext steps the statement once and caches the result in nextChecked and
 * hasNext, so repeated hasNext calls do not advance; next consumes that cached step and clears the
 * flag. Column 0 holds the style id, column 1 the WKB geometry and column 2 an optional WKB label
 * point. Columns from firstLabelColumn onward hold label pieces, joined by the configured
 * connectors. Database and parse errors are logged and recorded in hasError rather than thrown,
 * and the statement is closed once stepping reports no more rows.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.LabelContent;

public class DrawableGeometryIterator implements Iterator<GeometryWithLabelRow>
{
    private static final String TAG = DrawableGeometryIterator.class.getSimpleName();

    /**
     * Set to null by cleanup after it closes the statement, so later cleanup calls do nothing.
     */
    protected Stmt stmt;

    protected GeometryCropContext geometryCropContext;

    protected LayerVector.LayerVectorType layerVectorType;

    private LabelContent labelContent;

    private int firstLabelColumn;

    private boolean uniqueLabelsOnly;

    /**
     * nextChecked is true after a step has been taken whose row next has not yet consumed; hasNext
     * holds the result of that step.
     */
    protected boolean nextChecked = false;
    protected boolean hasNext = false;
    protected boolean hasError = false;

    protected WKBReader wkbReader;

    /**
     * Label texts already emitted by this iterator. When uniqueLabelsOnly is set, a text seen
     * earlier in the same row or in any earlier row is skipped.
     */
    private Set<String> uniqueLabelSet;

    public DrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, LabelContent labelContent, GeometryCropContext geometryCropContext, int firstLabelColumn, boolean uniqueLabelsOnly) {
        GeometryFactory gf = new GeometryFactory(new PackedCoordinateSequenceFactory());
        wkbReader = new WKBReader(gf);

        this.uniqueLabelSet = new HashSet<String>();

        this.stmt = stmt;
        this.layerVectorType = layerVectorType;
        this.labelContent = labelContent;
        this.geometryCropContext = geometryCropContext;
        this.firstLabelColumn = firstLabelColumn;
        this.uniqueLabelsOnly = uniqueLabelsOnly;
    }

    @Override
    public boolean hasNext()
    {
        if (!nextChecked)
        {
            try
            {
                // Advances the statement. nextChecked makes sure this happens only once per row
                // handed out by next.
                hasNext = stmt.step();
            }
            catch (dorvoza.Exception e)
            {
                Log.e(TAG, "Error checking for next record");
                hasNext = false;
                hasError = true;
            }

            nextChecked = true;

            // Closes the statement as soon as the rows run out or stepping fails, so a caller that
            // iterates to the end needs no explicit cleanup.
            if (!hasNext)
                cleanup();

        }
        return hasNext;
    }

    /**
     * Does nothing, so rows cannot be removed through this iterator.
     */
    @Override
    public void remove()
    {
    }

    /**
     * Can be called more than once: after the first call stmt is null and later calls return at
     * once.
     */
    public void cleanup()
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (dorvoza.Exception e)
            {
                Log.e(TAG, "Error closing statement!");
                hasError = true;
            }
            stmt = null;
        }
    }

    public boolean hasError()
    {
        return hasError;
    }

    @Override
    public GeometryWithLabelRow next()
    {
        // Lets next work without a prior hasNext call.
        if (!nextChecked)
            hasNext();

        if (!hasNext)
            throw new IllegalStateException("Tried to access next() after last element");

        // Marks the current row as consumed so that the following hasNext steps again.
        nextChecked = false;

        GeometryWithLabelRow row = null;
        try
        {
            // A null geometry column yields a null row rather than an exception, as does any
            // caught error (which also sets hasError), so callers must check for null.
            if (stmt.column_bytes(1) == null)
                row = null;
            else {
                Geometry geom;

                geom = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(1)));

                geom = AMLDatabase.cropGeometry(geom, geometryCropContext, layerVectorType);

                int styleId = stmt.column_int(0);

                GeometryLabel geomLabel = null;

                // A label is built only when the query returned a third, non-null column, and only
                // if that point lies inside the unbuffered extent envelope.
                if (stmt.column_count() > 2 && stmt.column_bytes(2) != null)
                {
                    Point labelPoint = (Point) wkbReader.read(new ByteArrayInStream(stmt.column_bytes(2)));
                    if (geometryCropContext.getExtentGeomEnvelope().contains(labelPoint.getCoordinate()))
                    {
                        StringBuilder labelText = new StringBuilder();
                        // textEnd marks where the last appended label ends, so setLength cuts off
                        // a trailing connector when no later column adds text. With pieces "A",
                        // "B", "" and connector " - ", the text grows to "A - B - " and is trimmed
                        // to "A - B".
                        int textEnd = 0;
                        if (stmt.column_count() > firstLabelColumn)
                        {
                            List<String> labelColumns = labelContent.getLabelColumns();

                            for (int idx = this.firstLabelColumn; idx < stmt.column_count(); idx++)
                            {
                                String nextLabel = stmt.column_string(idx);
                                if (nextLabel!=null)
                                    nextLabel = nextLabel.trim(); 
                                if (nextLabel == null || nextLabel.isEmpty())
                                    continue;

                                // A label seen before adds neither its text nor its connector.
                                if (uniqueLabelsOnly)
                                {
                                    if (!uniqueLabelSet.contains(nextLabel))
                                    {
                                        labelText.append(nextLabel);
                                        textEnd = labelText.length();
                                        uniqueLabelSet.add(nextLabel);
                                        // The connector is indexed by the column's offset from
                                        // firstLabelColumn, so the connector list needs an entry
                                        // for every label column except the last.
                                        if (labelColumns.size() > 1 && idx + 1 != stmt.column_count())
                                            labelText.append(labelContent.getLabelsConnectors().get(idx - this.firstLabelColumn));
                                    }
                                }
                                else
                                {
                                    labelText.append(nextLabel);
                                    textEnd = labelText.length();
                                    if (labelColumns.size() > 1 && idx + 1 != stmt.column_count())
                                        labelText.append(labelContent.getLabelsConnectors().get(idx - this.firstLabelColumn));

                                }
                            }
                        }
                        labelText.setLength(textEnd);
                        // Carriage returns are removed from the finished text, and an empty result
                        // yields no label.
                        if (!(labelText.length() <= 0))
                            geomLabel = new GeometryLabel(labelText.toString().replace("\r", ""), labelPoint.getCoordinate());
                    }
                }

                row = new GeometryWithLabelRow(geom, styleId, geomLabel);
            }
        }
        catch (dorvoza.Exception e)
        {
            Log.e(TAG, "Error accessing geometry database");
            hasError = true;
            row = null;
        }
        catch (ParseException e)
        {
            Log.e(TAG,"Error parsing geometry");
            hasError = true;
            row = null;
        } catch (IOException e) {
            Log.e(TAG,"IO error reading geometry");
            hasError = true;
            row = null;
        }

        return row;
    }

    /**
     * Feeds the WKB reader sequential reads from a byte array. Each read copies exactly buf.length
     * bytes starting at position and then advances position; System.arraycopy throws if the array
     * runs out.
     */
    protected static class ByteArrayInStream implements InStream
    {
        int position;
        byte[] buffer;

        public ByteArrayInStream(byte[] buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public void read(byte[] buf) throws IOException
        {
            int bytesRequested = buf.length;
            System.arraycopy(buffer, position, buf, 0, bytesRequested);
            position += bytesRequested;
        }
    }
}
