package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.geo.MapExtent;

/**
 * Keeps all information required to draw on canvas.
 * 
 */
public final class AMLDrawContext {

	/** The canvas. */
	public final Canvas canvas;

	/** The canvas width. */
	public final int canvasWidth;

	/** The canvas height. */
	public final int canvasHeight;

	/** The transformation matrix. */
	private final Matrix transformationMatrix;

	/** The map extent. */
	public final MapExtent mapExtent;

	/**
	 * Instantiates a new draw context.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param canvasWidth
	 *            the canvas width
	 * @param canvasHeight
	 *            the canvas height
	 * @param mapExtent
	 *            the map extent
	 */
	public AMLDrawContext(Canvas canvas, int canvasWidth, int canvasHeight,
			MapExtent mapExtent) {
		this.canvas = canvas;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.mapExtent = new MapExtent(mapExtent);
		// Must run after width, height and extent are set, because the matrix is built from them.
		transformationMatrix = prepareTransformMatrix();
	}

	/**
	 * Gets the transform matrix.
	 * 
	 * @return the transform matrix
	 */
	public Matrix getTransformMatrix() {
		return transformationMatrix;
	}

	/**
	 * To canvas position.
	 * 
	 * @param realPoint
	 *            the real point
	 * @return the point f
	 */
	public PointF toCanvasPosition(Coordinate realPoint) {
		PointF canvasPoint = new PointF();
		updateCanvasPosition(realPoint, canvasPoint);
		return canvasPoint;
	}

	/**
	 * Update canvas position.
	 * 
	 * @param realPoint
	 *            the real point
	 * @param canvasPoint
	 *            the canvas point
	 */
	public void updateCanvasPosition(Coordinate realPoint, PointF canvasPoint) {
		// Each axis is stretched on its own, with y flipped so minY lands at canvasHeight and maxY
		// at 0. Example: width 100, extent x 0..50, point x 25 gives 50. The result is rounded to
		// whole pixels.
		canvasPoint.set(Math.round(canvasWidth
				* (realPoint.x - mapExtent.getMinX()) / mapExtent.getWidth()),
				Math.round(canvasHeight - canvasHeight
						* (realPoint.y - mapExtent.getMinY())
						/ mapExtent.getHeight()));
	}

	/**
	 * Prepare transform matrix.
	 * 
	 * @return the matrix
	 */
	private Matrix prepareTransformMatrix() {
		Matrix m = new Matrix();
		// CENTER keeps the aspect ratio, unlike updateCanvasPosition, so the two mappings agree
		// only when extent and canvas have the same aspect ratio.
		m.setRectToRect(getMapRect(), getScreenRect(),
				Matrix.ScaleToFit.CENTER);
		// The flip maps y into -canvasHeight..0, and the translate moves it back to
		// 0..canvasHeight. Both are post operations, so they apply after the rect mapping.
		m.postScale(1, -1);
		m.postTranslate(0, canvasHeight);
		return m;
	}

	/**
	 * Gets the map rect.
	 * 
	 * @return the map rect
	 */
	private RectF getMapRect() {
		RectF r = new RectF((float) mapExtent.getMinX(),
				(float) mapExtent.getMinY(), (float) mapExtent.getMaxX(),
				(float) mapExtent.getMaxY());
		return r;
	}

	/**
	 * Gets the screen rect.
	 * 
	 * @return the screen rect
	 */
	private RectF getScreenRect() {
		return new RectF(0, 0, canvasWidth, canvasHeight);
	}
}
