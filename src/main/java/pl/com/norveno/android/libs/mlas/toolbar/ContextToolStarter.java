package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A toolbar item that starts its tool from the context ring, at the long-pressed screen point.
 */
public interface ContextToolStarter {

	void startContextTool(MapComponent mapComponent, PointF touchPoint);
}
