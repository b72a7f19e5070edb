package pl.com.norveno.android.geo;

/**
 * Geometry types as JTS and SpatiaLite name them; UNKNOWN stands for any other type.
 */
public enum GeometryType {
	POINT,
	LINESTRING,
	POLYGON,
	MULTIPOINT,
	MULTILINESTRING,
	MULTIPOLYGON,
	UNKNOWN;

	/**
	 * Matches the name ignoring case (e.g. JTS's "MultiPolygon"); null or any other name gives UNKNOWN.
	 */
	public static GeometryType valueOfIgnoreCase(String name) {
		if (name != null) {
			for (GeometryType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}
}
