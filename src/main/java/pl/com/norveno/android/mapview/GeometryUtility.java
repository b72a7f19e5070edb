package pl.com.norveno.android.mapview;

import android.graphics.Point;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.geo.MapPoint;

public final class GeometryUtility {

	/**
	 * Returns Euclidean distance between this two points.
	 * 
	 * @param p1 first point
	 * @param p2 second point
	 * @return distance
	 */
	public static double distance(Point p1, Point p2) {
		// Integer pixel coordinates are widened to double before the calculation.
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Returns Euclidean distance between this two points.
	 * 
	 * @param xFirst
	 * @param yFirst
	 * @param xSecond
	 * @param ySecond
	 * @return distance
	 */
	public static double distance (double xFirst, double yFirst, double xSecond, double ySecond) {
		final double dx = xFirst - xSecond;
		final double dy = yFirst - ySecond;
		
		// For example, (0, 0) and (3, 4) give dx = -3, dy = -4 and sqrt(9 + 16) = 5.
		return Math.sqrt(dx * dx + dy * dy);
	}
	
	public static double distance(MapPoint p1, MapPoint p2) {
		return GeometryUtility.distance(p1.x, p1.y, p2.x, p2.y);
	}
	
	/**
	 * Returns Euclidean distance between this two points.
	 * 
	 * @param c1 first coordinate
	 * @param c2 second coordinate
	 * @return distance
	 */
	public static double distance(Coordinate c1, Coordinate c2) {
		// Only x and y are used; the z value of a Coordinate is ignored.
		return distance(c1.x, c1.y, c2.x, c2.y);
	}
	
}
