package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A toolbar item that starts its tool from the toolbar.
 */
public interface MapToolStarter {

	void startMapTool(MapComponent mapComponent);
}
