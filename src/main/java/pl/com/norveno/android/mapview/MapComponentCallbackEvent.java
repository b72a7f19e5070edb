package pl.com.norveno.android.mapview;

/**
 * What the map component asks of the view that shows it.
 */
public interface MapComponentCallbackEvent {
	/** The map buffer changed and the view must be drawn again; may be called from any thread. */
	void onMapInvalidateNeeded();

	/** @param inProgress true while tiles are still being loaded */
	void onMapProgressUpdate(boolean inProgress);
}
