package pl.com.norveno.android.mapview.components;

/**
 * A part of the map view with its own state, drawings and touch handling (e.g. goto points).
 * When it also is a View.OnTouchListener, the map view gives it touches while it is active.
 */
public interface MapViewComponent {
	boolean isComponentActive();
}
