/*
 * Builds the toolbar item lists for the app through one shared INSTANCE. Every call creates fresh
 * item objects in a new list, and the list order fixes the toolbar order. Context items are a
 * fixed set. Map items depend on the selected section, and for MAP_TOOLS also on the current
 * selection state of the global MapComponent, read at call time.
 */
package pl.com.norveno.android.apps.mlas.toolbar;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.AdressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.CreateOfflineMapToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.RemoveSelectionToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToSelectionToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasMiniToolbarItemListFactory extends ToolbarItemListFactory {

	public static final MLasMiniToolbarItemListFactory INSTANCE = new MLasMiniToolbarItemListFactory();

	/**
	 * The protected constructor keeps INSTANCE as the normal way in while still allowing
	 * subclasses.
	 */
	protected MLasMiniToolbarItemListFactory() {
	}

	@Override
	public List<ToolbarItem> getContextToolbarItems() {
		// The capacity of 6 is only a size hint; the list can still grow.
		List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>(6);
		toolbarItems.add(new MLasMiniCoordToolbarItem());
		toolbarItems.add(new MeasureLineToolbarItem());
		toolbarItems.add(new MeasureAreaToolbarItem());
		toolbarItems.add(new MLasMiniForestInfoToolbarItem());
		toolbarItems.add(new GotoPointToolbarItem());
		toolbarItems.add(new ZoomToOneKmExtentToolbarItem());
		return toolbarItems;
	}

	@Override
	public List<ToolbarItem> getMapToolbarItems(ToolbarViewSection selectedSection) {
		List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>(6);
		// A null section skips the switch and yields an empty list, as does any section not listed
		// in the cases.
		if (selectedSection != null) {
			switch (selectedSection) {
				case FOREST_TOOLS:
					toolbarItems.add(new MLasMiniCoordToolbarItem());
					toolbarItems.add(new MeasureLineToolbarItem());
					toolbarItems.add(new MeasureAreaToolbarItem());
					toolbarItems.add(new MLasMiniForestInfoToolbarItem());
					toolbarItems.add(new AdressForestSearchToolbarItem());
					toolbarItems.add(new ZoomToFullExtentToolbarItem());
					break;
				case MAP_TOOLS:
					toolbarItems.add(new CreateOfflineMapToolbarItem());
					MapComponent mapComponent = MapComponent.getInstance();
					// The selection is read only here, so a later selection change shows up only
					// when the list is requested again. For example, with an empty selection
					// MAP_TOOLS yields just the offline map item; with a selection it yields three
					// items.
					if (!mapComponent.getSelectionLayerManager().isSelectionEmpty()) {
						toolbarItems.add(new ZoomToSelectionToolbarItem());
						toolbarItems.add(new RemoveSelectionToolbarItem());
					}
					break;
				default:
					break;
			}
		}
		return toolbarItems;
	}

}
