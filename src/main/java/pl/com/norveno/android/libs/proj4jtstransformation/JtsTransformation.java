/*
 * A base for reprojecting JTS data. A subclass supplies the transform of one coordinate, and every
 * other overload is built on it. Arrays are mapped element by element into a new array. Each
 * geometry overload copies the input with the factory for the target precision model and SRID,
 * replaces the X and Y of every vertex of the copy through a CoordinateSequenceFilter, and sets
 * the target SRID. The typed overloads cast the result back, which works because the copy keeps
 * the input's geometry type.
 */
package pl.com.norveno.android.libs.proj4jtstransformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFilter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

/**
 * Transforms JTS coordinates and geometries from one reference system to another. Geometries
 * come back as new objects made by a factory with the target precision model and SRID.
 */
public abstract class JtsTransformation {

	/**
	 * Built once from the target precision model and SRID. Every transformed geometry is created
	 * through it.
	 */
	protected final GeometryFactory geometryFactory;

	protected JtsTransformation(PrecisionModel precisionModel, int targetSRID) {
		this.geometryFactory = new GeometryFactory(precisionModel, targetSRID);
	}

	/**
	 * Transforms one coordinate; throws IllegalStateException when it cannot be transformed.
	 */
	public abstract Coordinate transform(Coordinate coordinate);

	public Coordinate[] transform(Coordinate[] coordinates) {
		// The input array is left as it was; the result has the same length and order.
		Coordinate[] result = new Coordinate[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			result[i] = transform(coordinates[i]);
		}
		return result;
	}

	public Point transform(Point point) {
		return (Point) transformGeometry(point);
	}

	public LineString transform(LineString lineString) {
		return (LineString) transformGeometry(lineString);
	}

	public MultiLineString transform(MultiLineString multiLineString) {
		return (MultiLineString) transformGeometry(multiLineString);
	}

	public Polygon transform(Polygon polygon) {
		return (Polygon) transformGeometry(polygon);
	}

	public MultiPolygon transform(MultiPolygon multiPolygon) {
		return (MultiPolygon) transformGeometry(multiPolygon);
	}

	public Geometry transform(Geometry geometry) {
		return transformGeometry(geometry);
	}

	private Geometry transformGeometry(Geometry geometry) {
		// createGeometry makes a deep copy, so the caller's geometry is not changed by the
		// in-place edits below.
		Geometry result = geometryFactory.createGeometry(geometry);
		result.apply(new CoordinateSequenceFilter() {
			@Override
			public void filter(CoordinateSequence seq, int i) {
				// Only X and Y are replaced; a Z ordinate in the copy keeps its source value.
				Coordinate dst = transform(seq.getCoordinate(i));
				seq.setOrdinate(i, CoordinateSequence.X, dst.x);
				seq.setOrdinate(i, CoordinateSequence.Y, dst.y);
			}

			@Override
			public boolean isDone() {
				// Returning false keeps the filter going until every coordinate of every sequence
				// has been visited.
				return false;
			}

			@Override
			public boolean isGeometryChanged() {
				// Returning true makes JTS treat the geometry as changed after apply, so cached
				// values such as the envelope are recomputed from the new coordinates.
				return true;
			}
		});
		// The target SRID is set explicitly on the result, whatever the copy would otherwise
		// carry.
		result.setSRID(geometryFactory.getSRID());
		return result;
	}
}
