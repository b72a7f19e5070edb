package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * A tool that takes over the map for a while (coordinates, forest info, ...): it adds buttons to
 * the map tool bar, draws on the map and, when it is a View.OnTouchListener, sees touches first.
 * At most one runs at a time, under the MapToolExecutor.
 */
public interface CustomMapTool {
	/** Starts the tool on the map component; called by the executor. */
	void startTool(MapComponent mapComponent);

	/** Ends the tool and frees what it holds; a finished tool is recycled. */
	void finish();

	boolean isRecycled();

	boolean addMapToolbarItems(MapView mapView);

	boolean isNavigationToolAllowed(MapToolType navigationToolType);

	void drawOnMapView(Canvas canvas, Paint filterPaint);

	void onBackPressed();
}
