/*
 * Drives the main screen's GPS settings against a shadowed Bluetooth receiver. The first test
 * checks which sources the settings list. The second binds a real GPSService through the shadow
 * application and bonds one Bluetooth device. It feeds that device's socket a malformed GGA
 * followed by GSA sentences, picks the receiver and waits for the NMEA error dialog. It then
 * checks the logged lines and that the component falls back to the internal GPS. Finally it resets
 * the device, feeds good NMEA, picks the receiver again and expects a fix with no error dialog.
 */
package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetoothTest;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class GPSDialogTest {

	/**
	 * The main screen's menu opens the GPS settings of the map's GPS component, which list the
	 * sources that the application registers.
	 */
	@Test
	public void listsTheRegisteredSources() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		try {
			RadioGroup sources = openSettings(controller);
			// Only two sources are registered, the internal GPS and the Bluetooth one, in that
			// order.
			assertEquals(2, sources.getChildCount());
			assertEquals(app.getString(new GpsComponentInternal().getNameResId()), ((RadioButton) sources.getChildAt(0)).getText().toString());
			assertEquals(app.getString(new GpsComponentBluetooth().getNameResId()), ((RadioButton) sources.getChildAt(1)).getText().toString());
			// The radio buttons use each component's name resource id as their view id, so the
			// checked id names the current source.
			assertEquals(sources.getCheckedRadioButtonId(), MapComponent.getInstance().getGpsComponent().getGpsComponent().getNameResId());
		} finally {
			MainScreen.stop(controller);
		}
	}

	/**
	 * A receiver whose NMEA the parser fails on gives way to the phone's GPS once 60 sentences are
	 * logged, one a line under the error dialog's "Show the log"; picked again in the GPS
	 * settings, the receiver gives the fix of its good NMEA.
	 */
	@Test
	public void receiverPickedAgainAfterAnNmeaErrorGivesItsFix() throws Exception {
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		final GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		Application app = (Application) MapComponent.getInstance().getAppContext();
		GPSService service = Robolectric.setupService(GPSService.class);
		// bindService for GPSService is made to deliver the service's own binder, so the GPS
		// component talks to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), service.onBind(null));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		// One enabled adapter and one bonded device give the Bluetooth source a receiver to offer.
		shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
		try {
			// The latitude field holds an 'x', so the parser fails on this sentence.
			String bad = "$GPGGA,101532.00,52x3.5000,N,02100.6000,E,1,07,1.1,112.4,M,33.2,M,,*27";
			String gsa = "$GPGSA,A,3,02,05,12,14,24,25,29,,,,,,1.8,1.1,1.4*35";
			StringBuilder nmea = new StringBuilder(bad).append("\r\n");
			// One bad sentence plus 59 GSA sentences give the 60 lines that the log is expected to
			// hold.
			for (int i = 0; i < 59; i++) {
				nmea.append(gsa).append("\r\n");
			}
			// The text is fed before the receiver is picked; the socket's reader gets it once it
			// connects.
			send(receiver, nmea.toString());
			((RadioButton) openSettings(controller).getChildAt(1)).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The receiver is the first item in the dialog that picking the Bluetooth source
			// opens.
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			// The map's GPS button is clicked, then the test idles until the error dialog appears.
			controller.get().findViewById(R.id.map_view_gpsButton).performClick();
			final android.app.FragmentManager fm = controller.get().getFragmentManager();
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return fm.findFragmentByTag(GpsNmeaErrorDialog.TAG) != null;
				}
			});
			AlertDialog error = (AlertDialog) ((GpsNmeaErrorDialog) fm.findFragmentByTag(GpsNmeaErrorDialog.TAG)).getDialog();
			error.findViewById(R.id.crash_report_expand).performClick();
			String log = ((TextView) error.findViewById(R.id.crash_report_content)).getText().toString();
			// The header "=== NMEA LOG ===" plus its newline is 17 characters, so the log lines
			// start right after it.
			String[] lines = log.substring(log.indexOf("=== NMEA LOG ===\n") + 17).split("\n");
			assertEquals(60, lines.length);
			assertEquals(bad, lines[0]);
			assertEquals(gsa, lines[59]);
			// The negative button leaves the receiver, and the source becomes the internal GPS.
			error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.string.internalGPSapi, gps.getGpsComponent().getNameResId());

			// the receiver, switched off and on, sends good NMEA on its next connection
			ShadowBluetoothDevice.reset();
			send(receiver, GpsComponentBluetoothTest.NMEA);
			((RadioButton) openSettings(controller).getChildAt(1)).performClick();
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Waiting for either outcome means a new error fails on the assertion below
					// rather than only through a timeout.
					return fm.findFragmentByTag(GpsNmeaErrorDialog.TAG) != null || gps.isValidLocationPacket(gps.getLastGpsPacket(), true);
				}
			});
			assertNull(fm.findFragmentByTag(GpsNmeaErrorDialog.TAG));
			assertEquals(R.string.bluetoothGPS, gps.getGpsComponent().getNameResId());
			// The latitude comes from GpsComponentBluetoothTest.NMEA.
			assertEquals(52.225, gps.getLastGpsPacket().latitude, 1e-9);
		} finally {
			// The GPS component belongs to the shared map component. So localization is switched
			// off and the default source restored before the next test.
			gps.setLocalizationEnabled(false);
			gps.setLocalizationSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
			MainScreen.stop(controller);
		}
	}

	/** The main screen's menu opens the GPS settings; their list of sources. */
	private static RadioGroup openSettings(ActivityController<MLasMiniMainActivity> controller) {
		MainScreen.clickMenuItem(controller.get(), R.id.map_menu_gps);
		GPSDialog dialog = (GPSDialog) controller.get().getFragmentManager().findFragmentByTag(GPSDialog.TAG);
		LinearLayout content = (LinearLayout) dialog.getDialog().findViewById(R.id.gps_settings_linearLayout);
		// The source list is the first child of the settings layout.
		return (RadioGroup) content.getChildAt(0);
	}

	/** The receiver's RFCOMM socket carries the text, which it sends while it is read. */
	private static void send(BluetoothDevice receiver, final String nmea) throws Exception {
		// The feeder writes into the stream that the receiver's socket reads. A separate thread
		// does the writing, so the test thread is not held while the socket is read.
		final OutputStream feeder = shadowOf(receiver.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
		new Thread() {
			@Override
			public void run() {
				try {
					feeder.write(nmea.getBytes("US-ASCII"));
					feeder.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
	}
}
