package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

/**
 * GSA sentence: fix type, the satellites used in the fix and the position dilution of precision.
 */
public class GSA {

	private final char fixType;
	private final List<Integer> satellitesInFix = new ArrayList<Integer>();
	private final double pdop;

	GSA(String[] f) {
		if (f[2].length() != 1) {
			throw new IllegalArgumentException("GSA fix type: '" + f[2] + "'");
		}
		this.fixType = f[2].charAt(0);
		// checks the digit against the known types
		NmeaFixTypes.valueOf(Character.getNumericValue(fixType));
		for (int i = 3; i < 15; i++) {
			if (f[i].length() > 0) {
				satellitesInFix.add(Integer.valueOf(NmeaParser.toInt(f[i])));
			}
		}
		this.pdop = NmeaParser.toDouble(f[15]);
	}

	/** The fix type digit: '1' no fix, '2' 2D, '3' 3D (see NmeaFixTypes). */
	public char getFixType() {
		return fixType;
	}

	/** PRNs of the satellites used in the fix. */
	public List<Integer> getSatellitesInFix() {
		return satellitesInFix;
	}

	public double getPdop() {
		return pdop;
	}

}
