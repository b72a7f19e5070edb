/*
 * Empties the map component's selection and then invalidates the map view, so the next drawing no
 * longer shows the selected records.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Clears the current selection.
 */
public class RemoveSelectionToolbarItem extends ToolbarItem implements MapToolStarter {

	public RemoveSelectionToolbarItem() {
		super(R.drawable.remove_selection, R.string.remove_selection_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getSelectionLayerManager().clearSelection();
		mapComponent.invalidateMapView();
	}
}
