package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Measures and draws text of one or more lines ("\n" separated).
 */
public class TextOnCanvasHelper {

	/**
	 * Bounds of the text as drawn from (0, 0): as wide as its widest line, as high as its lines.
	 */
	public static Rect calculateBoundsOfLabel(String text, Paint paint) {
		String[] lines = text.split("\n", -1);
		Rect bounds = new Rect();
		if (lines.length == 1) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			return bounds;
		}
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		bounds.set(0, 0, Math.round(width), Math.round(lineHeight(paint) * lines.length));
		return bounds;
	}

	/**
	 * Draws the lines from x; y is the bottom of the last line when fromBottom, else the top of
	 * the first.
	 */
	public static void drawMultilineText(Canvas canvas, String text, float x, float y,
			boolean fromBottom, Paint paint) {
		String[] lines = text.split("\n", -1);
		float lineHeight = lineHeight(paint);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float top = fromBottom ? y - lineHeight * lines.length : y;
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], x, top + lineHeight * i - metrics.ascent, paint);
		}
	}

	private static float lineHeight(Paint paint) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		return metrics.descent - metrics.ascent;
	}
}
