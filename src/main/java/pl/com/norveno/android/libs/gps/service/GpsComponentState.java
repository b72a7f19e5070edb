package pl.com.norveno.android.libs.gps.service;

/**
 * State of a GPS source with a short description (e.g. the NMEA fix type).
 */
public class GpsComponentState {

	public final GpsComponentStateType stateType;
	public final String description;

	public GpsComponentState(GpsComponentStateType stateType, String description) {
		this.stateType = stateType;
		this.description = description;
	}
}
