package pl.com.norveno.android.libs.gps.data;

import pl.com.norveno.android.libs.gps.nmea.GSV;

/**
 * A satellite in view, and whether the receiver uses it in the fix.
 */
public class Satellite {

	public final int prn;
	public final int snr;
	public final boolean inFix;

	public Satellite(GSV gsv, boolean inFix) {
		this.prn = gsv.getPrn();
		this.snr = gsv.getSnr();
		this.inFix = inFix;
	}
}
