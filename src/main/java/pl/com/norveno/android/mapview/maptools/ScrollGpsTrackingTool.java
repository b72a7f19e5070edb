/*
 * Pans the map centre to a fixed target in map coordinates, either in one jump or as an animation
 * on the main looper. Each animation frame interpolates linearly from the centre read at start,
 * recentres and invalidates the view, then reposts itself every FRAME_MILLIS until the elapsed
 * fraction reaches 1.
 */
package pl.com.norveno.android.mapview.maptools;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Moves the map centre to a position (in map coordinates), smoothly over the set duration.
 */
public class ScrollGpsTrackingTool extends NavigationMapTool {
	private static final int FRAME_MILLIS = 40;

	private final double targetX;
	private final double targetY;
	private int durationMillis = 0;

	public ScrollGpsTrackingTool(double x, double y) {
		this.targetX = x;
		this.targetY = y;
	}

	public void setDurationMillis(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.SCROLL_GPS_TRACKING;
	}

	@Override
	protected boolean execute(final MapComponent mapComponent) {
		// A zero or negative duration jumps at once, and the result says whether the centre moved.
		if (durationMillis <= 0) {
			return mapComponent.centerMapTo(targetX, targetY);
		}
		final MapPoint start = new MapPoint(mapComponent.getMapCenter());
		final long startTime = SystemClock.uptimeMillis();
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!mapComponent.isInitialized()) {
					return;
				}
				// With a duration of 2000 ms and 500 ms elapsed, part is 0.25; clamping it to 1
				// makes the last frame land exactly on the target.
				float part = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) durationMillis);
				if (mapComponent.centerMapTo(start.x + (targetX - start.x) * part, start.y + (targetY - start.y) * part)) {
					mapComponent.invalidateMapView();
				}
				if (part < 1f) {
					handler.postDelayed(this, FRAME_MILLIS);
				}
			}
		});
		return true;
	}
}
