/*
 * Builds a DialogFragment whose content depends on the Bluetooth adapter: with no adapter,
 * Bluetooth switched off or no paired devices it shows only a message and a close button.
 * Otherwise it lists the paired devices with the saved receiver pre-checked. Tapping one stores
 * its address through GpsProperties, which must have had initInstance called, and dismisses the
 * dialog. Every way the dialog closes runs onDismiss, where the feedback set beforehand is told.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Lets the user pick the Bluetooth GPS receiver among the paired devices. The address is saved
 * as "gpsBluetoohtAddress", where GpsComponentBluetooth reads it. The feedback is told when the
 * dialog closes.
 */
public class GpsComponentConfigDialogBlue extends DialogFragment {

	private static final String TAG = GpsComponentConfigDialogBlue.class.getSimpleName();

	/**
	 * Addresses already saved are found only under this exact key text, so it must not change.
	 */
	private static final String BLUETOOTH_ADDRESS_KEY = "gpsBluetoohtAddress";

	/**
	 * Left null, no one is told when the dialog closes.
	 */
	private GpsComponentConfigDialogFeedback feedback = null;

	public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.bluetoothGPS)
				.setNegativeButton(R.string.close, null);

		// Null when the device has no Bluetooth hardware.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return builder.setMessage(R.string.gps_bluetooth_not_available).create();
		}
		if (!adapter.isEnabled()) {
			return builder.setMessage(R.string.gps_bluetooth_disabled).create();
		}

		// The bonded set has no index, so it is copied into a list in which the position the user
		// taps, passed as which, picks the same device.
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		if (devices.isEmpty()) {
			return builder.setMessage(R.string.gps_bluetooth_no_paired_devices).create();
		}

		String savedAddress = GpsProperties.getInstance().getPreference(BLUETOOTH_ADDRESS_KEY);
		String[] names = new String[devices.size()];
		// Stays -1, meaning no item is checked, when no address is saved or the saved device is no
		// longer paired.
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = devices.get(i);
			names[i] = device.getName() + "\n" + device.getAddress();
			if (device.getAddress().equals(savedAddress)) {
				checked = i;
			}
		}
		builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String address = devices.get(which).getAddress();
				Log.d(TAG, "Bluetooth GPS receiver chosen: " + address);
				GpsProperties.getInstance().putPreference(BLUETOOTH_ADDRESS_KEY, address);
				// Closing here also runs onDismiss, so a choice reaches the feedback without
				// pressing close.
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs for every way of closing, including the message-only dialogs and the close button.
		if (feedback != null) {
			feedback.onDismissConfigDialog();
		}
	}
}
