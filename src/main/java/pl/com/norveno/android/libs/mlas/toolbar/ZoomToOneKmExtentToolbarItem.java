/*
 * A context-ring item: it passes the long-pressed screen position to zoomToOneKilometerExtent,
 * which centres the new extent on that point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Zooms to about one kilometre around the long-pressed point.
 */
public class ZoomToOneKmExtentToolbarItem extends ToolbarItem implements ContextToolStarter {

	public ZoomToOneKmExtentToolbarItem() {
		super(R.drawable.zoom_to_one_km, R.string.zoom_to_one_km_title);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF touchPoint) {
		// The coordinates are screen pixels from the touch, not map coordinates.
		mapComponent.zoomToOneKilometerExtent(touchPoint.x, touchPoint.y);
	}
}
