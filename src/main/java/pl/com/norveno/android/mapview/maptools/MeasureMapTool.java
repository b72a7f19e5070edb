/*
 * Measures a line's length or a polygon's area from vertices tapped on the map. When the tool
 * starts, executeTool adds its toolbar buttons and creates the result panel plus the coordinate
 * panels the settings ask for. onTouch turns short taps into vertices, and each added or removed
 * vertex refreshes the panels and redraws the map, where drawOnMapView strokes the path.
 * finishTool removes the panels and releases the tone generator before the base class clears the
 * toolbar.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.AreaUnits;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.InfoPanels;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.MeasurementFeedback;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

/**
 * Measures the length of a line or the area of a polygon whose vertices are tapped on the map
 * (MeasureHelper, on the ellipsoid). The result, the area unit, the coordinate panels and the
 * feedback on each vertex follow the measurement tool settings.
 */
public class MeasureMapTool extends CustomMapToolBase implements View.OnTouchListener {

	public enum Mode {
		LINE,
		AREA
	}

	private static final float TAP_TOLERANCE_DIP = 8;
	private static final int VIBRATE_MS = 40;

	private final Mode mode;
	/**
	 * Vertices in coordinates of the map's reference system, in tap order; both the drawing and
	 * the measurement read them.
	 */
	private final List<Coordinate> vertices = new ArrayList<Coordinate>();
	/**
	 * Screen point of the pending tap; (0, 0) stands for no pending tap, and each path that ends
	 * or cancels a tap resets it to that.
	 */
	private final PointF touchDownPoint = new PointF(0, 0);
	private final Paint linePaint = new Paint();
	/**
	 * Zero until executeTool sets it from the screen density.
	 */
	private float tapTolerancePix;
	private OnScreenInfoPanel resultPanel = null;
	private OnScreenInfoPanel mapCoordsPanel = null;
	private OnScreenInfoPanel wgsCoordsPanel = null;
	private ToneGenerator toneGenerator = null;

	public MeasureMapTool(Mode mode) {
		this.mode = mode;
		linePaint.setColor(Color.RED);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setAntiAlias(true);
	}

	@Override
	protected void executeTool() {
		// The base method runs first so the tool's buttons are on the toolbar before the panels
		// appear.
		super.executeTool();
		Context context = getMapComponent().getAppContext();
		tapTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAP_TOLERANCE_DIP,
				context.getResources().getDisplayMetrics());
		resultPanel = getMapComponent().getPanelsContainer().newPanel();
		// A missing setting counts as an empty list, leaving only the result panel; the coordinate
		// panels are chosen once here, not again when the settings change later.
		List<String> panels = Arrays.asList(nonNull(AppProperties.getInstance().getMeasurementToolVisibleInfoPanels()));
		if (panels.contains(InfoPanels.COORDINATES_IN_MAP.name())) {
			mapCoordsPanel = getMapComponent().getPanelsContainer().newPanel();
		}
		if (panels.contains(InfoPanels.COORDINATES_IN_WGS.name())) {
			wgsCoordsPanel = getMapComponent().getPanelsContainer().newPanel();
		}
		updatePanels();
	}

	@Override
	public boolean addMapToolbarItems(MapView mapView) {
		// Clearing first keeps a repeated call from adding the two buttons twice.
		clearToolbar();
		addImageButtonToMapToolbar(mapView, R.drawable.ic_action_remove, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeLastVertex();
			}
		}, null);
		final Context viewContext = mapView.getContext();
		addImageButtonToMapToolbar(mapView, R.drawable.measure_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's choices reach the tool at the next vertex (feedback) or the next
				// panel update (area unit), since both are read from the properties each time.
				new MeasurementToolSettingsDialog(viewContext).showDialog();
			}
		}, null);
		return super.addMapToolbarItems(mapView);
	}

	@Override
	protected void finishTool() {
		removePanel(resultPanel);
		removePanel(mapCoordsPanel);
		removePanel(wgsCoordsPanel);
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		super.finishTool();
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Adds the map point under the screen point as the next vertex.
	 */
	public void addScreenVertex(float x, float y) {
		if (isRecycled()) {
			return;
		}
		// The screen point is converted with the current map view settings, so the vertex stays
		// fixed on the map when it is later panned or zoomed.
		MapPoint point = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		vertices.add(new Coordinate(point.x, point.y));
		Log.d(tag, "vertex " + vertices.size() + ": " + point.x + ", " + point.y);
		giveFeedback();
		updatePanels();
		invalidateMapView();
	}

	public void removeLastVertex() {
		if (!vertices.isEmpty()) {
			vertices.remove(vertices.size() - 1);
			updatePanels();
			invalidateMapView();
		}
	}

	/**
	 * The line's length or the polygon's area with its unit.
	 */
	public String getResultText() {
		int srid = getMapSrid();
		if (mode == Mode.LINE) {
			return MeasureHelper.getLengthWithUnit(MeasureHelper.measureLineLength(vertices, srid));
		}
		// measurePolygonArea closes the ring in the list it gets
		double area = MeasureHelper.measurePolygonArea(new ArrayList<Coordinate>(vertices), srid);
		return MeasureHelper.getAreaWithUnit(area, getAreaUnit());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A second finger cancels the pending tap and leaves the gesture to other handlers.
		if (isRecycled() || event.getPointerCount() > 1) {
			touchDownPoint.set(0, 0);
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownPoint.set(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			if (touchDownPoint.equals(0, 0)) {
				return false;
			}
			// A tap is an up event within the tolerance of the down point; with 8 dip at density 2
			// (16 px), down at (100, 100) and up at (110, 108) are about 12.8 px apart, so a
			// vertex is added at the down point.
			boolean tap = Math.hypot(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y) <= tapTolerancePix;
			if (tap) {
				addScreenVertex(touchDownPoint.x, touchDownPoint.y);
			}
			touchDownPoint.set(0, 0);
			return tap;
		case MotionEvent.ACTION_MOVE:
			// a drag pans the map instead
			if (Math.hypot(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y) > tapTolerancePix) {
				// Once the finger moves beyond the tolerance the pending tap is dropped, so the
				// following up event returns false and adds nothing.
				touchDownPoint.set(0, 0);
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint filterPaint) {
		if (isRecycled() || vertices.isEmpty()) {
			return;
		}
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		Path path = new Path();
		for (int i = 0; i < vertices.size(); i++) {
			PointF p = settings.screenCoordsFromMapCoords(vertices.get(i).x, vertices.get(i).y);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
			canvas.drawCircle(p.x, p.y, 5, linePaint);
		}
		// The path is closed back to the first vertex only for an area of at least three vertices;
		// a line, or an area of two vertices, stays open.
		if (mode == Mode.AREA && vertices.size() > 2) {
			path.close();
		}
		canvas.drawPath(path, linePaint);
	}

	private void updatePanels() {
		if (resultPanel != null) {
			resultPanel.setText(getResultText());
		}
		// With no vertices the coordinate panels get null text instead of coordinates.
		Coordinate last = vertices.isEmpty() ? null : vertices.get(vertices.size() - 1);
		if (mapCoordsPanel != null) {
			mapCoordsPanel.setText(last == null ? null
					: String.format(Locale.ENGLISH, "X: %.2f\nY: %.2f", last.x, last.y));
		}
		if (wgsCoordsPanel != null) {
			// The last vertex goes from the map's reference system to WGS84, whose y is printed as
			// latitude (N) and x as longitude (E), with six decimals.
			MapPoint wgs = last == null ? null : new SRSTransformation(getMapSrid(), SpatialReferenceSystem.WGS84.srid)
					.transform(new MapPoint(last.x, last.y));
			wgsCoordsPanel.setText(wgs == null ? null
					: String.format(Locale.ENGLISH, "%.6f N\n%.6f E", wgs.y, wgs.x));
		}
	}

	/**
	 * Vibrates or beeps on a new vertex, as the settings choose.
	 */
	private void giveFeedback() {
		// Read on each vertex, so a change in the settings dialog applies at once; a missing
		// setting gives no feedback.
		List<String> feedback = Arrays.asList(nonNull(AppProperties.getInstance().getMeasurementToolNotifications()));
		Context context = getMapComponent().getAppContext();
		if (feedback.contains(MeasurementFeedback.VIBRATE.name())) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for VIBRATE_MS, 40 ms, only on a device that has a vibrator.
			if (vibrator != null && vibrator.hasVibrator()) {
				vibrator.vibrate(VIBRATE_MS);
			}
		}
		if (feedback.contains(MeasurementFeedback.SOUND.name())) {
			if (toneGenerator == null) {
				// Created on the first beep at half the maximum volume and reused afterwards;
				// finishTool releases it.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
			}
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	}

	private AreaUnits getAreaUnit() {
		String unit = AppProperties.getInstance().getMeasurementAreaUnit();
		// nothing stored yet: the first unit, as the settings dialog shows it
		return StringUtils.isNullOrEmpty(unit) ? AreaUnits.values()[0] : AreaUnits.findAreaUnitByPropertiesStrign(unit);
	}

	private int getMapSrid() {
		return getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID();
	}

	private void removePanel(OnScreenInfoPanel panel) {
		if (panel != null) {
			getMapComponent().getPanelsContainer().removePanel(panel);
		}
	}

	private static String[] nonNull(String[] values) {
		// Turns a missing property into an empty array so the contains checks simply find nothing.
		return values == null ? new String[0] : values;
	}
}
