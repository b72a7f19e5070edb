/*
 * Robolectric test of the internal-GPS path: a location simulated on the shadow LocationManager
 * must reach GpsLocalizationProvider through the bound GPSService. The factory singleton is
 * initialised and the internal component registered before the service is set up and before the
 * provider asks for the default component. The provider's first packet must be SEARCHING. After
 * one simulated location, the packet must be FIX with the same coordinates and accuracy.
 */
package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

@RunWith(RobolectricTestRunner.class)
public class GpsLocalizationProviderTest {

	@Test
	public void internalGpsLocationReachesTheProviderThroughTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		GpsComponentFactory.initInstance(app);
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		GPSService service = Robolectric.setupService(GPSService.class);
		// Makes any bind with a GPSService intent get this set-up service's binder, so the
		// provider connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), service.onBind(null));

		GpsLocalizationProvider provider = new GpsLocalizationProvider(app,
				GpsComponentFactory.getInstance().getDefaultGpsComponent());
		provider.startReading();
		// Polls at most 50 times, 20 ms apart (about one second), idling the main looper so queued
		// callbacks such as the service connection run, and stops as soon as the provider reports
		// reading.
		for (int i = 0; i < 50 && !provider.inReadingStatus(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(provider.readGpsData());
		assertEquals(GpsComponentStateType.SEARCHING, provider.getLastGpsPacket().state.stateType);

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.225);
		location.setLongitude(21.01);
		location.setAccuracy(4f);
		location.setTime(System.currentTimeMillis());
		// Both clocks are set because Android treats a Location without a time or an
		// elapsed-realtime value as incomplete.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Runs the callbacks queued on the main looper by the simulated location before the packet
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		GpsPacketData packet = provider.getLastGpsPacket();
		assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
		assertEquals(52.225, packet.latitude, 1e-9);
		assertEquals(21.01, packet.longitude, 1e-9);
		assertEquals(4.0, packet.accuracy.getValueInMeters(), 1e-6);
	}
}
