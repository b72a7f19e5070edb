/*
 * Keeps an ordered list of map overlays and paints the enabled ones. addOnTopDrawing inserts at
 * the front and painting follows list order, so the newest drawing is painted first, under the
 * older ones.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

public class MapViewDrawingContainer {
	
	private ArrayList<MapViewDrawing> drawings;
	
	public MapViewDrawingContainer() {
		drawings = new ArrayList<MapViewDrawing>();
	}
	
	public void addOnTopDrawing(MapViewDrawing drawing) {
		drawings.add(0, drawing);
	}

	public void drawOnTop(Canvas canvas) {
		for (MapViewDrawing drawing: drawings) {
			if (drawing.isEnabled()) {
				drawing.drawOnCanvas(canvas);
			}
		}
	}
	
	public boolean removeOnTopDrawing(MapViewDrawing drawing) {
		return drawings.remove(drawing);
	}
	
	/**
	 * Matches the exact runtime class only, not subclasses. Logs each drawing it checks and
	 * returns null when none match.
	 */
	public MapViewDrawing getDrawing(Class<?> type) {
		for (MapViewDrawing drawing : drawings) {
			Log.i("MapDrawing", "Drawing " + drawing.getTag() + ", enabled: " + drawing.isEnabled());
			if (drawing.getClass() == type) {
				return drawing;
			}
		}
		
		return null;
	}
}
