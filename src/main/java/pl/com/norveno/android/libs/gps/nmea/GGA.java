package pl.com.norveno.android.libs.gps.nmea;

/**
 * GGA sentence: time, position and altitude of the fix. Latitude and longitude are kept as
 * NMEA's ddmm.mmmm / dddmm.mmmm, negative for S and W; empty fields (no fix) give 0.
 */
public class GGA {

	private final double lat;
	private final double lon;
	private final double alt;
	private final long updateTime;

	GGA(String[] f, long updateTime) {
		this.lat = NmeaParser.toDouble(f[2]) * ("S".equals(f[3]) ? -1 : 1);
		this.lon = NmeaParser.toDouble(f[4]) * ("W".equals(f[5]) ? -1 : 1);
		this.alt = NmeaParser.toDouble(f[9]);
		this.updateTime = updateTime;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	/** Altitude above mean sea level, in metres. */
	public double getAlt() {
		return alt;
	}

	/** When the sentence was parsed, in milliseconds since the epoch. */
	public long getUpdateTime() {
		return updateTime;
	}
}
