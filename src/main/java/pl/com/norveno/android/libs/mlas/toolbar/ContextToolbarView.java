/*
 * Shows a ring of context tool buttons around the point where the user long-presses the map.
 * setMapView registers a long-press listener and sets the accepted area to the map view's size,
 * minus a top strip the height of the action bar. A long press inside that area calls showToolbar.
 * showToolbar rebuilds the buttons from the factory's context item list, places them on a circle,
 * scrolls the layout so the ring surrounds the touch point, and makes the view visible. A touch
 * reaching this view, a button click or recycle hides it again.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.view.ActionBarHelper;

public class ContextToolbarView extends FrameLayout implements Recyclable {

	private static final String TAG = ContextToolbarView.class.getSimpleName();

	private static final float TOUCH_CIRCLE_WIDTH_DIP = 3;
	private static final boolean DEBUG = false;

	private DisplayMetrics displayMetrics;
	private FrameLayout mainLayout;
	/**
	 * This is the ring radius in pixels. Buttons sit this far from the layout centre, onDraw draws
	 * the ring outline at it, and it is also the distance from an edge that switches the layout to
	 * a half ring.
	 */
	private float toolbarRingRadiusMin;
	private float touchCircleRadius;
	/**
	 * Long presses are accepted only inside this rect, and its sides serve as the edges when
	 * angles are chosen. It is emptied when the map view is detached.
	 */
	private RectF longPressAreaRect = new RectF();
	private MapView mapView = null;
	private boolean recycled = false;
	private final Paint toolbarBackgroundPaint = new Paint();
	/**
	 * This is the last long-press position. onDraw reuses it, and the click listener passes it to
	 * the started context tool.
	 */
	private PointF touchPoint = new PointF();
	private final Paint touchCirclePaint = new Paint();

	private OnAnyClickListener toolbarButtonAnyClickListener = new OnAnyClickListener();
	/**
	 * Presses before the map view is initialized, or outside the area (such as in the action-bar
	 * strip), are ignored.
	 */
	private MapView.OnLongPressPointListener mapViewLongPressPointListener = new MapView.OnLongPressPointListener() {
		public void onLongPress(MotionEvent event) {
			if (mapView.isInitialized() && isInsideToolbarLongPressArea(event.getX(), event.getY())) {
				showToolbar(event.getX(), event.getY());
			}
		}
	};

	public ContextToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}

	public void hideToolbar() {
		if (isVisible()) {
			setVisibility(INVISIBLE);
		}
	}

	public boolean isRecycled() {
		return recycled;
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isVisible()) {
			canvas.drawCircle(touchPoint.x, touchPoint.y, touchCircleRadius, touchCirclePaint);
			canvas.drawCircle(touchPoint.x, touchPoint.y, toolbarRingRadiusMin, toolbarBackgroundPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isVisible()) {
			hideToolbar();
		}
		return false;// not consuming -> events can be processed further
	}

	/**
	 * Hiding comes before detaching, and detaching also removes the long-press listener from the
	 * old map view.
	 */
	public void recycle() {
		recycled = true;
		hideToolbar();
		setMapView(null);
	}

	public void setMapView(MapView mapView) {
		if (this.mapView != mapView) {// setting the same map view has no effect 
			// The old map view's listener is cleared so that long presses there no longer open
			// this toolbar.
			if (this.mapView != null) {
				longPressAreaRect.set(0, 0, 0, 0);
				this.mapView.setOnLongPressPointListener(null);
			}

			this.mapView = mapView;

			if (this.mapView != null) {
				int actionBarHeight = ActionBarHelper.getActionBarHeight(getContext());
				// The map view's size is read once, at this call, so the area keeps that size
				// until the map view is set again.
				longPressAreaRect.set(0, actionBarHeight, mapView.getWidth(), mapView.getHeight());
				this.mapView.setOnLongPressPointListener(mapViewLongPressPointListener);
			}
		}
	}

	/**
	 * This expects a map view to be set, because the ring offset is taken from its map component.
	 */
	public void showToolbar(float xTouch, float yTouch) {
		if (isVisible()) {
			hideToolbar();
		}
		touchPoint.set(xTouch, yTouch);

		// The buttons are rebuilt on each show because their angles depend on how close the touch
		// point is to an edge.
		prepareToolbarItems();

		// The buttons are laid out around the layout centre. Scrolling by the offset the map
		// settings give for the touch point moves the whole ring to that point.
		PointF offset = mapView.getMapComponent().getMapViewSettings()
				.getOffsetFromScreenCenter(touchPoint.x, touchPoint.y);

		mainLayout.scrollTo((int) offset.x, (int) offset.y);

		setVisibility(VISIBLE);
	}

	/**
	 * Inflates the layout into this view, builds both stroke paints and converts the dimension
	 * resources from dip to pixels. setWillNotDraw(false) is needed because a FrameLayout
	 * otherwise skips onDraw, and the view starts invisible.
	 */
	private void initializeView(Context context) {
		View toolbarView = inflate(context, R.layout.context_toolbar_layout, this);
		displayMetrics = getContext().getResources().getDisplayMetrics();
		this.mainLayout = (FrameLayout) toolbarView.findViewById(R.id.context_toolbar_main_layout);

		int toolbarBgColor = context.getResources().getColor(R.color.toolbar_background_color);
		toolbarBackgroundPaint.setColor(toolbarBgColor);
		toolbarBackgroundPaint.setStyle(Paint.Style.STROKE);
		// widthdp * (resolution / 160)
		TypedValue widthValue = new TypedValue();
		// getFloat suits a plain float resource value, so these dimensions are stored as dip
		// numbers and converted here.
		this.getResources()
				.getValue(R.dimen.toolbar_ring_circle_width_dip, widthValue, true);
		float toolbarRingWidth = getPixelSizeFromDip(widthValue.getFloat());

		toolbarBackgroundPaint.setStrokeWidth(toolbarRingWidth);
		toolbarBackgroundPaint.setAntiAlias(true);

		int touchPointColor = context.getResources().getColor(R.color.pressed_background_color);
		touchCirclePaint.setColor(touchPointColor);
		touchCirclePaint.setStyle(Paint.Style.STROKE);
		touchCirclePaint.setStrokeWidth(getPixelSizeFromDip(TOUCH_CIRCLE_WIDTH_DIP));
		touchCirclePaint.setAntiAlias(true);

		TypedValue circleRadiusValue = new TypedValue();
		this.getResources().getValue(R.dimen.toolbar_ring_circle_radius_dip, circleRadiusValue, true);
		this.touchCircleRadius = getPixelSizeFromDip(circleRadiusValue.getFloat());

		TypedValue radiusMinValue = new TypedValue();
		this.getResources().getValue(R.dimen.toolbar_ring_radius_min_dip, radiusMinValue, true);
		this.toolbarRingRadiusMin = getPixelSizeFromDip(radiusMinValue.getFloat());

		setVisibility(INVISIBLE);
		setWillNotDraw(false);
	}

	/**
	 * The dip size is scaled by screen density. For example, 3 dip on a 320 dpi screen (density 2)
	 * gives 6 px.
	 */
	private float getPixelSizeFromDip(float sizeInDip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, displayMetrics);
	}

	/**
	 * Each button is centred in the layout and pushed out to its point on the ring by margins. The
	 * item is stored as the tag so the shared listener can recover it.
	 */
	private View createViewFromToolbarItem(ToolbarItem toolbarItem, float ringAngleInDeg) {
		ImageButton button = new ImageButton(getContext());

		button.setImageResource(toolbarItem.imageResId);

		button.setBackgroundResource(R.drawable.tool_button_background_selector);

		int mapButtonSizePix = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);
		layoutParams.gravity = Gravity.CENTER;
		// Degrees become radians here, so 90 degrees becomes PI / 2.
		setLayoutMarginForAngle(layoutParams, Math.PI * ringAngleInDeg / 180, toolbarRingRadiusMin);
		button.setLayoutParams(layoutParams);
		button.setTag(toolbarItem);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setAdjustViewBounds(true);
		button.setOnClickListener(toolbarButtonAnyClickListener);
		button.setOnLongClickListener(toolbarButtonAnyClickListener);
		return button;
	}

	/**
	 * Near an edge, within the ring radius of it, items fan over a half circle facing away from
	 * that edge. Edges are checked in the order left, top, right, bottom, and the half-circle step
	 * leaves both ends occupied. For example, 4 items at the left edge get 270, 330, 390 and 450
	 * degrees, running from straight down through the right side to straight up. Otherwise items
	 * spread around the full circle using integer division, so 7 items get a step of 51. Angles
	 * run counter-clockwise from the right.
	 */
	private float[] evaluateStartAngleAndStepAngle(int toolbarItemsCount) {
		float[] startStepAngle;
		if (Math.abs(touchPoint.x - longPressAreaRect.left) < toolbarRingRadiusMin) {
			startStepAngle = new float[] { 270.0f, 180.0f/(toolbarItemsCount - 1)};
		} else {
			if (Math.abs(touchPoint.y - longPressAreaRect.top) < toolbarRingRadiusMin) {
				startStepAngle = new float[] { 180.0f, 180.0f/(toolbarItemsCount - 1)};
			} else {
				if (Math.abs(touchPoint.x - longPressAreaRect.right) < toolbarRingRadiusMin) {
					startStepAngle = new float[] { 90.0f, 180.0f/(toolbarItemsCount - 1)};
				} else {
					if (Math.abs(touchPoint.y - longPressAreaRect.bottom) < toolbarRingRadiusMin) {
						startStepAngle = new float[] { 0.0f, 180.0f/(toolbarItemsCount - 1)};
					}else{
						float stepAngle = 360/toolbarItemsCount;
						// Starting one step past 270 means 4 items land at 360, 450, 540 and 630
						// degrees, which is right, up, left and down.
						startStepAngle = new float[] { 270.0f + stepAngle, stepAngle};
					}
				}
			}
		}

		return startStepAngle;
	}

	private boolean isInsideToolbarLongPressArea(float x, float y) {
		return longPressAreaRect.contains(x, y);
	}

	/**
	 * With centre gravity, a left margin shifts the button right and a top margin shifts it down.
	 * Each offset therefore goes into the margin on its own sign's side. For example, 0 rad at
	 * radius 100 gives leftMargin 100, which places the button to the right of the centre.
	 */
	private void setLayoutMarginForAngle(FrameLayout.LayoutParams layoutParams, double ringAngleInRad, float radius) {
		// The sine is negated because screen y grows downward. This makes increasing angles move
		// counter-clockwise on screen.
		double yOffset = -Math.sin(ringAngleInRad) * radius;
		double xOffset = Math.cos(ringAngleInRad) * radius;

		if (xOffset >= 0) {
			layoutParams.leftMargin = (int) xOffset;
		} else {
			layoutParams.rightMargin = (int) (-xOffset);
		}

		if (yOffset >= 0) {
			layoutParams.topMargin = (int) yOffset;
		} else {
			layoutParams.bottomMargin = (int) (-yOffset);
		}
	}

	private void prepareToolbarItems() {
		mainLayout.removeAllViews();
		List<ToolbarItem> toolbarItems = ToolbarItemListFactory.getInstance().getContextToolbarItems();
		float[] angleArray = evaluateStartAngleAndStepAngle(toolbarItems.size());
		float currentAngle = angleArray[0];

		for (ToolbarItem item : toolbarItems) {
			mainLayout.addView(createViewFromToolbarItem(item, currentAngle));
			currentAngle += angleArray[1];
		}

	}

	/**
	 * A click starts the item's context tool at the stored touch point and hides the ring. An item
	 * that is not a ContextToolStarter throws instead. A long click shows the item's title as a
	 * short toast.
	 */
	private class OnAnyClickListener implements OnClickListener, OnLongClickListener {

		@Override
		public void onClick(View v) {
			ToolbarItem toolbarItem = (ToolbarItem) v.getTag();

			if (toolbarItem instanceof ContextToolStarter) {
				ContextToolStarter mapToolbarItemStarter = (ContextToolStarter) toolbarItem;
				mapToolbarItemStarter.startContextTool(mapView.getMapComponent(), touchPoint);
				hideToolbar();
			} else {
				throw new IllegalStateException(String.format("Toobar item (%s) hasn't implemented MapToolbarItemStarter", toolbarItem.getToolName()));
			}

		}

		@Override
		public boolean onLongClick(View v) {
			ToolbarItem toolbarItem = (ToolbarItem) v.getTag();
			if (toolbarItem != null) {
				Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
				return true;
			} else {
				// Without a tag the long click is not consumed.
				return false;
			}
		}

	}

}
