package pl.com.norveno.android.geo;

/**
 * Distance in metres and bearing in radians between two points on the ellipsoid.
 */
public class DistanceBearing {

	public final double distance;
	public final double bearing;

	public DistanceBearing(double distance, double bearing) {
		this.distance = distance;
		this.bearing = bearing;
	}
}
