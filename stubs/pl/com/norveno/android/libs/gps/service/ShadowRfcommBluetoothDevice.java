/*
 * Robolectric shadow for BluetoothDevice (Robolectric's ShadowBluetoothDevice lacks the hidden
 * platform call): it adds createInsecureRfcommSocket(int), which GpsComponentBluetooth calls by
 * reflection, and hands out the same shadow socket as createRfcommSocketToServiceRecord, whose
 * input stream a test feeds with NMEA text (ShadowBluetoothSocket.getInputStreamFeeder()).
 */
package pl.com.norveno.android.libs.gps.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
		return createRfcommSocketToServiceRecord(null);
	}
}
