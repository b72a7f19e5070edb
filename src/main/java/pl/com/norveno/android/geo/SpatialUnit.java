package pl.com.norveno.android.geo;

/**
 * Unit of the coordinates of a reference system.
 */
public enum SpatialUnit {
	METER,
	DEGREE
}
