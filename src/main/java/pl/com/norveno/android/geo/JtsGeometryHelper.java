/*
 * Converts the map's MapPoint and MapExtent values to and from JTS coordinates, points and
 * polygons, building every geometry with one shared default GeometryFactory.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

/**
 * Conversions between the map's value classes and JTS geometries.
 */
public class JtsGeometryHelper {

	/**
	 * The no-argument factory leaves the SRID at 0, so callers keep track of the reference system
	 * themselves.
	 */
	private static final GeometryFactory geometryFactory = new GeometryFactory();

	public static Coordinate createCoordinate(MapPoint mapPoint) {
		return new Coordinate(mapPoint.x, mapPoint.y);
	}

	public static Coordinate createCoordinate(Point point) {
		return new Coordinate(point.getX(), point.getY());
	}

	public static Point createPoint(double x, double y) {
		return geometryFactory.createPoint(new Coordinate(x, y));
	}

	public static Point createPoint(MapPoint mapPoint) {
		return createPoint(mapPoint.x, mapPoint.y);
	}

	/**
	 * Closed rectangle with the corners of the extent.
	 */
	public static Geometry createPolygonFromExtent(MapExtent extent) {
		// Envelope takes x1, x2, y1, y2, hence minX and maxX come before minY. For an extent of
		// zero width or height, toGeometry gives a point or a line instead of a polygon.
		return geometryFactory.toGeometry(new Envelope(extent.getMinX(), extent.getMaxX(),
				extent.getMinY(), extent.getMaxY()));
	}

	/**
	 * Bounding box of the geometry.
	 */
	public static <G extends Geometry> MapExtent getMapExtent(G geometry) {
		// getEnvelopeInternal reads the geometry's own envelope instead of building a separate
		// envelope geometry.
		Envelope envelope = geometry.getEnvelopeInternal();
		return new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
	}

	public static GeometryType getGeometryType(Geometry geometry) {
		return GeometryType.valueOfIgnoreCase(geometry.getGeometryType());
	}
}
