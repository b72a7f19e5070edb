/*
 * Connects a GPS source to the map. The constructor picks the source stored in AppProperties and
 * wraps it in a GpsLocalizationProvider. While localization is enabled, a background AsyncTask
 * polls the provider every two seconds and publishes each packet to the UI thread. There, each
 * packet updates the fix state and the GPS button icon, scrolls the map when tracking is on,
 * notifies data listeners and redraws the map. The localization and tracking flags are stored in
 * AppProperties and announced through PropertyChangeSupport, and an NMEA error packet switches the
 * source to the internal GPS API.
 */
package pl.com.norveno.android.gps;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.drawings.GpsFixInfoPanel;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.maptools.ScrollGpsTrackingTool;

public class GpsMapComponent extends StartableComponentBase implements GpsComponentConfigDialogFeedback {

	/**
	 * Keys used as property names in the change events fired by setLocalizationEnabled and
	 * setTrackingEnabled.
	 */
	public static class Property {
		public static final String localizationEnabled = "localizationEnabled";
		public static final String trackingEnabled = "trackingEnabled";
	}

	/**
	 * Called for every non-error packet, after the fix state has been updated and any tracking
	 * scroll has been done.
	 */
	public interface GpsDataChangedListener {
		void onDataChanged(GpsMapComponent source);
	}

	final static boolean DEBUG = false;
	final static String TAG = GpsMapComponent.class.getSimpleName();

	/**
	 * Measured in the units of the selected map CRS, because scrollOnLocalizationChange compares
	 * positions only after transforming them into that CRS.
	 */
	private static final double minDistanceToScroll = 1.0;
	/**
	 * Also the starting value of maxPdopForLocation, and the limit used whenever
	 * isValidLocationPacket is called with useDefaultPdop true.
	 */
	private static final double maxDopForLocationDefault = 5;
	private static final float scrollDurationFactor = 0.7f;
	/**
	 * Pause between two reads in LocationUpdaterTask.
	 */
	private static final int locationUpdateFrequency = 2000; // ms
	/**
	 * When tracking is switched on, the map jumps to the last packet only if that packet is
	 * younger than this.
	 */
	private static final int maxTimeToScroolOnTracking = 10 * 1000; // ms

	private final MapComponent mapComponent;

	private ArrayList<GpsDataChangedListener> gpsDataChangedListeners;

	private MapViewGpsDrawing gpsDrawing;

	/**
	 * Null until the first packet that is not an NMEA error arrives, and written only from
	 * setGpsPacket on the UI thread.
	 */
	private GpsPacketData lastGpsPacket = null;

	private boolean localizationEnabled;
	private boolean trackingEnabled;
	private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";

	private double maxPdopForLocation = maxDopForLocationDefault;
	/**
	 * setFixType refreshes the icon only when this value actually changes.
	 */
	private GpsComponentStateType lastFixState = GpsComponentStateType.NOT_SEARCHING;
	private AnimationDrawable gpsImageAnimation;

	private GpsLocalizationProvider localizationProvider;

	private GpsFixInfoPanel gpsFixInfo;

	/**
	 * Non-null while an updater is running; read and written under synchronized(this) in the start
	 * and stop methods.
	 */
	private LocationUpdaterTask locationUpdaterTask = null;
	private PropertyChangeSupport propertyChangeSupport;

	/**
	 * A new MapView brings a new GPS button, so the icon must be applied to it again.
	 */
	private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView newMapView) {
            if ( newMapView != null ) {
                updateGpsImageIcon(newMapView);
            }
		}
	};


	public GpsMapComponent(final MapComponent mapComponent) {

		this.mapComponent = mapComponent;
		this.mapComponent.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);

        localizationEnabled = AppProperties.getInstance().getLocalizationEnabled();
        trackingEnabled = AppProperties.getInstance().getPositionTracking();
		gpsDrawing = new MapViewGpsDrawing(mapComponent);

		gpsDataChangedListeners = new ArrayList<GpsDataChangedListener>();

        // The lookup only checks that the stored source id is still known. If it is not, the
        // stored id is replaced by the default component's id before the provider below resolves
        // it.
        try { // check if with specified id present component
            final int gpsSource = AppProperties.getInstance().getGpsSource();
            final GpsComponent gpsComponent = GpsComponentFactory.getInstance()
                    .getGpsComponentByResId(gpsSource);
        } catch (IllegalArgumentException ex) { // specified component id no longer available
            AppProperties.getInstance().setGpsSource(
                    GpsComponentFactory.getInstance().getDefaultGpsComponent().getNameResId()
            );
        }

		localizationProvider = new GpsLocalizationProvider(
			mapComponent.getAppContext(),
            GpsComponentFactory.getInstance().getGpsComponentByResId(
                    AppProperties.getInstance().getGpsSource()
            )
        );

		propertyChangeSupport = new PropertyChangeSupport(this);
	}


	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		// Resumes polling at once if localization was left enabled in the stored properties.
		if (localizationEnabled) {
			startLocationUpdater();
		}
	}

	@Override
	protected void stopComponentInstance() {
		stopLocationUpdater();
		super.stopComponentInstance();
	}

	/**
	 * Used by isValidLocationPacketForMeasurement, and by isValidLocationPacket when
	 * useDefaultPdop is false.
	 */
	public void setMaxPdopForLocation(double value) {
		maxPdopForLocation = value;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public MapViewGpsDrawing getGpsDrawing() {
		return gpsDrawing;
	}

    public GpsComponent getGpsComponent(){
        return localizationProvider.getGpsComponent();
    }

	public GpsPacketData getLastGpsPacket() {
		return lastGpsPacket;
	}

	public boolean isLocalizationEnabled() {
		return localizationEnabled;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public boolean hasConfig(){
		return localizationProvider.hasConfig();
	}

	public boolean isConfigured(){
		return localizationProvider.isConfigured();
	}

    public DialogFragment getConfigDialog(
            GpsComponentConfigDialogFeedback dismissConfigDialogFeedback){
        return localizationProvider.getConfigDialog(dismissConfigDialogFeedback);
    }


    /**
     * A packet is valid when its state is FIX, both coordinates are non-zero, accuracy is present
     * and PDOP is within the chosen limit. For example, a PDOP of 4.2 passes the default limit of
     * 5, but fails after setMaxPdopForLocation(3) when useDefaultPdop is false. packet.state is
     * dereferenced without a null check.
     */
    public boolean isValidLocationPacket(final GpsPacketData packet, final boolean useDefaultPdop) {
        return packet != null && packet.state.stateType == GpsComponentStateType.FIX
                && packet.longitude != 0.0 && packet.latitude != 0.0
                && packet.accuracy != null && packet.accuracy.getValueInPdop() <= (
                        useDefaultPdop ? maxDopForLocationDefault : maxPdopForLocation );
    }

    /**
     * Gives the same result as isValidLocationPacket(packet, false).
     */
    public boolean isValidLocationPacketForMeasurement( final GpsPacketData packet ) {
        return packet != null && packet.state.stateType == GpsComponentStateType.FIX
                && packet.longitude != 0.0 && packet.latitude != 0.0
                && packet.accuracy != null && packet.accuracy.getValueInPdop() <= maxPdopForLocation;
    }

	public void registerGpsDataChangedListener(GpsDataChangedListener listener) {
		// The list accepts duplicates: a listener added twice is called twice, and each unregister
		// removes one entry.
		gpsDataChangedListeners.add(listener);
	}


	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	public boolean unregisterGpsDataChangedListener(GpsDataChangedListener listener) {
		return gpsDataChangedListeners.remove(listener);
	}

	public void setLocalizationEnabled(boolean value) {
		setLocalizationEnabled(value, true);
	}

	/**
	 * Acts only on a real change, so the event can use !value as the old value. Passing store
	 * false leaves the saved preference untouched; startLocationUpdater does this when the source
	 * cannot be used.
	 */
	private void setLocalizationEnabled(boolean value, boolean store) {
		if (localizationEnabled != value) {
			localizationEnabled = value;

			if ( store )
                AppProperties.getInstance().setLocalizationEnabled(value);

			final MapView mapView = mapComponent.getMapView();
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}
			propertyChangeSupport.firePropertyChange(Property.localizationEnabled, !value, value);

			// Starting can call back into this method with false when the source needs
			// configuration, which resets the flag before this call returns.
			if (localizationEnabled) {
				startLocationUpdater();
			} else {
				stopLocationUpdater();
				if (mapView != null) {
					mapView.invalidateView();
				}
			}
		}
	}

	/**
	 * Returns true only when a map view exists and the component either needs no configuration or
	 * is already configured. Otherwise it shows the configuration dialog, replacing any dialog
	 * under the same tag, and returns false; onDismissConfigDialog retries later. With no map view
	 * it returns false and shows nothing.
	 */
	private boolean checkIfEnabled(GpsComponent gpsComponent) {
        boolean result = false;
        final MapView mapView = mapComponent.getMapView();
        if (mapView != null) {
            if (gpsComponent.hasConfig() && !gpsComponent.isConfigured()) {
                final DialogFragment dialog =
                        gpsComponent.getConfigDialog(
                                MapComponent.getInstance().getMapView().getContext(), this);

                final FragmentManager fm =
                    MapComponent.getInstance().getMapView().getFragmentManager();
                final FragmentTransaction trans = fm.beginTransaction();
                final Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
                if (dlgFragment != null) {
                    trans.remove(dlgFragment);
                }
                trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
                trans.commitAllowingStateLoss();
            } else {
                result = true;
            }
        }
        return result;
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startLocationUpdater() {
		synchronized (this) {
			// Only one updater may run; repeated calls while one exists do nothing.
			if (null != locationUpdaterTask) {
				return;
			}

			gpsFixInfo = new GpsFixInfoPanel(mapComponent);
			setLocalizationSource(localizationProvider.getGpsComponent());

			if (checkIfEnabled(localizationProvider.getGpsComponent())) {
				localizationProvider.startReading();
				final LocationUpdaterTask task = new LocationUpdaterTask();
				// The field is set before the task is posted, so a second call arriving before the
				// post runs still returns early.
				locationUpdaterTask = task;

				// AsyncTask execution is posted to the main looper so it starts on the UI thread.
				// THREAD_POOL_EXECUTOR keeps this long-running loop from blocking AsyncTasks
				// queued on the default serial executor.
				final Handler handler = new Handler(mapComponent.getAppContext().getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						setFixType(GpsComponentStateType.SEARCHING);
						task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});

			} else {
				// The source is unusable for now, so the flag is reset without overwriting the
				// stored preference.
				setLocalizationEnabled(false, false);
			}
		}
	}

	private void clearGpsPanel (){
		if (gpsFixInfo != null) {
			gpsFixInfo.clearPanel();
			gpsFixInfo = null;
		}
	}

	/**
	 * Can be called when nothing is running: the panel is cleared every time, and the task part is
	 * skipped if there is no task. cancel(true) interrupts the task's sleep so its loop notices
	 * the cancellation.
	 */
	private void stopLocationUpdater() {
		synchronized (this) {

			clearGpsPanel();

			if (locationUpdaterTask != null) {
				if (!locationUpdaterTask.isCancelled()) {
					locationUpdaterTask.cancel(true);
				}
				localizationProvider.stopReading();
				locationUpdaterTask = null;
			}
		}
	}

	/**
	 * The new value is stored. Turning tracking on while localization is enabled recenters the map
	 * at once only for a recent valid packet. For example, a packet 12 s old is ignored, while one
	 * 3 s old triggers a scroll.
	 */
	public void setTrackingEnabled(boolean value) {
		if (trackingEnabled != value) {
			trackingEnabled = value;
            AppProperties.getInstance().setPositionTracking(value);

			if (localizationEnabled && trackingEnabled) {
				if ( isValidLocationPacket(lastGpsPacket, true) && (new Date().getTime() - lastGpsPacket.locationTime) < maxTimeToScroolOnTracking)
				{
					scrollOnLocalizationChange();
				}
			}

			final MapView mapView = mapComponent.getMapView();
			if (mapView != null) {
				updateGpsImageIcon(mapView);
			}
			propertyChangeSupport.firePropertyChange(Property.trackingEnabled, !value, value);
		}
	}

	private void startGpsImageAnimation(final ImageButton gpsButton) {
		// The cast assumes gps_searching is an animation drawable; the animation is kept so
		// stopGpsImageAnimation can stop it later.
		mapComponent.getMapView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gpsButton.setImageResource(R.drawable.gps_searching);
				final Drawable drawable = gpsButton.getDrawable();
				gpsImageAnimation = (AnimationDrawable) drawable;
				gpsImageAnimation.start();
			}
		});
	}

	private void stopGpsImageAnimation(final ImageButton gpsButton, final int gpsImageResId) {
		// Stops the running animation, if any, before putting the static icon in its place.
		mapComponent.getMapView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gpsImageAnimation != null) {
					if (gpsImageAnimation.isRunning()) {
						gpsImageAnimation.stop();
					}
					gpsImageAnimation = null;
				}
				gpsButton.setImageResource(gpsImageResId);
			}
		});
	}

	private void raiseGpsDataChangedEvent() {
		for (GpsDataChangedListener listener : gpsDataChangedListeners) {
			listener.onDataChanged(this);
		}
	}

	/**
	 * Returns true only when the state changed, which is also the only case that refreshes the
	 * icon.
	 */
	private boolean setFixType(GpsComponentStateType fixType) {
		final boolean result;
		if (lastFixState != fixType) {
			lastFixState = fixType;
			final MapView mapView = mapComponent.getMapView();
			if ( mapView != null ) {
				updateGpsImageIcon(mapView);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Transforms the WGS84 fix into the selected map CRS and measures its distance from the map
	 * centre. The limit is the current scale resolution times the pixel diagonal of the view. For
	 * example, a 1080x1920 view has a diagonal of about 2203 px, and at 0.5 units per pixel the
	 * limit is about 1101. Then a distance of 3 animates over 1400 ms, 2000 jumps straight to the
	 * point, and 0.5 does nothing.
	 */
	private void scrollOnLocalizationChange() {
		final MapPoint curentMapPoint = mapComponent.getMapCenter();
		final int selectedCrs = AppProperties.getInstance().getSelectedMapCrs();
		SRSTransformation srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, selectedCrs);
		MapPoint lastLocation =	srsTransform.transform(new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));
		final double distance = GeometryUtility.distance( curentMapPoint.x, curentMapPoint.y, lastLocation.x, lastLocation.y );
		final double s = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getScaleResolution(MapComponent.getInstance().getMapViewSettings().getScaleIndex());
		final double maxDistance = s * calcDiagonal(MapComponent.getInstance().getMapView().getWidth(), MapComponent.getInstance().getMapView().getHeight());

		if (distance >= minDistanceToScroll) {
			if (distance < maxDistance) {
				//scrolling only within current max view extent
				final ScrollGpsTrackingTool scrollTool = new ScrollGpsTrackingTool(lastLocation.x, lastLocation.y);
				scrollTool.setDurationMillis(1400);
				mapComponent.getToolExecutor().executeNavigationTool(scrollTool);
			} else {
				//scrolling to middle of extent when scroll distance is larger than max view extent.
				MapComponent.getInstance().setMapCenter(lastLocation);
			}
		}
	}

	/**
	 * Runs on the UI thread. NOT_SEARCHING shows the disabled icon, FIX the enabled icon and
	 * SEARCHING the animation; any other state throws. NMEA_ERROR is handled in setGpsPacket
	 * before setFixType is reached. The button is selected only while localization and tracking
	 * are both on.
	 */
	private void updateGpsImageIcon(final MapView mapView) {

		final ImageButton gpsButton = mapView.getGpsButton();
		mapComponent.getMapView().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (localizationEnabled && (lastFixState != null)) {
							switch (lastFixState) {
								case NOT_SEARCHING:
									stopGpsImageAnimation(gpsButton, R.drawable.locating_disabled);
									break;
								case FIX:
									stopGpsImageAnimation(gpsButton, R.drawable.locating_enabled);
									break;
								case SEARCHING:
									startGpsImageAnimation(gpsButton);
									break;
								default:
									throw new IllegalStateException("Unexpected value of fixType: " + lastFixState.toString());
							}
						} else {
							gpsButton.setImageResource(R.drawable.locating_disabled);
						}
						gpsButton.setSelected(localizationEnabled && trackingEnabled);
                    }
		});
	}

	/**
	 * Does nothing when the same component is passed. Otherwise it stores the new id and swaps the
	 * component. The updater is restarted only if the provider was reading before and the new
	 * source reports itself configured.
	 */
	public void setLocalizationSource(GpsComponent source) {
		boolean wasReading = !localizationProvider.inStoppedStatus();
		if ( localizationProvider.getGpsComponent() != source ) {
            AppProperties.getInstance().setGpsSource(source.getNameResId());
			if ( wasReading )
				stopLocationUpdater();
			localizationProvider.setGpsComponent(source);
			if (wasReading && isConfigured()){
				startLocationUpdater();
			}
		}
	}

	/**
	 * Called on the UI thread from onProgressUpdate, and a null packet is ignored. An NMEA error
	 * packet is not stored: the source falls back to the internal API and an error dialog is
	 * shown. Any other packet becomes lastGpsPacket and then drives the icon, tracking, listeners
	 * and redraw, in that order.
	 */
	private void setGpsPacket( GpsPacketData gpsPacket ) {

		if ( gpsPacket != null ) {

			if (gpsPacket.state.stateType.equals(GpsComponentStateType.NMEA_ERROR)) {
				setDefaultApiGps();
				showNmeaErrorDialog();
				return;
			}

			lastGpsPacket = gpsPacket;

			setFixType(gpsPacket.state.stateType);
			boolean invalidate = true;

			if (trackingEnabled) {
                // Tracking always checks against the default PDOP limit, not maxPdopForLocation.
                boolean isValidLocation = isValidLocationPacket( lastGpsPacket, true );
                if ( isValidLocation ) {
					scrollOnLocalizationChange();
				}
			}
			raiseGpsDataChangedEvent();
			if (invalidate) {
				mapComponent.invalidateMapView();
			}

		}

	}

	/**
	 * Disables localization, switches to the internal GPS API source
	 * and enables localization again.
	 */
	private void setDefaultApiGps() {

		// Switching off stops the current updater and stores false, so the source can be swapped
		// while nothing is reading; switching on again stores true and starts a new updater.
		setLocalizationEnabled(false);

		GpsComponent gpsComponent = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.internalGPSapi);
		((GpsComponentInternal)gpsComponent).setConfiguredState();
		setLocalizationSource(gpsComponent);

		setLocalizationEnabled(true);
	}

	private void showNmeaErrorDialog() {
		final GpsNmeaErrorDialog dlg = new GpsNmeaErrorDialog();
		final android.app.FragmentManager fm = MapComponent.getInstance().getMapView().getFragmentManager();
		final android.app.FragmentTransaction trans = fm.beginTransaction();
		final Fragment dlgFragment = fm.findFragmentByTag(GpsNmeaErrorDialog.TAG);
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.add(dlg, GpsNmeaErrorDialog.TAG);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Pythagorean length of the view's diagonal in pixels.
	 */
	private double calcDiagonal(double a, double b) {
		double a2 = Math.pow(a, 2.0);
		double b2 = Math.pow(b, 2.0);
		return Math.sqrt(a2 + b2);
	}

	@Override
	public void onDismissConfigDialog() {
		// This amounts to "no configuration needed, or configuration done". setLocalizationEnabled
		// starts the updater only if the flag changes, so the explicit start covers a flag that is
		// already true. The early return in startLocationUpdater prevents a second task.
		if ((hasConfig() && isConfigured()) || !hasConfig()) {
			setLocalizationEnabled(true);
			startLocationUpdater();
		}
	}



	/**
	 * Parameterised by no input, one GpsPacketData per progress step, and an integer result code.
	 */
	private class LocationUpdaterTask extends AsyncTask<Void, GpsPacketData, Integer> {

		private static final int OK_RESULT = 0;
		private static final int CANCELED_RESULT = OK_RESULT + 1;
		private static final int STOPPED_RESULT = CANCELED_RESULT + 1;

		@Override
		protected Integer doInBackground(Void... params) {
			int result = OK_RESULT;
			// Waits in 5 s steps while the provider is still starting. An interruption ends the
			// wait, and the loop below then checks for cancellation.
			try {
				//Waiting until GpsLocalizationProvider is ready to work
				while ( localizationProvider.inStartReadingStatus() ){
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				Log.w(TAG, e.toString());
			}

			// Reading stops when the provider leaves reading status, localization is switched off,
			// or the task is cancelled.
			while (localizationProvider.inReadingStatus() && isLocalizationEnabled() && !isCancelled()) {

				// The read shares the component lock with startLocationUpdater and
				// stopLocationUpdater, so it cannot overlap them. A failed read ends the task with
				// STOPPED_RESULT.
				synchronized(GpsMapComponent.this) {
					if ( localizationProvider.readGpsData() == false )
						return STOPPED_RESULT;
				}
				GpsPacketData newPacket = localizationProvider.getLastGpsPacket();

				// Hands the packet to onProgressUpdate on the UI thread.
				publishProgress(newPacket);

				try {
					Thread.sleep(locationUpdateFrequency);
				} catch (InterruptedException e) {
					// the loop condition decides whether to continue
				}
			}

			// Any end that was not a cancellation reports OK_RESULT here, including the case where
			// localization was switched off.
			if (isCancelled()) {
				result = CANCELED_RESULT;
			} else {
				result = OK_RESULT;
			}
			return result;
		}

		/**
		 * AsyncTask does not call this after cancel, so this path handles ends caused by the
		 * provider or by a failed read. If localization is still on, it is switched off and
		 * stored, which also stops the updater. Otherwise only the updater state is cleared.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result != CANCELED_RESULT) {
				if (localizationEnabled) {
					setLocalizationEnabled(false);
				} else {
					stopLocationUpdater();
				}
			}
		}

		@Override
		protected void onProgressUpdate(GpsPacketData... values) {
			// doInBackground publishes exactly one packet per call.
			if( values.length != 1 ) {
				throw new IllegalArgumentException("Values must have length of one.");
			}
            GpsMapComponent.this.setGpsPacket(values[0]);
        }
	}


}
