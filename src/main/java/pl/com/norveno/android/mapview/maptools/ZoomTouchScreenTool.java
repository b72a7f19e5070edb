package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Changes the scale index by an offset around the map centre: +1 zooms in one level, -1 out.
 */
public class ZoomTouchScreenTool extends NavigationMapTool {
	private final int scaleIndexOffset;

	public ZoomTouchScreenTool(int scaleIndexOffset) {
		this.scaleIndexOffset = scaleIndexOffset;
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.ZOOM_TOUCH_SCREEN;
	}

	@Override
	protected boolean execute(MapComponent mapComponent) {
		int oldIndex = mapComponent.getScaleIndex();
		mapComponent.setScaleIndex(oldIndex + scaleIndexOffset);
		return mapComponent.getScaleIndex() != oldIndex;
	}
}
