package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Moves the map centre by an offset in screen pixels (x to the right, y downwards).
 */
public class ScrollScreenTool extends NavigationMapTool {
	/** The fractions of a pixel that the map could not move by so far, carried into the next scroll. */
	private static float xRemainder;
	private static float yRemainder;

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
		float x = xOffset + xRemainder;
		float y = yOffset + yRemainder;
		xRemainder = x - Math.round(x);
		yRemainder = y - Math.round(y);
		return mapComponent.moveMapOnScreen(Math.round(x), Math.round(y));
	}
}
