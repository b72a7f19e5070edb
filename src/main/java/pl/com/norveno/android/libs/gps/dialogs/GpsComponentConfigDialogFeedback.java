package pl.com.norveno.android.libs.gps.dialogs;

/**
 * Told when a GPS source's configuration dialog closes.
 */
public interface GpsComponentConfigDialogFeedback {

	public abstract void onDismissConfigDialog();
}
