/*
 * Runs MeasureMapTool in AREA mode as the executor's custom tool. Started from the toolbar, the
 * tool begins with no vertices. Started from the context ring, it gets the long-pressed screen
 * point as its first vertex.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;

/**
 * Starts measuring a polygon's area; from the context ring the long-pressed point is the first vertex.
 */
public class MeasureAreaToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	public MeasureAreaToolbarItem() {
		super(R.drawable.measure_area, R.string.measure_area_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getToolExecutor().executeCustomTool(new MeasureMapTool(MeasureMapTool.Mode.AREA));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		MeasureMapTool measureTool = new MeasureMapTool(MeasureMapTool.Mode.AREA);
		// The vertex is added only when executeCustomTool returns true, so a tool that was not
		// taken up is never fed the point. It is added after the call, once the tool is the
		// executor's current one.
		if (mapComponent.getToolExecutor().executeCustomTool(measureTool)) {
			measureTool.addScreenVertex(touchPoint.x, touchPoint.y);
		}
	}
}
