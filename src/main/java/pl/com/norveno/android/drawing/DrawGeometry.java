/*
 * Draws one point mark on an Android canvas: the symbolizer's point style picks the shape, its
 * paint sets stroke or fill, and every shape fits in a square pointSize pixels wide centred on the
 * position.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Draws point marks on a canvas.
 */
public class DrawGeometry {

	/**
	 * Draws the symbolizer's mark centred on position, pointSize pixels across.
	 */
	public static void drawPointOnCanvas(Canvas canvas, PointF position, PointSymbolizer style) {
		// Half the size, so a pointSize of 10 reaches 5 pixels either side of the centre.
		float r = style.getPointSize() / 2f;
		float x = position.x;
		float y = position.y;
		switch (style.getPointStyle()) {
			case CIRCLE_WITH_FILL:
			// Both circle styles make the same call, so whether the circle is filled depends only
			// on the paint's style.
			case CIRCLE_WITHOUT_FILL:
				canvas.drawCircle(x, y, r, style.getPointPaint());
				break;
			case SQUARE:
				canvas.drawRect(x - r, y - r, x + r, y + r, style.getPointPaint());
				break;
			case CROSS:
				canvas.drawLine(x - r, y, x + r, y, style.getPointPaint());
				canvas.drawLine(x, y - r, x, y + r, style.getPointPaint());
				break;
			case X:
				canvas.drawLine(x - r, y - r, x + r, y + r, style.getPointPaint());
				canvas.drawLine(x - r, y + r, x + r, y - r, style.getPointPaint());
				break;
			case TRIANGLE: {
				Path path = new Path();
				path.moveTo(x, y - r);
				path.lineTo(x + r, y + r);
				path.lineTo(x - r, y + r);
				path.close();
				canvas.drawPath(path, style.getPointPaint());
				break;
			}
			case STAR: {
				Path path = new Path();
				// Ten vertices alternate between outer radius r and inner radius 0.4r every 36
				// degrees, starting straight up at -90 degrees because canvas y grows downward,
				// which gives a five-pointed star.
				for (int i = 0; i < 10; i++) {
					double angle = Math.PI / 5 * i - Math.PI / 2;
					float radius = i % 2 == 0 ? r : r * 0.4f;
					float px = x + (float) (radius * Math.cos(angle));
					float py = y + (float) (radius * Math.sin(angle));
					if (i == 0) {
						path.moveTo(px, py);
					} else {
						path.lineTo(px, py);
					}
				}
				path.close();
				canvas.drawPath(path, style.getPointPaint());
				break;
			}
		}
	}
}
