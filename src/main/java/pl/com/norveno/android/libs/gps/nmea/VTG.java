package pl.com.norveno.android.libs.gps.nmea;

/**
 * VTG sentence: track made good and speed over ground.
 */
public class VTG {

	private final float magn;
	private final float speedKm;

	VTG(String[] f) {
		this.magn = (float) NmeaParser.toDouble(f[3]);
		this.speedKm = (float) NmeaParser.toDouble(f[7]);
	}

	/** Track in degrees from magnetic north. */
	public float getMagn() {
		return magn;
	}

	/** Speed over ground in km/h. */
	public float getSpeedKm() {
		return speedKm;
	}
}
