package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;

/**
 * Shows enlarged the part of the map around a point (the touch point or the screen centre), with
 * a cross at that point. It lies inside the map view's layout.
 */
public class MapViewMagnifier extends View {

	/** Which point of the map is magnified. */
	public enum PreviewSource {
		SCREEN_CENTER, TOUCH_POINT
	}

	/** When the magnifier shows; the codes are those of the stored setting. */
	public enum VisibilityMode {
		ON_TOUCH(1), VISIBLE(2), HIDDEN(3);

		public final int code;

		VisibilityMode(int code) {
			this.code = code;
		}

		public static VisibilityMode fromCode(int code) {
			for (VisibilityMode mode : values()) {
				if (mode.code == code) {
					return mode;
				}
			}
			return ON_TOUCH;
		}
	}

	private PreviewSource previewSource = PreviewSource.SCREEN_CENTER;
	private VisibilityMode visibilityMode;
	private final int magnification;
	private final Paint borderPaint = new Paint();
	private final Rect src = new Rect();
	private final Rect dst = new Rect();
	private final PointF sourcePoint = new PointF();

	public MapViewMagnifier(Context context, AttributeSet attrs) {
		super(context, attrs);
		visibilityMode = VisibilityMode.fromCode(AppProperties.getInstance().getMagnifierVisibilityMode());
		magnification = Math.max(2, AppProperties.getInstance().getMagnifierMagnification());
		borderPaint.setColor(Color.DKGRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2f);
	}

	public PreviewSource getPreviewSource() {
		return previewSource;
	}

	public void setPreviewSource(PreviewSource previewSource) {
		this.previewSource = previewSource;
		postInvalidate();
	}

	public VisibilityMode getVisibilityMode() {
		return visibilityMode;
	}

	public void setVisibilityMode(VisibilityMode visibilityMode) {
		this.visibilityMode = visibilityMode;
		postInvalidate();
	}

	public int getMagnification() {
		return magnification;
	}

	private MapView getMapView() {
		return getParent() instanceof MapView ? (MapView) getParent() : null;
	}

	/**
	 * Shown always in VISIBLE mode, and in ON_TOUCH mode while a finger is on the map and the
	 * touch point is magnified.
	 */
	public boolean isShowing() {
		MapView mapView = getMapView();
		if (mapView == null || !mapView.isInitialized()) {
			return false;
		}
		return visibilityMode == VisibilityMode.VISIBLE || (visibilityMode == VisibilityMode.ON_TOUCH
				&& previewSource == PreviewSource.TOUCH_POINT && mapView.isTouching());
	}

	/** The magnified point in the map view's pixels. */
	public PointF getSourcePoint() {
		MapView mapView = getMapView();
		if (previewSource == PreviewSource.TOUCH_POINT && mapView.getTouchPoint().x >= 0) {
			sourcePoint.set(mapView.getTouchPoint());
		} else {
			sourcePoint.set(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		}
		return sourcePoint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isShowing()) {
			return;
		}
		PointF source = getSourcePoint();
		int halfWidth = getWidth() / (2 * magnification);
		int halfHeight = getHeight() / (2 * magnification);
		src.set((int) source.x - halfWidth, (int) source.y - halfHeight, (int) source.x + halfWidth, (int) source.y + halfHeight);
		dst.set(0, 0, getWidth(), getHeight());
		getMapView().getMapComponent().drawMapBufferOnCanvas(canvas, src, dst, null);
		canvas.drawRect(dst, borderPaint);
		canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), borderPaint);
		canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, borderPaint);
	}
}
