package pl.com.norveno.android.libs.gps.nmea;

/**
 * One satellite in view, as a GSV sentence lists it (elevation and azimuth are not kept).
 */
public class GSV {

	private final int prn;
	private final int snr;

	GSV(String prn, String snr) {
		this.prn = NmeaParser.toInt(prn);
		this.snr = NmeaParser.toInt(snr);
	}

	public int getPrn() {
		return prn;
	}

	/** Signal to noise ratio in dB, 0 when the satellite is not tracked. */
	public int getSnr() {
		return snr;
	}
}
