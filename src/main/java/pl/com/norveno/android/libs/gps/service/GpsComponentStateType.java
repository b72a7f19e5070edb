package pl.com.norveno.android.libs.gps.service;

/**
 * What a GPS source is doing: off, looking for a fix, giving a fix, or stopped after NMEA that
 * could not be parsed.
 */
public enum GpsComponentStateType {
	NOT_SEARCHING, SEARCHING, FIX, NMEA_ERROR
}
