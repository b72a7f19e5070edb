package pl.com.norveno.android.mapview.maptools;

/**
 * The kinds of navigation tools, which a custom tool may allow or refuse while it runs.
 */
public enum MapToolType {
	SCROLL_SCREEN, ZOOM_TOUCH_SCREEN, SCROLL_GPS_TRACKING
}
