/*
 * Robolectric end-to-end test of the Bluetooth GPS source. A shadow adapter is enabled with one
 * bonded receiver, and both the internal and the Bluetooth components are registered. The
 * Bluetooth one is found by its string resource and configured by choosing the first item of its
 * configuration dialog. NMEA text is then written into the receiver's RFCOMM socket input before
 * reading starts. The test polls until the packet reaches FIX, stops reading and checks every
 * derived field. ShadowRfcommBluetoothDevice is installed through @Config.
 */
package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.util.Collections;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommBluetoothDevice.class)
public class GpsComponentBluetoothTest {

	/**
	 * Each sentence ends in CR LF. GGA gives the position and an altitude of 112.4 m. GSA gives
	 * mode 3, seven satellites in use and PDOP 1.8. The two GSV parts list eight satellites, among
	 * them 31, which is not in the GSA list. VTG gives 2.1 knots and 3.9 km/h.
	 */
	public static final String NMEA = "$GPGGA,101530.00,5213.5000,N,02100.6000,E,1,07,1.1,112.4,M,33.2,M,,*6C\r\n"
			+ "$GPGSA,A,3,02,05,12,14,24,25,29,,,,,,1.8,1.1,1.4*35\r\n"
			+ "$GPGSV,2,1,08,02,45,120,40,05,30,060,38,12,65,250,44,14,10,300,22*7D\r\n"
			+ "$GPGSV,2,2,08,24,50,180,41,25,20,030,35,29,75,090,46,31,05,340,00*7C\r\n"
			+ "$GPVTG,054.7,T,050.2,M,002.1,N,003.9,K,A*2B\r\n";

	/**
	 * A field rather than a local, because the anonymous feedback class below assigns it.
	 */
	private boolean dismissed = false;

	@Test
	public void pairedReceiverChosenAndItsNmeaGivesFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(receiver).setName("GPS receiver");
		// With a single bonded device, item 0 of the configuration dialog is expected to be this
		// receiver.
		shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));

		GpsComponentFactory.initInstance(app);
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentBluetooth());
		GpsComponent bt = GpsComponentFactory.getInstance().getGpsComponentByResId(
				pl.com.norveno.android.libs.gps.R.string.bluetoothGPS);
		// Before the dialog, the source must need configuration and must not have it yet.
		assertTrue(bt.hasConfig() && !bt.isConfigured());

		// the user picks the paired receiver in the source's configuration dialog
		Activity activity = Robolectric.setupActivity(Activity.class);
		DialogFragment dialog = bt.getConfigDialog(activity, new GpsComponentConfigDialogFeedback() {
			@Override
			public void onDismissConfigDialog() {
				dismissed = true;
			}
		});
		dialog.show(activity.getFragmentManager(), "config");
		// Idling the looper lets the dialog fragment be created, so the latest dialog is the
		// configuration one.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dismissed);
		assertTrue(bt.isConfigured());

		// the receiver's RFCOMM socket carries NMEA text
		BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(null);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The bytes are queued before startReading, so they are already waiting when the reader
		// first reads.
		feeder.write(NMEA.getBytes("US-ASCII"));
		feeder.flush();

		bt.startReading();
		GpsPacketData packet = bt.getLastGpsPacketData();
		// Polls up to 100 times, 100 ms apart (about ten seconds), idling the main looper and
		// fetching the latest packet on each pass.
		for (int i = 0; i < 100 && packet.state.stateType != GpsComponentStateType.FIX; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			packet = bt.getLastGpsPacketData();
		}
		// Stopped before the assertions, so a failing assertion does not leave the reader running.
		bt.stopReading();

		assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
		assertEquals("FIX_3D", packet.state.description);
		assertEquals(52.225, packet.latitude, 1e-9);
		assertEquals(21.01, packet.longitude, 1e-9);
		assertEquals(112.4, packet.altitude, 1e-9);
		// Accuracy comes as PDOP 1.8 from GSA, not as an HDOP value.
		assertEquals(1.8, packet.accuracy.getValueInPdop(), 1e-9);
		// Speed is 3.9, the km/h field of VTG, not the 2.1 knots.
		assertEquals(3.9f, packet.speed.floatValue(), 1e-6f);
		assertEquals(8, packet.deviceSats.size());
		int inFix = 0;
		for (Satellite s : packet.deviceSats) {
			if (s.inFix) {
				inFix++;
			}
		}
		// Eight satellites from GSV, seven of them marked in fix: those listed in GSA (02, 05, 12,
		// 14, 24, 25, 29), so 31 is the one left out.
		assertEquals(7, inFix);
		assertTrue(!bt.isReading());
	}
}
