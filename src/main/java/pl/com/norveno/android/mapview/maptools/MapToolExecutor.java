package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Runs the navigation tools on the map and the one current custom tool.
 */
public class MapToolExecutor extends StartableComponentBase implements View.OnTouchListener {
	private static final String TAG = MapToolExecutor.class.getSimpleName();

	private final MapComponent mapComponent;
	private CustomMapTool customTool = null;

	public MapToolExecutor(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	public synchronized CustomMapTool getCustomTool() {
		return customTool;
	}

	/**
	 * Ends the current custom tool and starts the given one.
	 * @return false when the map is not ready for it
	 */
	public boolean executeCustomTool(CustomMapTool tool) {
		if (!mapComponent.isInitialized() || tool.isRecycled()) {
			return false;
		}
		stopCustomTool();
		synchronized (this) {
			customTool = tool;
		}
		Log.d(TAG, "executeCustomTool: " + tool.getClass().getSimpleName());
		tool.startTool(mapComponent);
		return true;
	}

	public void stopCustomTool() {
		CustomMapTool tool = getCustomTool();
		if (tool != null) {
			tool.finish();
		}
	}

	synchronized void onCustomToolFinished(CustomMapTool tool) {
		if (customTool == tool) {
			customTool = null;
		}
	}

	/**
	 * @return true when a custom tool took the back key
	 */
	public boolean onBackPressed() {
		CustomMapTool tool = getCustomTool();
		if (tool == null) {
			return false;
		}
		tool.onBackPressed();
		return true;
	}

	/**
	 * Runs the tool unless the current custom tool refuses its kind.
	 * @return true when the map changed
	 */
	public boolean executeNavigationTool(NavigationMapTool tool) {
		if (!mapComponent.isInitialized()) {
			return false;
		}
		CustomMapTool current = getCustomTool();
		if (current != null && !current.isNavigationToolAllowed(tool.getToolType())) {
			return false;
		}
		boolean changed = tool.execute(mapComponent);
		if (changed) {
			mapComponent.invalidateMapView();
		}
		return changed;
	}

	public boolean executeNavigationTools(NavigationMapTool[] tools) {
		boolean changed = false;
		for (NavigationMapTool tool : tools) {
			changed |= executeNavigationTool(tool);
		}
		return changed;
	}

	public void drawOnMapView(Canvas canvas, Paint filterPaint) {
		CustomMapTool tool = getCustomTool();
		if (tool != null && !tool.isRecycled()) {
			tool.drawOnMapView(canvas, filterPaint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CustomMapTool tool = getCustomTool();
		return tool instanceof View.OnTouchListener && ((View.OnTouchListener) tool).onTouch(v, event);
	}

	@Override
	protected void stopComponentInstance() {
		stopCustomTool();
		super.stopComponentInstance();
	}
}
