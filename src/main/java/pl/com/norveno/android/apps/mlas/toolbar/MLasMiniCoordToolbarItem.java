/*
 * A toolbar entry that launches a new CoordinatesMapTool each time it is started, either from the
 * toolbar or from a context action at a screen point. In the context case the touch point is
 * passed to the tool only when the executor accepts the tool.
 */
package pl.com.norveno.android.apps.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;

public class MLasMiniCoordToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	protected MLasMiniCoordToolbarItem() {
		super(R.drawable.coord, R.string.measure_coord_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		CoordinatesMapTool coordMapTool = new CoordinatesMapTool();
		// The boolean result is ignored here because this path has no touch point to apply.
		mapComponent.getToolExecutor().executeCustomTool(coordMapTool);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		CoordinatesMapTool coordMapTool = new CoordinatesMapTool();
		// The touch point is set only on a tool the executor accepted, so a rejected tool is never
		// configured.
		if(mapComponent.getToolExecutor().executeCustomTool(coordMapTool)){
			coordMapTool.setTouchPoint(touchPoint.x, touchPoint.y);
		}
	}

}
