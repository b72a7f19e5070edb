package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Static checks that a point or geometry is usable in a target reference system. Its coordinates
 * must be finite and its bounding box must lie inside that system's full extent.
 */
public class ReferenceSystemCompatibility {

    /**
     * Checks if center can be transferred from src SRID to dst SRID
     * @param center
     * @param srcSRID
     * @param targetSRID
     * @return true if possible, false otherwise
     */
    public static boolean isCenterTransfer(final Coordinate center, int srcSRID, int targetSRID) {        
        // With equal SRIDs no transformation is built, so only the extent test applies.
        if (srcSRID == targetSRID) {
            // no transformation
            Point geom = JtsGeometryHelper.createPoint(center.x, center.y);
            if (false == isGeometryInMapExtent(geom, targetSRID))
                return false;
        }
        else {
            // check transformation
            SRSTransformation transform = new SRSTransformation(srcSRID, targetSRID);
            // A failed transformation surfaces as IllegalStateException and is reported as false.
            // Other exception types still propagate.
            try {
                Point ptDst = transform.getTransformation()
                        .transform(JtsGeometryHelper.createPoint(center.x, center.y));
                // A transformed point can come out NaN or infinite, so it is rejected before the
                // extent test.
                if (false == isMapPointCorrect(ptDst))
                    return false;
                if (false == isGeometryInMapExtent(ptDst, targetSRID))
                    return false;
            }
            catch (IllegalStateException e) {
                return false;
            }
        }
        return true;

    }
    /**
     * Checks if geometry fits to target SRID (range of coordinate values is correct).
     * If SRIDs are different then the transformation is checked as well.
     * 
     * @param geometry
     * @param targetSRID
     * @return if coordinates values are correct for targetSRID
     */
    public static boolean checkIfGeometryFitsReferenceSystem(Geometry geometry,
            int targetSRID) {
		Geometry transformedGeom = null;
        // A null geometry, or one whose SRID is 0 or -1, is never considered compatible.
        if (geometry == null || geometry.getSRID() == 0 || geometry.getSRID() == -1)
            return false;
        else if (geometry.getSRID() == targetSRID)
        {
            if (false == isGeometryInMapExtent(geometry, targetSRID))
                return false;
        }
        else
        {
            final SRSTransformation transform = new SRSTransformation(geometry.getSRID(),
                    targetSRID);
            try {
            	String geomType = geometry.getGeometryType();
            	// Only polygon, line string and point types (matched case-insensitively) are
            	// transformed. Any other type returns false without a transformation.
            	if(geomType.equalsIgnoreCase(GeometryType.POLYGON.toString()) ||
            		geomType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString()))
            	{
            		transformedGeom = transform.getTransformation()
                        .transform(geometry);
            	}
            	else if(geomType.equalsIgnoreCase(GeometryType.LINESTRING.toString()) ||
            			geomType.equalsIgnoreCase(GeometryType.MULTILINESTRING.toString()))
            	{
            		transformedGeom = transform.getTransformation()
                            .transform(geometry);
            	}
            	else if(geomType.equalsIgnoreCase(GeometryType.POINT.toString()))
            	{
            		transformedGeom = transform.getTransformation()
                            .transform((Point)geometry);
            	}
            	else
            	{
            		return false;
            	}
                if(transformedGeom != null)
                {
                    // The transformed geometry carries the target SRID from here on.
                    transformedGeom.setSRID(targetSRID);
                	// every transformed coordinate must be a valid number
	                for(Coordinate geomCoord : transformedGeom.getCoordinates())
	                {
	                    // One invalid coordinate is enough to reject the whole geometry.
	                    if (false == isMapPointCorrect(geomCoord))
	                        return false;                	
	                }
                    if (false == isGeometryInMapExtent(transformedGeom, targetSRID))
                        return false;
                }
                else
                {
                	return false;
                }
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if geometry's bounding box is completely included in map extent
     * @param mapGeometry geometry
     * @param mapSRID SRID of map
     * @return Returns <b>true</b> if the map extent includes the <b>mapGeometry</b> bounding box. Returns <b>false</b> otherwise.
     */
    public static boolean isGeometryInMapExtent(Geometry mapGeometry, int mapSRID) {
        // mapSRID must be listed in SpatialReferenceSystem. Otherwise findBySRID returns null and
        // this call throws NullPointerException.
        Geometry full = 
                JtsGeometryHelper.createPolygonFromExtent(SpatialReferenceSystem.findBySRID(mapSRID).getFullExtent());
        // Only the envelope is compared, so a geometry whose bounding box sticks out fails even if
        // its shape stays inside.
        Geometry bbox = mapGeometry.getEnvelope();
        return full.contains(bbox);
    }
    
    /**
     * Checks if map point coordinates are correct i.e. not NaN and not infinity.
     * 
     * @param mapPoint
     * @return true if map point is correctly constructed
     */
    public static boolean isMapPointCorrect(Point mapPoint) {
        // Only X and Y are checked; any Z value is ignored.
        return isMapPointCorrect(new Coordinate(mapPoint.getX(), mapPoint.getY()));
    }

    /**
     * Checks if map point coordinates are correct i.e. not NaN and not infinity.
     * 
     * @param mapPoint
     * @return true if map point is correctly constructed
     */
    public static boolean isMapPointCorrect(Coordinate mapPoint) {
        // correct coord x,y
        return mapPoint != null &&
                checkDoubleValue(mapPoint.x) &&
                checkDoubleValue(mapPoint.y);
    }
    
    /**
     * Rejects NaN and both infinities; every other double passes.
     */
    private static boolean checkDoubleValue(Double val)
    {
    		return val != null
    				&& !val.isInfinite()
    				&& !val.isNaN();
    }
}
