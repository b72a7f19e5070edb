/*
 * Draws one red line of text telling that the map is in offline mode, at the canvas's bottom
 * right, while the map component reports offline mode and is initialized.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Tells on the map, at its bottom right corner, that it is in offline mode (tiles only from the
 * caches).
 */
public class MapViewInfoDrawing implements MapViewDrawing {
	private static final float TEXT_SIZE_DIP = 12f;

	private final MapComponent mapComponent;
	private final Paint textPaint;
	private final String offlineText;

	public MapViewInfoDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		// The string resource is resolved once, at construction.
		offlineText = mapComponent.getAppContext().getString(R.string.map_info_offline_mode);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.RED);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP,
				mapComponent.getAppContext().getResources().getDisplayMetrics()));
		textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.WHITE);
	}

	@Override
	public boolean isEnabled() {
		return mapComponent.isOfflineMode() && mapComponent.isInitialized();
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		// Right alignment makes x the text's right end and y its baseline; half the text size
		// keeps both off the edges, e.g. 12 dip at density 2 gives 24 px text and a 12 px margin.
		float margin = textPaint.getTextSize() / 2;
		canvas.drawText(offlineText, mapComponent.getMapViewSettings().canvasWidth - margin,
				mapComponent.getMapViewSettings().canvasHeight - margin, textPaint);
	}

	@Override
	public String getTag() {
		return MapViewInfoDrawing.class.getSimpleName();
	}
}
