package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

/**
 * Accuracy of a fix given in metres (as Android's Location reports it). The PDOP is estimated
 * from it with an assumed range error per unit of dilution.
 */
public class GpsAccuracy {

	/** Assumed user equivalent range error in metres: metres = PDOP * UERE. */
	protected static final double UERE = 5.0;

	private final double meters;

	public GpsAccuracy(double meters) {
		this.meters = meters;
	}

	public double getValueInMeters() {
		return meters;
	}

	public double getValueInPdop() {
		return meters / UERE;
	}

	/** The text of the GPS info panel, e.g. "4 m". */
	public String getString() {
		return String.format(Locale.ENGLISH, "%.0f m", meters);
	}
}
