/*
 * Builds, from a map extent, the clip polygon and the size thresholds used when cropping
 * geometries for drawing. The constructor makes a closed rectangle from the extent corners and
 * records its envelope, centroid and area. It can then grow the polygon by a tenth of the extent
 * diameter, and finally scales the area and distance thresholds by 1.5. getCroppedGeometry
 * intersects a geometry with that polygon.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;

import pl.com.norveno.android.geo.MapExtent;

public class GeometryCropContext
{
    private Geometry extentGeom;

    /**
     * Taken from the rectangle before any buffering, so it keeps the exact extent bounds even when
     * extentGeom is enlarged.
     */
    private Envelope extentGeomEnvelope;

    private Coordinate extentCentroid;

    private double extentAreaThres;

    private double extentDistThres;

    //fraction of the map extent diameter used as the buffer margin around the extent
    private static final int EXTENT_GEOM_MARGIN_FRACTION = 10;

    public GeometryCropContext(MapExtent bounds)
    {
        this(bounds, true);
    }

    public GeometryCropContext(MapExtent bounds, boolean anticipateScreenRotation)
    {
        // Five points, the last repeating the first, because a linear ring must be closed.
        Coordinate[] bboxCoords = new Coordinate[5];
        bboxCoords[0] = new Coordinate(bounds.getMinX(), bounds.getMinY());
        bboxCoords[1] = new Coordinate(bounds.getMaxX(), bounds.getMinY());
        bboxCoords[2] = new Coordinate(bounds.getMaxX(), bounds.getMaxY());
        bboxCoords[3] = new Coordinate(bounds.getMinX(), bounds.getMaxY());
        bboxCoords[4] = new Coordinate(bounds.getMinX(), bounds.getMinY());

        extentDistThres = bounds.getDiameter();

        GeometryFactory gf = new GeometryFactory();

        LinearRing extentRect = gf.createLinearRing(bboxCoords);

        this.extentGeom = new Polygon(extentRect, null, gf);
        this.extentGeomEnvelope = this.extentGeom.getEnvelopeInternal();

        this.extentCentroid = this.extentGeom.getCentroid().getCoordinate();

        this.extentAreaThres = this.extentGeom.getArea();

        // With a diameter of 1000 the rectangle grows by 100 on every side, with rounded corners.
        // The envelope, centroid and area were already taken from the plain rectangle.
        if (anticipateScreenRotation)
            this.extentGeom = this.extentGeom.buffer(extentDistThres / EXTENT_GEOM_MARGIN_FRACTION);

        // Both thresholds are based on the unbuffered rectangle: an area of 400 becomes 600, and a
        // diameter of 1000 becomes 1500.
        this.extentAreaThres *= 1.5;
        this.extentDistThres *= 1.5;
    }

    public Geometry getExtentGeom() {
        return extentGeom;
    }

    public Envelope getExtentGeomEnvelope()
    {
        return extentGeomEnvelope;
    }

    public double getExtentAreaThres()
    {
        return extentAreaThres;
    }

    public double getExtentDistThres()
    {
        return extentDistThres;
    }

    public Coordinate getExtentCentroid()
    {
        return extentCentroid;
    }

    public Geometry getCroppedGeometry(Geometry geometry)
    {
        try {
            // If the intersection fails with a topology error, the uncropped input is returned, so
            // a result may reach outside the extent.
            Geometry clippedGeom = this.extentGeom.intersection(geometry);
            return(clippedGeom);
        }
        catch (TopologyException e) {
            Log.w(GeometryCropContext.class.getSimpleName(), "Error while intersecting geometries: " + e.getMessage());
            return(geometry);
        }
    }
}
