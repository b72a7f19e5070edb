package pl.com.norveno.android.rangefinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * The laser rangefinder of the map, a Bluetooth device. It starts and stops with the map; while
 * started it only notes whether the host has Bluetooth for it.
 */
public class RangefinderComponent extends StartableComponentBase {
	private static final String TAG = RangefinderComponent.class.getSimpleName();

	private final Context appContext;

	public RangefinderComponent(Context appContext) {
		this.appContext = appContext;
	}

	@Override
	protected void startComponentInstance(Context context) {
		BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		Log.d(TAG, "Bluetooth for the rangefinder: " + (adapter != null ? "present" : "absent"));
		super.startComponentInstance(context);
	}
}
