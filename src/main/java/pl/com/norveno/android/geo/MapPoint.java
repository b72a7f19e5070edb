package pl.com.norveno.android.geo;

/**
 * A point in map units of the reference system it is used with.
 */
public class MapPoint {

	public static final MapPoint ZERO_POINT = new MapPoint(0, 0);

	public double x;
	public double y;

	public MapPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public MapPoint(MapPoint orig) {
		this(orig.x, orig.y);
	}

	/**
	 * Null-safe comparison: two nulls are equal.
	 */
	public static boolean equals(MapPoint a, MapPoint b) {
		if (a == null || b == null) {
			return a == b;
		}
		return Double.compare(a.x, b.x) == 0 && Double.compare(a.y, b.y) == 0;
	}

	@Override
	public String toString() {
		return "MapPoint(" + x + ", " + y + ")";
	}
}
