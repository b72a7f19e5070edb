package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A one-off change of the visible part of the map (pan, zoom), run by the MapToolExecutor.
 */
public abstract class NavigationMapTool {

	public abstract MapToolType getToolType();

	/**
	 * @return true when the map changed
	 */
	protected abstract boolean execute(MapComponent mapComponent);
}
