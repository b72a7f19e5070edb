/*
 * Contract for a GPS source: start and stop reading, report the last packet and the current state,
 * and describe configuration. The factory passes the application context through setAppContext
 * when it registers each implementation.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public interface GpsComponent {

	public abstract void startReading();

	public abstract void stopReading();

	public abstract boolean isReading();

	public abstract GpsPacketData getLastGpsPacketData();

	public abstract boolean hasConfig();

	public abstract boolean isConfigured();

	public abstract GpsComponentState getState();

	public abstract int getNameResId();

	public abstract void setAppContext(Context context);

	/**
	 * Returns the dialog that configures this source, reporting back through the feedback object.
	 */
	public abstract DialogFragment getConfigDialog(Context context,GpsComponentConfigDialogFeedback feedback);
}
