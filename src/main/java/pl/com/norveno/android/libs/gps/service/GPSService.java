package pl.com.norveno.android.libs.gps.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/**
 * Bound service that keeps the chosen GPS source reading while the map is bound to it. The
 * source stops when the service is destroyed.
 */
public class GPSService extends Service {

	private static final String TAG = GPSService.class.getSimpleName();

	private final IBinder binder = new LocalBinder();

	private GpsComponent gpsComponent = null;

	public class LocalBinder extends Binder {
		public GPSService getService() {
			return GPSService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Stops the source read so far, if another, and starts the given one. */
	public synchronized void startReading(GpsComponent component) {
		if (gpsComponent != null && gpsComponent != component) {
			gpsComponent.stopReading();
		}
		Log.d(TAG, "startReading " + component.getClass().getSimpleName());
		gpsComponent = component;
		gpsComponent.startReading();
	}

	public synchronized boolean isReadingGPS() {
		return gpsComponent != null && gpsComponent.isReading();
	}

	public synchronized GpsPacketData getLastGpsPacket() {
		return gpsComponent.getLastGpsPacketData();
	}

	@Override
	public synchronized void onDestroy() {
		if (gpsComponent != null) {
			gpsComponent.stopReading();
			gpsComponent = null;
		}
		super.onDestroy();
	}
}
