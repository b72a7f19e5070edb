/*
 * Shows the shared MapComponent and turns touches into map actions. In onSizeChanged the view
 * hands itself to the component as its view and callback, and drawing and touch handling wait
 * until that has happened and a reference system is set. A touch goes first to the map components
 * and the current tool; only if neither consumes it does it reach the scale and gesture detectors.
 * The flags scrolling, zooming and touching link onTouchEvent, the detector listeners and onDraw.
 * During a pinch, onDraw shows the scaled buffer; when the pinch ends, the gesture becomes whole
 * scale-index steps through zoomAroundPoint.
 */
package pl.com.norveno.android.mapview;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * The view of the map: draws the map component's buffer, the current custom tool and the
 * on-top drawings, and turns touches into navigation (drag pans, pinch zooms, double tap zooms in)
 * or a long press. Its controls (GPS button, tool bar, magnifier, progress) come from the layout
 * that the subclass names.
 */
public abstract class MapView extends RelativeLayout implements MapComponentCallbackEvent {
	private static final String TAG = MapView.class.getSimpleName();

	/**
	 * Told of a long press on the map that nothing else consumed.
	 */
	public interface OnLongPressPointListener {
		void onLongPress(MotionEvent event);
	}

	protected final MapComponent mapComponent;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	/**
	 * Bitmap filtering smooths the buffer when it is drawn scaled during a pinch.
	 */
	private final Paint mapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix zoomMatrix = new Matrix();
	private final PointF touchPoint = new PointF(-1, -1);
	private OnLongPressPointListener onLongPressPointListener = null;
	private ImageButton gpsButton;
	private ViewGroup mapToolbar;
	private MapViewMagnifier magnifier;
	private View progressView;
	/**
	 * Set by the first scroll callback and cleared when the finger lifts, at which point a buffer
	 * refresh is requested.
	 */
	private boolean scrolling = false;
	private boolean zooming = false;
	private boolean touching = false;
	/**
	 * The product of all scale factors since the pinch began; for example, 1.2 followed by 1.5
	 * gives 1.8.
	 */
	private float zoomFactor = 1f;
	private final PointF zoomFocus = new PointF();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The component is created from the application context, so it is not tied to this
		// activity.
		if (MapComponent.getInstance() == null) {
			MapComponent.initInstance(context.getApplicationContext());
		}
		mapComponent = MapComponent.getInstance();
		setWillNotDraw(false);
		// The subclass layout is inflated before the lookups below; any control missing from it
		// stays null, which is why each use checks for null.
		LayoutInflater.from(context).inflate(getLayoutResource(), this, true);
		gpsButton = (ImageButton) findViewById(R.id.map_view_gpsButton);
		mapToolbar = (ViewGroup) findViewById(R.id.map_view_toolbar);
		magnifier = (MapViewMagnifier) findViewById(R.id.map_view_magnifier);
		progressView = findViewById(R.id.map_view_progress);
		if (gpsButton != null) {
			gpsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapComponent.getGpsComponent().setLocalizationEnabled(
							!mapComponent.getGpsComponent().isLocalizationEnabled());
				}
			});
		}
		// The listener fields, though written below, are initialized before this constructor body
		// runs, so the detectors get non-null listeners.
		gestureDetector = new GestureDetector(context, gestureListener);
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
		// The GPS button starts disabled until the map component reports that it is initialized.
		updateMapViewControlsState();
	}

	/** The layout with the map's controls, inflated into this view. */
	protected abstract int getLayoutResource();

	/** Enables the controls that need an initialized map. */
	protected void updateMapViewControlsState() {
		if (gpsButton != null) {
			gpsButton.setEnabled(mapComponent.isInitialized());
		}
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public boolean isInitialized() {
		// The component is shared, so being initialized is not enough; it must also be attached to
		// this view.
		return mapComponent.isInitialized() && mapComponent.getMapView() == this;
	}

	/** Until the map is started in this view, its settings have no reference system to draw or move in. */
	private boolean isMapStarted() {
		return isInitialized() && mapComponent.getMapViewSettings().getMapReferenceSystem() != null;
	}

	public ImageButton getGpsButton() {
		return gpsButton;
	}

	public ViewGroup getMapToolbar() {
		return mapToolbar;
	}

	public MapViewMagnifier getMagnifier() {
		return magnifier;
	}

	/** The last touch on the map, (-1, -1) before any. */
	public PointF getTouchPoint() {
		return touchPoint;
	}

	public boolean isTouching() {
		return touching;
	}

	public FragmentManager getFragmentManager() {
		// The context must be an Activity, or the cast fails.
		return ((Activity) getContext()).getFragmentManager();
	}

	public void runOnUiThread(Runnable action) {
		((Activity) getContext()).runOnUiThread(action);
	}

	public void setOnLongPressPointListener(OnLongPressPointListener listener) {
		this.onLongPressPointListener = listener;
	}

	/** May be called from any thread. */
	public void invalidateView() {
		// postInvalidate may be called off the UI thread, which is what makes this safe to use
		// from map callbacks.
		postInvalidate();
		if (magnifier != null) {
			magnifier.postInvalidate();
		}
	}

	@Override
	public void onMapInvalidateNeeded() {
		invalidateView();
	}

	@Override
	public void onMapProgressUpdate(final boolean inProgress) {
		if (progressView != null) {
			// The visibility change is posted, because progress updates may come from another
			// thread.
			post(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(inProgress ? VISIBLE : INVISIBLE);
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height is ignored, so the component is never bound to a view with no
		// area.
		if (w > 0 && h > 0) {
			Log.d(TAG, "onSizeChanged: " + w + "x" + h);
			// A new size rebuilds the map settings and the buffer.
			if (mapComponent.getMapView() == this) {
				// Detaching before attaching again makes the component rebuild its settings and
				// buffer for the new size.
				mapComponent.setMapView(null, null, false);
			}
			mapComponent.setMapView(this, this);
			updateMapViewControlsState();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The component is released only if it still points to this view; another map view that
		// took it over keeps it.
		if (mapComponent.getMapView() == this) {
			mapComponent.setMapView(null, null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isMapStarted()) {
			return;
		}
		// During a pinch, the last buffer is scaled around the focus point; for example, a factor
		// of 2 with focus (100,100) draws buffer point (150,100) at (200,100). The tool drawing is
		// left out until the pinch ends.
		if (zooming) {
			mapComponent.drawBackgroundOnCanvas(canvas);
			zoomMatrix.reset();
			zoomMatrix.postScale(zoomFactor, zoomFactor, zoomFocus.x, zoomFocus.y);
			mapComponent.drawTransformedOnCanvas(canvas, zoomMatrix, mapPaint);
		} else {
			mapComponent.drawMapOnMapView(canvas, mapPaint, false, scrolling);
			mapComponent.getToolExecutor().drawOnMapView(canvas, mapPaint);
		}
		mapComponent.getMapViewDrawings().drawOnTop(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isMapStarted()) {
			return false;
		}
		// The point is stored for every event, handled or not, before anything else sees the
		// event.
		touchPoint.set(event.getX(), event.getY());
		int action = event.getActionMasked();
		// Any action other than up or cancel counts as touching, including move and pointer
		// events.
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		// Components and the current tool see the touch first.
		boolean handled = mapComponent.getMapViewComponents().onTouch(this, event)
				|| mapComponent.getToolExecutor().onTouch(this, event);
		if (handled) {
			invalidateView();
			return true;
		}
		// The scale detector sees every event, while the gesture detector is skipped during a
		// pinch, so two fingers do not also pan or long-press.
		scaleGestureDetector.onTouchEvent(event);
		if (!zooming) {
			gestureDetector.onTouchEvent(event);
		}
		// When a pan ends, the buffer is asked to refresh once, now that it is no longer being
		// dragged.
		if (!touching && scrolling) {
			scrolling = false;
			mapComponent.setMapBufferNeedsRefresh(true);
		}
		invalidateView();
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets GestureDetector go on to report scrolls, double taps
			// and long presses for the gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrolling = true;
			// The distances are the previous position minus the current one, passed unchanged to
			// ScrollScreenTool.
			return mapComponent.getToolExecutor().executeNavigationTool(new ScrollScreenTool(distanceX, distanceY));
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return mapComponent.zoomToAnimation(e.getX(), e.getY(), 1);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The long press is passed on only when a listener is set; otherwise it is dropped.
			if (onLongPressPointListener != null) {
				onLongPressPointListener.onLongPress(e);
			}
		}
	};

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			zooming = true;
			// The factor restarts at 1 for each pinch, so the earlier pinch does not carry over.
			zoomFactor = 1f;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomFactor *= detector.getScaleFactor();
			zoomFocus.set(detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			zooming = false;
			// The total factor is rounded to whole powers of two; for example, 2.6 gives log2 1.38
			// and so 1 step, 0.4 gives -1.32 and so -1, and 1.3 gives 0.38 and so 0 steps.
			zoomAroundPoint(zoomFocus.x, zoomFocus.y, (int) Math.round(Math.log(zoomFactor) / Math.log(2)));
		}
	};

	/**
	 * Changes the scale index by the offset so that the map point under (x, y) stays there.
	 */
	public boolean zoomAroundPoint(float x, float y, int scaleIndexOffset) {
		MapViewSettings settings = mapComponent.getMapViewSettings();
		int index = settings.getScaleIndex();
		// The new index is clamped to the range from 0 to the maximum; for example, index 3 with
		// offset 4 and a maximum of 5 gives 5.
		int newIndex = Math.max(0, Math.min(mapComponent.getMaxScaleIndex(), index + scaleIndexOffset));
		// With no change of index, the buffer is still refreshed and the view redrawn, so the
		// scaled pinch preview is replaced by the normal drawing.
		if (newIndex == index) {
			mapComponent.setMapBufferNeedsRefresh(true);
			invalidateView();
			return false;
		}
		// This is the new resolution divided by the old one; for example, 2 m/px after 4 m/px
		// gives 0.5.
		double ratio = settings.getMapReferenceSystem().getScaleResolution(newIndex)
				/ settings.getMapReferenceSystem().getScaleResolution(index);
		PointF center = settings.getScreenCenter();
		// The offset from the screen centre is scaled by (1 - ratio); for example, centre x 200,
		// touch x 300 and ratio 0.5 give dx = 100 × 0.5 = 50.
		float dx = (float) ((x - center.x) * (1 - ratio));
		float dy = (float) ((y - center.y) * (1 - ratio));
		// The scroll and the zoom are passed to the executor together, in this order, as one
		// navigation.
		NavigationMapTool[] tools = {new ScrollScreenTool(dx, dy), new ZoomTouchScreenTool(newIndex - index)};
		return mapComponent.getToolExecutor().executeNavigationTools(tools);
	}
}
