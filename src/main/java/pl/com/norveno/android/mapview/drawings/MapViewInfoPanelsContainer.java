/*
 * Keeps the info panels handed out by newPanel, each set to one fixed width, and draws them
 * stacked down from the top left corner in the order their own comparison gives. Adding or
 * removing a panel redraws the map. Every method that touches the list is synchronized on this
 * container, so a draw never sees the list change while it runs.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The text panels shown over the map, stacked from its top left corner in order of priority.
 */
public class MapViewInfoPanelsContainer implements MapViewDrawing {
	private static final float PANEL_MARGIN_DIP = 4f;
	private static final float PANEL_WIDTH_DIP = 120f;

	private final MapComponent mapComponent;
	private final ArrayList<OnScreenInfoPanel> panels = new ArrayList<OnScreenInfoPanel>();
	private final float marginPix;
	private final float panelWidthPix;

	public MapViewInfoPanelsContainer(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		marginPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PANEL_MARGIN_DIP,
				mapComponent.getAppContext().getResources().getDisplayMetrics());
		panelWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PANEL_WIDTH_DIP,
				mapComponent.getAppContext().getResources().getDisplayMetrics());
	}

	public synchronized OnScreenInfoPanel newPanel() {
		OnScreenInfoPanel panel = new OnScreenInfoPanel(mapComponent.getAppContext());
		panel.setPanelWidth(panelWidthPix);
		panels.add(panel);
		mapComponent.invalidateMapView();
		return panel;
	}

	public synchronized void removePanel(OnScreenInfoPanel panel) {
		panels.remove(panel);
		mapComponent.invalidateMapView();
	}

	@Override
	public synchronized void drawOnCanvas(Canvas canvas) {
		// Sorting a copy leaves the list itself in the order the panels were added.
		ArrayList<OnScreenInfoPanel> sorted = new ArrayList<OnScreenInfoPanel>(panels);
		Collections.sort(sorted);
		// Each panel starts one margin below the previous one's bottom; with a 4 dip margin at
		// density 2 (8 px), a panel ending at y 60 puts the next one at y 68.
		float top = marginPix;
		for (OnScreenInfoPanel panel : sorted) {
			panel.drawOnScreen(canvas, new MapPoint(marginPix, top));
			// A panel without text has no bottom and takes no room.
			if (panel.getBottom() > 0) {
				top = panel.getBottom() + marginPix;
			}
		}
	}

	@Override
	public synchronized boolean isEnabled() {
		return !panels.isEmpty();
	}

	@Override
	public String getTag() {
		return MapViewInfoPanelsContainer.class.getSimpleName();
	}
}
