/*
 * Asks the map component to zoom to its full extent. When that extent is invalid, the exception is
 * logged as a warning and the view is left where it was; the user sees no message.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.util.Log;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Zooms to the forest data, or to the map's extent when there is none.
 */
public class ZoomToFullExtentToolbarItem extends ToolbarItem implements MapToolStarter {

	private static final String TAG = ZoomToFullExtentToolbarItem.class.getSimpleName();

	public ZoomToFullExtentToolbarItem() {
		super(R.drawable.zoom_to_full_extent, R.string.zoom_to_full_extent_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// InvalidExtentException is caught here, so a tap on the item never ends with that
		// exception.
		try {
			mapComponent.zoomToFullExtent();
		} catch (InvalidExtentException e) {
			Log.w(TAG, e.toString());
		}
	}
}
