package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * The common part of custom tools: the map component, the tool's buttons on the map tool bar,
 * the magnifier and the steps start (executeTool), map change (onMapChange) and end (finishTool,
 * then recycleTool).
 */
public abstract class CustomMapToolBase implements CustomMapTool {
	protected final String tag = getClass().getSimpleName();

	private MapComponent mapComponent = null;
	private volatile boolean recycled = false;
	private final ArrayList<View> toolbarViews = new ArrayList<View>();
	private MapViewMagnifier.PreviewSource originalPreviewSource = null;

	private final MapComponent.OnMapChangeListener onMapChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int currentMapCrs) {
			CustomMapToolBase.this.onMapChange(currentMapCrs);
		}
	};

	public CustomMapToolBase() {
	}

	@Override
	public void startTool(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		mapComponent.registerOnMapChangeListener(onMapChangeListener);
		executeTool();
		invalidateMapView();
	}

	protected MapComponent getMapComponent() {
		return mapComponent;
	}

	protected MapView getMapView(boolean allowNull) {
		MapView mapView = mapComponent.getMapView();
		if (!allowNull && mapView == null) {
			throw new IllegalStateException("MapView cannot be a null reference.");
		}
		return mapView;
	}

	/** May be called from any thread. */
	protected void invalidateMapView() {
		if (mapComponent != null) {
			mapComponent.invalidateMapView();
		}
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * The tool's start: its buttons join the map tool bar. Subclasses call the super method before
	 * they use their buttons.
	 */
	protected void executeTool() {
		MapView mapView = getMapView(true);
		if (mapView != null) {
			addMapToolbarItems(mapView);
		}
	}

	/** The map's reference system changed. */
	protected void onMapChange(int newMapCrs) {
	}

	/** The tool's end, before it is recycled: its buttons go and the magnifier is restored. */
	protected void finishTool() {
		clearToolbar();
		restoreMapMagnifier();
	}

	protected void recycleTool() {
		recycled = true;
	}

	@Override
	public void finish() {
		if (recycled) {
			return;
		}
		mapComponent.unregisterOnMapChangeListener(onMapChangeListener);
		finishTool();
		recycleTool();
		mapComponent.getToolExecutor().onCustomToolFinished(this);
		invalidateMapView();
	}

	/** Ends this tool as the executor's current tool. */
	protected void stopCustomTool() {
		finish();
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType navigationToolType) {
		return true;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint filterPaint) {
	}

	@Override
	public boolean addMapToolbarItems(MapView mapView) {
		return true;
	}

	protected ImageButton addImageButtonToMapToolbar(MapView mapView, int imageResId,
			View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
		return addImageButtonToMapToolbar(mapView, null, imageResId, true, onClickListener, onLongClickListener);
	}

	/**
	 * Adds a button of this tool to the map tool bar; it is removed by clearToolbar.
	 */
	protected ImageButton addImageButtonToMapToolbar(final MapView mapView, String contentDescription, int imageResId,
			boolean enabled, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
		final ImageButton button = new ImageButton(mapView.getContext());
		button.setImageResource(imageResId);
		button.setContentDescription(contentDescription);
		button.setEnabled(enabled);
		button.setOnClickListener(onClickListener);
		button.setOnLongClickListener(onLongClickListener);
		final ViewGroup toolbar = mapView.getMapToolbar();
		toolbarViews.add(button);
		toolbar.post(new Runnable() {
			@Override
			public void run() {
				toolbar.addView(button);
			}
		});
		return button;
	}

	protected void clearToolbar() {
		MapView mapView = getMapView(true);
		if (mapView != null && !toolbarViews.isEmpty()) {
			final ViewGroup toolbar = mapView.getMapToolbar();
			final ArrayList<View> views = new ArrayList<View>(toolbarViews);
			toolbar.post(new Runnable() {
				@Override
				public void run() {
					for (View view : views) {
						toolbar.removeView(view);
					}
				}
			});
		}
		toolbarViews.clear();
	}

	/** Makes the magnifier show the touch point while the tool runs. */
	protected void showMapMagnifier(MapView mapView) {
		MapViewMagnifier magnifier = mapView.getMagnifier();
		if (magnifier != null && originalPreviewSource == null) {
			originalPreviewSource = magnifier.getPreviewSource();
			magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		}
	}

	private void restoreMapMagnifier() {
		MapView mapView = getMapView(true);
		if (mapView != null && mapView.getMagnifier() != null && originalPreviewSource != null) {
			mapView.getMagnifier().setPreviewSource(originalPreviewSource);
		}
		originalPreviewSource = null;
	}
}
