/*
 * Toolbar entry that works both as a map tool and as a context tool. As a map tool it opens the
 * goto point list dialog through the map view's fragment manager. As a context tool it adds the
 * long-pressed screen point to the goto point component and selects it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowGotoPointListDialogCommand;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class GotoPointToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	public GotoPointToolbarItem() {
		super(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		ShowGotoPointListDialogCommand cmd = new ShowGotoPointListDialogCommand(mapComponent.getMapView().getFragmentManager());
		cmd.executeCommand();
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		// The component is looked up by class on each call, and the point is passed on in screen
		// coordinates.
		GotoPointMapComponent gotoPointComponent = mapComponent.getMapViewComponents().getComponent(GotoPointMapComponent.class);
		gotoPointComponent.addScreenPointAndSelect(touchPoint.x, touchPoint.y);
	}

}
