/*
 * Runs MeasureMapTool in LINE mode as the executor's custom tool. Started from the toolbar, the
 * line begins empty. Started from the context ring, the long-pressed screen point becomes its
 * first vertex.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;

/**
 * Starts measuring a line's length; from the context ring the long-pressed point is the first vertex.
 */
public class MeasureLineToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	public MeasureLineToolbarItem() {
		super(R.drawable.measure_line, R.string.measure_line_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		mapComponent.getToolExecutor().executeCustomTool(new MeasureMapTool(MeasureMapTool.Mode.LINE));
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		MeasureMapTool measureTool = new MeasureMapTool(MeasureMapTool.Mode.LINE);
		// The first vertex is given only when executeCustomTool returns true. It is added after
		// the tool is handed over, in screen pixels as received from the touch.
		if (mapComponent.getToolExecutor().executeCustomTool(measureTool)) {
			measureTool.addScreenVertex(touchPoint.x, touchPoint.y);
		}
	}
}
