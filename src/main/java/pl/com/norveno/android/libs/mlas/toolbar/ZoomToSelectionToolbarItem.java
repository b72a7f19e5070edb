/*
 * Reads the extent of the current selection from the SelectionLayerManager and zooms the map to
 * it. A null extent leaves the map unchanged. An extent that the map rejects as invalid is logged
 * as a warning.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.util.Log;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Zooms to the records of the current selection.
 */
public class ZoomToSelectionToolbarItem extends ToolbarItem implements MapToolStarter {

	private static final String TAG = ZoomToSelectionToolbarItem.class.getSimpleName();

	public ZoomToSelectionToolbarItem() {
		super(R.drawable.zoom_to_selection, R.string.zoom_to_selection_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		MapExtent extent = mapComponent.getSelectionLayerManager().getSelectionExtent();
		// When getSelectionExtent gives null, the tool does nothing at all and zoomToExtent is
		// never called with null.
		if (extent != null) {
			try {
				mapComponent.zoomToExtent(extent);
			} catch (InvalidExtentException e) {
				Log.w(TAG, e.toString());
			}
		}
	}
}
