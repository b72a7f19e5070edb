package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Moves the map centre by an offset in screen pixels (x to the right, y downwards).
 */
public class ScrollScreenTool extends NavigationMapTool {
	private final float xOffset;
	private final float yOffset;

	public ScrollScreenTool(float xOffset, float yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.SCROLL_SCREEN;
	}

	@Override
	protected boolean execute(MapComponent mapComponent) {
		return mapComponent.moveMapOnScreen(Math.round(xOffset), Math.round(yOffset));
	}
}
