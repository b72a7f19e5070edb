package pl.com.norveno.android.libs.gps.commons;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;

/**
 * Conversions of NMEA values.
 */
public final class NmeaHelper {

	private NmeaHelper() {
	}

	/**
	 * NMEA's signed ddmm.mmmm (or dddmm.mmmm) to decimal degrees, e.g. 5213.5000 gives 52.225.
	 */
	public static double coordNmeaToDouble(double nmeaCoord) {
		double abs = Math.abs(nmeaCoord);
		double degrees = Math.floor(abs / 100.0);
		double result = degrees + (abs - degrees * 100.0) / 60.0;
		return nmeaCoord < 0 ? -result : result;
	}

	/** Whether the GSA lists the satellite among those used in the fix. */
	public static boolean isSatFixed(GSV gsv, GSA gsa) {
		return gsa.getSatellitesInFix().contains(Integer.valueOf(gsv.getPrn()));
	}
}
