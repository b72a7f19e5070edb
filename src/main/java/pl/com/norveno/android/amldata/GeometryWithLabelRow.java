/*
 * One drawable result row: a geometry, its style index and an optional label, which is null when
 * the row has no label.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

public class GeometryWithLabelRow
{
    public final Geometry geometry;

    public final int styleIndex;

    public final GeometryLabel label;

    public GeometryWithLabelRow(Geometry geom, int styleIdx, GeometryLabel label)
    {
        geometry = geom;
        styleIndex = styleIdx;
        this.label = label;
    }
}
