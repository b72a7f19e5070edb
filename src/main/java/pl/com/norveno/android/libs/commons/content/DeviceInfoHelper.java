package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Text about the app and the device, for the headers of error logs.
 */
public final class DeviceInfoHelper {

	private DeviceInfoHelper() {
	}

	/** App label, package, version name and code. */
	public static String prepareAppInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("App: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		sb.append("\nPackage: ").append(context.getPackageName());
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("\nVersion: ").append(info.versionName).append(" (").append(info.versionCode).append(")");
		} catch (PackageManager.NameNotFoundException e) {
			sb.append("\nVersion: unknown");
		}
		return sb.toString();
	}

	/** Manufacturer, model, Android release and API level. */
	public static String prepareDeviceInfo(Context context) {
		return new StringBuilder()
				.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
				.append("\nAndroid: ").append(Build.VERSION.RELEASE)
				.append(" (API ").append(Build.VERSION.SDK_INT).append(")")
				.toString();
	}
}
