/*
 * Draws a dark gray rectangle around the map area that the magnifier enlarges, while the map view
 * has a magnifier that is showing.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Frames on the map the part that the magnifier shows enlarged.
 */
public class MapViewMagnifierDrawing implements MapViewDrawing {
	private final MapComponent mapComponent;
	private final Paint framePaint;
	/**
	 * Reused on every draw, so drawing allocates no rectangle.
	 */
	private final RectF frame = new RectF();

	public MapViewMagnifierDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setColor(Color.DKGRAY);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2f);
	}

	private MapViewMagnifier getMagnifier() {
		MapView mapView = mapComponent.getMapView();
		return mapView != null ? mapView.getMagnifier() : null;
	}

	@Override
	public boolean isEnabled() {
		MapViewMagnifier magnifier = getMagnifier();
		return magnifier != null && magnifier.isShowing();
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		MapViewMagnifier magnifier = getMagnifier();
		PointF source = magnifier.getSourcePoint();
		// The framed area is the magnifier's size divided by its magnification, centered on the
		// source point; a 200 by 100 px magnifier at 2x frames 100 by 50 px, so halfWidth is 50
		// and halfHeight 25.
		float halfWidth = magnifier.getWidth() / (2f * magnifier.getMagnification());
		float halfHeight = magnifier.getHeight() / (2f * magnifier.getMagnification());
		frame.set(source.x - halfWidth, source.y - halfHeight, source.x + halfWidth, source.y + halfHeight);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public String getTag() {
		return MapViewMagnifierDrawing.class.getSimpleName();
	}
}
