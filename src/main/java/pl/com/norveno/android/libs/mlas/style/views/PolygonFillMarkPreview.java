/*
 * A fill-pattern option for the polygon styler's chooser. The constructor builds a Fill that
 * repeats the mark with a black stroke and gives it to a PolygonSymbolizer. onDraw paints a square
 * inset from the edges with that symbolizer's fill paint, so the pattern shows as a tiled swatch.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

/**
 * A pattern mark offered in the polygon styler's chooser: a square filled with the mark in black.
 */
public class PolygonFillMarkPreview extends OptionPreviewView {

	/**
	 * These are the tile size and stroke width of the pattern, the same for every option, so the
	 * previews can be compared side by side.
	 */
	private static final int PATTERN_SIZE = 16;
	private static final int PATTERN_STROKE_WIDTH = 2;

	private final PolygonSymbolizer symbolizer;

	public PolygonFillMarkPreview(Context context, ShapeSymbols mark) {
		super(context);
		Fill fill = new Fill();
		fill.setFillMark(mark.toString());
		fill.setGraphicsFillSize(PATTERN_SIZE);
		fill.setFillMarkStrokeWidth(PATTERN_STROKE_WIDTH);
		fill.setFillMarkStrokeColor(Color.BLACK);
		symbolizer = new PolygonSymbolizer(mark.toString(), 0, Float.MAX_VALUE);
		symbolizer.setFill(fill);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each side is inset by an eighth; for example, a 64 px view gives an inset of 8 and a
		// rectangle from 8 to 56, covering three quarters of each side.
		int inset = getWidth() / 8;
		canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, symbolizer.getPolygonFillPaint());
		super.onDraw(canvas);
	}
}
