package pl.com.norveno.android.libs.gps.nmea;

/**
 * Fix mode of a GSA sentence (its second field): 1 no fix, 2 a 2D fix, 3 a 3D fix.
 */
public enum NmeaFixTypes {

	NO_FIX(1), FIX_2D(2), FIX_3D(3);

	public final int id;

	private NmeaFixTypes(int id) {
		this.id = id;
	}

	/**
	 * The type with the given GSA id; an unknown id throws IllegalArgumentException.
	 */
	public static NmeaFixTypes valueOf(int id) {
		for (NmeaFixTypes t : values()) {
			if (t.id == id) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown NMEA fix type: " + id);
	}
}
