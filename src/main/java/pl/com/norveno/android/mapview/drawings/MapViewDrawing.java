/*
 * Contract for canvas overlays, with an enabled flag and tag.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

public interface MapViewDrawing {
	void drawOnCanvas(Canvas canvas);
	boolean isEnabled();
	public String getTag();
}
