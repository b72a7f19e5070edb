package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

/**
 * Accuracy of an NMEA fix, given by the receiver as PDOP (GSA). A negative PDOP means unknown.
 */
public class NmeaAccuracy extends GpsAccuracy {

	private final double pdop;

	public NmeaAccuracy(double pdop) {
		super(pdop * UERE);
		this.pdop = pdop;
	}

	@Override
	public double getValueInPdop() {
		return pdop;
	}

	/** The text of the GPS info panel, e.g. "PDOP: 1.8". */
	@Override
	public String getString() {
		return String.format(Locale.ENGLISH, "PDOP: %.1f", pdop);
	}
}
