/*
 * A forest info toolbar entry that creates MLasMiniForestInfoTool. From the toolbar the tool gets
 * false; from a context action it gets true, and it is immediately asked for info at the touched
 * screen position if the executor accepts it.
 */
package pl.com.norveno.android.apps.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.apps.mlas.maptools.MLasMiniForestInfoTool;
import pl.com.norveno.android.libs.mlas.toolbar.ForestObjectInfoToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasMiniForestInfoToolbarItem extends ForestObjectInfoToolbarItem {

	@Override
	public void startMapTool(MapComponent mapComponent) {
		MLasMiniForestInfoTool forestInfoTool = new MLasMiniForestInfoTool(false);
		mapComponent.getToolExecutor().executeCustomTool(forestInfoTool);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		MLasMiniForestInfoTool forestInfoTool = new MLasMiniForestInfoTool(true);
		// showScreenPositionInfo runs only on a successful start, because a rejected tool would
		// never be active.
		if(mapComponent.getToolExecutor().executeCustomTool(forestInfoTool)){
			forestInfoTool.showScreenPositionInfo(touchPoint.x, touchPoint.y);
		}
	}

}
