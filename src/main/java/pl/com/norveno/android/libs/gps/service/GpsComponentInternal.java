package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

/**
 * The phone's own GPS through LocationManager. Its configuration is the one-off warning about its
 * accuracy (AccuracyWarningDialog): once shown, the component counts as configured.
 */
public class GpsComponentInternal implements GpsComponent {

	private static final String TAG = GpsComponentInternal.class.getSimpleName();

	/** Set by AccuracyWarningDialog when it is shown. */
	private static final String WARNING_SHOWN_KEY = "gpsInternalApiDoNotShowHelpDialog";

	private static final long MIN_UPDATE_TIME = 1000; // ms

	private LocationManager locationManager;
	private boolean readingGPS = false;
	private Location lastLocation = null;
	private GpsComponentState state = new GpsComponentState(
			GpsComponentStateType.NOT_SEARCHING,
			GpsComponentStateType.NOT_SEARCHING.toString());

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			state = new GpsComponentState(GpsComponentStateType.FIX,
					GpsComponentStateType.FIX.toString());
		}

		@Override
		public void onProviderDisabled(String provider) {
			state = new GpsComponentState(GpsComponentStateType.SEARCHING,
					GpsComponentStateType.SEARCHING.toString());
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Asks for GPS updates on the main looper. Without the location permission it logs and stays
	 * NOT_SEARCHING.
	 */
	@Override
	public void startReading() {
		lastLocation = null;
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, 0,
					locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.w(TAG, "No permission for location updates: " + e.getMessage());
			return;
		}
		readingGPS = true;
		state = new GpsComponentState(GpsComponentStateType.SEARCHING,
				GpsComponentStateType.SEARCHING.toString());
	}

	@Override
	public void stopReading() {
		locationManager.removeUpdates(locationListener);
		readingGPS = false;
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING,
				GpsComponentStateType.NOT_SEARCHING.toString());
	}

	@Override
	public boolean isReading() {
		return readingGPS;
	}

	/**
	 * The last location received since reading started; before the first one the packet has no
	 * position. Speed is given in km/h.
	 */
	@Override
	public GpsPacketData getLastGpsPacketData() {
		Location l = lastLocation;
		if (l == null) {
			return new GpsPacketData(state, 0.0, 0.0, 0.0, null, null, null,
					new ArrayList<Satellite>(), null, 0l);
		}
		return new GpsPacketData(state, l.getLongitude(), l.getLatitude(), l.getAltitude(),
				l.hasAccuracy() ? new GpsAccuracy(l.getAccuracy()) : null,
				l.hasSpeed() ? Float.valueOf(l.getSpeed() * 3.6f) : null,
				l.hasBearing() ? Float.valueOf(l.getBearing()) : null,
				new ArrayList<Satellite>(), null, l.getTime());
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	public boolean isConfigured() {
		return Boolean.parseBoolean(GpsProperties.getInstance().getPreference(WARNING_SHOWN_KEY));
	}

	/** Marks the warning as shown, so the component is used without showing it. */
	public void setConfiguredState() {
		GpsProperties.getInstance().putPreference(WARNING_SHOWN_KEY, true);
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return R.string.internalGPSapi;
	}

	@Override
	public void setAppContext(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback feedback) {
		WarningDialog dialog = new WarningDialog();
		dialog.feedback = feedback;
		return dialog;
	}

	/**
	 * The accuracy warning, telling the feedback when it closes.
	 */
	public static class WarningDialog extends AccuracyWarningDialog {

		private GpsComponentConfigDialogFeedback feedback = null;

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (feedback != null) {
				feedback.onDismissConfigDialog();
			}
		}
	}
}
