package pl.com.norveno.android.libs.gps.data;

import java.util.List;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

/**
 * One reading of a GPS source: its state and, with a fix, the WGS84 position (degrees), altitude
 * (m), accuracy, speed (km/h) and bearing (degrees), the satellites and the time of the fix
 * (ms since the epoch). Speed and bearing are null when the source gives none.
 */
public class GpsPacketData {

	public final GpsComponentState state;
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final GpsAccuracy accuracy;
	public final Float speed;
	public final Float bearing;
	public final List<Satellite> deviceSats;
	public final List<Satellite> baseSats;
	public final long locationTime;

	public GpsPacketData(GpsComponentState state, double longitude, double latitude, double altitude,
			GpsAccuracy accuracy, Float speed, Float bearing, List<Satellite> deviceSats,
			List<Satellite> baseSats, long locationTime) {
		this.state = state;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
		this.deviceSats = deviceSats;
		this.baseSats = baseSats;
		this.locationTime = locationTime;
	}
}
