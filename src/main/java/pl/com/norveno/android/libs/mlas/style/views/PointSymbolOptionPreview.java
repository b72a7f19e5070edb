/*
 * A point-mark option for the styler's chooser. The constructor builds a black PointSymbolizer for
 * the mark, sized at half the option's side, and onDraw draws it at the view's centre through
 * DrawGeometry. getMark reads the mark back from the symbolizer, so a chosen preview tells which
 * mark it shows.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * A point mark offered in the point styler's chooser, drawn in black at half the option's size.
 */
public class PointSymbolOptionPreview extends OptionPreviewView {

	private final PointSymbolizer symbolizer;

	public PointSymbolOptionPreview(Context context, PointSymbolizer.Marks mark) {
		super(context);
		symbolizer = new PointSymbolizer(mark.toString(), 0, Float.MAX_VALUE);
		symbolizer.setPointStyle(mark);
		symbolizer.setPointColor(Color.BLACK);
		// Integer division; for example, a 48 px option gives a 24 px mark, and 47 px gives 23 px.
		symbolizer.setPointSize(getViewSize(context) / 2, null);
		symbolizer.setMarksBorderWidth(2, context.getResources().getDisplayMetrics());
	}

	public PointSymbolizer.Marks getMark() {
		return symbolizer.getPointStyle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The centre comes from the laid-out width and height, so the mark stays centred even if
		// the view is not the measured square.
		DrawGeometry.drawPointOnCanvas(canvas, new PointF(getWidth() / 2f, getHeight() / 2f), symbolizer);
		super.onDraw(canvas);
	}
}
