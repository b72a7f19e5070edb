/*
 * Manages binding to GPSService for one selected GpsComponent and tracks progress through STOPPED,
 * START_READING and READING. startReading builds a fresh ServiceConnection and binds on a
 * background thread; once the service connects, it starts reading the component and the status
 * becomes READING. stopReading unbinds and stops the service and clears the connection, so a
 * starter thread still holding an older connection skips its bind. startReading, stopReading and
 * the starter's bind check all lock the provider instance.
 */
package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponent;

public class GpsLocalizationProvider {
	static final String TAG = GpsLocalizationProvider.class.getSimpleName();
	static final boolean DEBUG = false;
	public enum Status {
		STOPPED, START_READING, READING
	}
	private Context ctx;
	private GPSService gpsService;
	private Status status;
	private GpsComponent gpsComponent;
	private ServiceConnection mConnection = null;
	/**
	 * Set only after the starter actually called bindService, so stopReading unbinds only a
	 * connection that was bound.
	 */
	private boolean bound = false;

	public GpsLocalizationProvider(Context ctx, GpsComponent gpsComponent) {
		this.ctx = ctx;
		status = Status.STOPPED;
		this.gpsComponent = gpsComponent;
	}

	public boolean inReadingStatus() {
		return status == Status.READING;
	}

	public boolean inStartReadingStatus() {
		return status == Status.START_READING;
	}

	public boolean inStoppedStatus() {
		return status == Status.STOPPED;
	}

	private void setStatus(Status status) {
		this.status = status;
	}

	public GpsComponent getGpsComponent() {
		return gpsComponent;
	}

	public void setGpsComponent(GpsComponent gpsComponent) {
		// Stops the old component before replacing it; it neither rebinds nor starts reading the
		// new one.
		this.gpsComponent.stopReading();
		this.gpsComponent = gpsComponent;
	}

	public boolean hasConfig() {
		return gpsComponent.hasConfig();
	}

	public boolean isConfigured() {
		return gpsComponent.isConfigured();
	}

	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
		return gpsComponent.getConfigDialog(ctx, dismissFeedback);
	}

	public boolean readGpsData() {
		if (gpsService == null) {
			return false;
		} else {
			return gpsService.isReadingGPS();
		}
	}

	public GpsPacketData getLastGpsPacket() {
		// Null until the service connects, and again after stopReading or a disconnect.
		GPSService service = gpsService;
		// Reading the field once means a disconnect clearing it between the check and the call
		// cannot cause a NullPointerException.
		return service == null ? null : service.getLastGpsPacket();
	}

	public void startReading() {
		synchronized (this) {
			// Calling this from START_READING or READING first tears down the previous connection.
			if (status != Status.STOPPED) {
				stopReading();
			}

			mConnection = new ServiceConnection() {

				public void onServiceConnected(ComponentName className, IBinder service) {
					gpsService = ((GPSService.LocalBinder) service).getService();
					gpsService.startReading(gpsComponent);
					// READING is reached only here, after the service is bound and has started
					// reading.
					setStatus(Status.READING);
				}

				public void onServiceDisconnected(ComponentName className) {
					// The status is left unchanged here, so inReadingStatus can stay true after a
					// disconnect.
					gpsService = null;
				}
			};
			GPSServiceStarter gpsStart = new GPSServiceStarter();
			setStatus(Status.START_READING);
			gpsStart.start();
		}
	}

	public void stopReading() {
		synchronized (this) {
			setStatus(Status.STOPPED);
			gpsService = null;
			if (mConnection != null) {
				if (bound) {
					ctx.unbindService(mConnection);
					bound = false;
				}
				mConnection = null;
				// The service is stopped only when a connection was created; stopping a provider
				// that never started does nothing to the service.
				ctx.stopService(new Intent(ctx, GPSService.class));
			}
		}
	}

	// Binds to the GPS service on a separate thread.
	private class GPSServiceStarter extends Thread {
		/**
		 * Captures the connection that was current when startReading created this thread, while
		 * holding the lock.
		 */
		private final ServiceConnection connection = mConnection;

		public GPSServiceStarter() {}

		@Override
		public void run() {
			Intent in = new Intent(ctx, GPSService.class);
			synchronized (GpsLocalizationProvider.this) {
				// If stopReading or a later startReading has replaced or cleared mConnection in
				// the meantime, the bind is skipped, so an outdated connection is never bound.
				if (mConnection == connection) {
					ctx.bindService(in, connection, Context.BIND_AUTO_CREATE);
					bound = true;
				}
			}
		}
	}
}
