/*
 * A map tool that turns a short tap on the map into a lookup of the polygon under it, highlights
 * that polygon, blinks it and then opens an activity built by the subclass for the polygon's
 * id_adres value. The path runs from onTouch, which spots the tap, to showScreenPositionInfo and
 * searchForLayerObject, which query AMLDatabase and filter the hits by distance.
 * showSelectedRecord then draws the first hit in a temporary memory layer and starts an AsyncTask
 * whose background blink is followed on the UI thread by showForestObjectInfo. The showStarted
 * flag blocks new taps until that chain ends or fails. executeTool must run before any lookup,
 * since it sets the table name and the pixel tolerance.
 */
package pl.com.norveno.android.mapview.maptools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Subclasses only have to supply createForestInfoActivityIntent; search, highlighting and touch
 * handling all live here.
 */
public abstract class ForestObjectInfoTool extends CustomMapToolBase implements View.OnTouchListener {

	static final boolean DEBUG = false;
	/**
	 * When true, no toolbar buttons are added and toolMode stays PAN, so touches are ignored and a
	 * lookup happens only through a direct showScreenPositionInfo call, after which the tool
	 * finishes.
	 */
	private final boolean singleShowMode;
	private ImageButton forestInfoImageButton = null;
	private String layerTableName = null;
	private ImageButton panImageButton = null;
	/**
	 * Set from the last search; only the first entry is ever drawn and shown, and
	 * selectedItemIndex is reset to 0 whenever a non-empty list arrives.
	 */
	private List<GeometryWithDataRow> searchResults = null;
	private Integer selectedItemIndex = null;
	private static final String selectionColorDefault = "#FFA040";
	private static final int selectionFillOpacityDefault = 128;
	private static final int selectionStrokeWidthDefault = 2;
	private GeometryType selectionLayerGeometryType = null;
	private MemoryMapLayer<MultiPolygon, Object> selectionMemoryLayer = null;
	/**
	 * Milliseconds after which the "not found" toasts are cancelled, so they vanish before
	 * Toast.LENGTH_SHORT runs out.
	 */
	private static final int toastShortenDisplayTime = 650;
	private ToolMode toolMode = ToolMode.PAN;
	/**
	 * The point (0,0) marks that no tap is pending, so a touch that lands exactly on the view
	 * origin is treated as no touch.
	 */
	private PointF touchDownPoint = new PointF(0, 0);
	/**
	 * Set when a search starts and cleared on every exit of the chain except the end of the
	 * blink-free path, so overlapping lookups cannot start.
	 */
	private boolean showStarted = false;

	private static final String arodesIntNumColumnName = "arodes_int_num";
	private static final String fSubareaTable = "f_subarea";
	private static final String idAdresColumnName = "id_adres";
	private static final String layerTableNameDefault = "wydz_pol";
	/**
	 * Promień wyszukiwania obiektu. 8dp.
	 */
	private static final float screenSearchRadius = 8f;
	/**
	 * Tolerancja współrzędnych ekranowych w pikselach między zdarzeniami
	 * onTouchDown a onTouchUp uruchamiającymi wyszukanie obiektu. Wartość 8dp.
	 */
	private static final float touchDownToUpToleranceDip = 8f;
	/**
	 * Stays 0 until executeTool converts the dp tolerance, so before then only a zero-distance
	 * touch counts as a tap.
	 */
	private float touchDownToUpTolerancePix;
	private PolygonSymbolizer selectionStylePolygon;

	public ForestObjectInfoTool(boolean singleShowMode) {
		super();
		this.singleShowMode = singleShowMode;
		// The selection style is built once and reused for every selection layer: same colour for
		// fill and outline, fill opacity 128, stroke width 2.
		selectionStylePolygon = new PolygonSymbolizer(null, 0.0F, Float.MAX_VALUE);
		Fill fill =  new Fill();
		fill.setFillColor(selectionColorDefault);
		fill.setFillOpacity(selectionFillOpacityDefault);
		selectionStylePolygon.setFill(fill);
		Stroke s = new Stroke();
		s.setStrokeColor(selectionColorDefault);
		s.setStrokeWidth(selectionStrokeWidthDefault);
		selectionStylePolygon.setStroke(s);
	}
	
	@Override
	public boolean addMapToolbarItems(final MapView mapView) {
		// In single-show mode no buttons are created and super is not called, so the button fields
		// stay null.
		if (singleShowMode)
			return false;
		forestInfoImageButton = addImageButtonToMapToolbar(mapView,	R.drawable.forest_info_tool,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setOperationMode(ToolMode.FOREST_INFO);
					}
				}, null);
		panImageButton = addImageButtonToMapToolbar(mapView, R.drawable.pan_hand, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOperationMode(ToolMode.PAN);
			}
		}, null);
		return super.addMapToolbarItems(mapView);
	}

	@Override
	protected void executeTool() {
		// Throws IllegalArgumentException if the default table is not among the schema's vector
		// layers.
		setLayerTableName(layerTableNameDefault);
		// Converts 8 dp to pixels; on a display with density 2.0 this gives 16 px.
		touchDownToUpTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				touchDownToUpToleranceDip, getMapComponent().getAppContext().getResources().getDisplayMetrics());
		super.executeTool();
		if (!singleShowMode)
			setOperationMode(ToolMode.FOREST_INFO);
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType navigationToolType) {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches pass through unless the tool is in info mode and not recycled.
		if (!((toolMode == ToolMode.FOREST_INFO) && (!isRecycled())))
			return false;
		if (showStarted)
			return false;
		// A second finger cancels the pending tap so a pinch never triggers a lookup.
		if (event.getPointerCount() > 1) {
			touchDownPoint.set(0, 0);
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownPoint.set(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
				// A tap counts only when the finger lifts within the tolerance of where it went
				// down, e.g. down at (100,100) and up at (105,104) is about 6.4 px apart, under a
				// 16 px tolerance; the finally block clears the pending point even if the search
				// throws.
				if (!touchDownPoint.equals(0, 0)) {
					double pointsDistance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(),
							event.getY());
					try {
						if (pointsDistance <= touchDownToUpTolerancePix) {
							showScreenPositionInfo(touchDownPoint.x, touchDownPoint.y);
							return true;
						}
					} finally {
						touchDownPoint.set(0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving farther than the tolerance cancels the tap and returns false, letting the
				// map's pan handling take over the gesture.
				double pointsDistance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(),
						event.getY());
				if (pointsDistance > touchDownToUpTolerancePix) {
					touchDownPoint.set(0, 0);
					return false;// inne zdarzenia mogą przejąć kontrolę
				}
				break;
		}
		return false;
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		removeSelectionMemoryLayer();
	}

	/**
	 * Detaches the layer from the temporal layers and recycles it; the field itself keeps its
	 * reference.
	 */
	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer != null) {
			getMapComponent().getTemporalLayers().removeLayer(selectionMemoryLayer);
			selectionMemoryLayer.recycle();
		}
	}

	private void setSearchResults(List<GeometryWithDataRow> searchResults) {
		// Compared by reference; a non-empty list selects index 0 and redraws, a null or empty
		// list clears the selection.
		if (this.searchResults != searchResults) {
			this.searchResults = searchResults;
			if ((searchResults != null) && (searchResults.size() > 0)) {
				selectedItemIndex = 0;
				invalidateMapView();
			} else {
				setSelectedItemIndex(null);
			}
		}
		return;
	}

	private void setSelectedItemIndex(Integer index) {
		// Redraws only when the index actually changes, including changes to or from null.
		if (!NumberUtils.equals(selectedItemIndex, index)) {
			selectedItemIndex = index;
			invalidateMapView();
		}
		return;
	}

	private void setLayerTableName(String tableName) {
		// On a change, the old selection layer is removed because its contents came from the
		// previous table.
		if (!StringUtils.equals(layerTableName, tableName)) {// sprawdzić, czy
																// nazwa
																// tabeli jest
																// elementem w
																// vectorLayers
			boolean containsTableName = false;
			for (MapLayer layer : getMapComponent().getMapSchema().getAllVectorLayers()) {
				if (StringUtils.equals(layer.getName(), tableName)) {
					containsTableName = true;
					break;
				}
			}
			if (containsTableName) {
				layerTableName = tableName;
				removeSelectionMemoryLayer();
			} else {
				throw new IllegalArgumentException(String.format("Table name (%s) was not found in vector layers.",
						tableName));
			}
		}
	}

	private void setOperationMode(ToolMode mode) {
		// Toolbar buttons are refreshed only on a real mode change.
		if (toolMode != mode) {
			this.toolMode = mode;
			updateMapToolbarItems();
		}
	}

	private boolean existsArodesInSubarea(final int arodesIntNum) {
		// True when f_subarea holds a row whose arodes_int_num equals the given value.
		return DorvoZaDatabaseHelper.existsRecordInTable(AMLDatabase.getInstance(), fSubareaTable,
				arodesIntNumColumnName, arodesIntNum);
	}
	
	private void searchForLayerObject(float x, float y) {
		showStarted = true;

		MapViewSettings viewSettings = getMapComponent().getMapViewSettings();
		MapPoint searchPoint = viewSettings.mapCoordsFromScreenCoords(x, y);
		// Converts the screen search radius into map units at the current view scale, for the
		// distance filter below.
		double mapScreenSearchRadius = viewSettings.mapOffsetFromScreenOffset(screenSearchRadius);

		// A zero-size extent at the tapped map point, so the query asks only for geometries at
		// that point, fetching just the id_adres column.
		MapExtent searchExtent = new MapExtent(searchPoint.x, searchPoint.y, searchPoint.x, searchPoint.y);
		List<GeometryWithDataRow> resultGeometries = AMLDatabase.getInstance().getGeometryWithData(
				layerTableName, viewSettings.getMapReferenceSystem().getSRID(), new String[] { idAdresColumnName },
				null, searchExtent, true);
		filterResultsWithDistance(resultGeometries, searchPoint, mapScreenSearchRadius);
		// A null list is how a failed query is reported: error toast, finish in single-show mode,
		// and the lock is released.
		if (resultGeometries == null) {
			Toast.makeText(getMapComponent().getAppContext(), R.string.forestinfotool_gemetry_search_error,
					Toast.LENGTH_SHORT).show();
			if (singleShowMode)
				finish();
			showStarted = false;
		} else {
			setSearchResults(resultGeometries);
			if (resultGeometries.isEmpty()) {
				final Toast toast = Toast.makeText(getMapComponent().getAppContext(),
						R.string.forestinfotool_no_gemetry_in_search_point, Toast.LENGTH_SHORT);
				toast.show();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						toast.cancel();
					}
				}, toastShortenDisplayTime);
				if (singleShowMode)
					finish();
				showStarted = false;
			} else if (resultGeometries.size() >= 1) {
				showSelectedRecord(resultGeometries.get(0));
			}
		}
	}

	private void filterResultsWithDistance(List<GeometryWithDataRow> geometries, MapPoint searchPoint,
			double mapScreenSearchRadius) {
		if (geometries != null) {
			Point realPoint = JtsGeometryHelper.createPoint(searchPoint);
			// Usunięcie geometrii spełniających warunek wyszukiwania
			// (pkt. w polygonie), ale znajdujących się poza promieniem
			// wyszukiwania.
			
			for (int counter = 0; counter < geometries.size(); counter++) {
				// Removes each geometry farther than the radius, and keeps the ones within it.
				// The distance is in map units, and it is 0 when the point lies inside the
				// polygon.
				if (geometries.get(counter).geometry.distance(realPoint) > mapScreenSearchRadius) {
					geometries.remove(counter);
					// Steps back because remove shifts later items left; with [A,B] and A removed
					// at index 0, the counter returns to 0 and B is checked next.
					counter--;
				}
			}
		}
	}
	
	/**
	 * Public entry point taking screen coordinates; in single-show mode it is the only way a
	 * lookup starts.
	 */
	public void showScreenPositionInfo(float x, float y) {
		searchForLayerObject(x, y);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSelectedRecord(GeometryWithDataRow geometryWithData) {
		GeometryType geoType = JtsGeometryHelper.getGeometryType(geometryWithData.geometry);
		// A new layer is made when none exists or the geometry type changed, since its style
		// depends on the type; otherwise the old highlight is cleared.
		if ((selectionMemoryLayer == null) || (geoType != selectionLayerGeometryType)) {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = geoType;
			addSelectionMemoryLayer();
		} else {
			selectionMemoryLayer.clear();
		}
		// The cast expects a MultiPolygon, the only type the selection style supports.
		addGeometryToSelectionLayer((MultiPolygon) geometryWithData.geometry);// Wydzielenie
																				// przycisknięte
																				// na
																				// mapie.

		if (isRecycled())
			return;
		String id_adresStr = geometryWithData.getColumnValue(idAdresColumnName);
		if (StringUtils.isNullOrEmpty(id_adresStr)) {
			showStarted = false;
		} else {
			// The blink sleeps on a background thread to keep the UI responsive; the id is passed
			// through unchanged so onPostExecute runs the info step on the UI thread.
			AsyncTask<Integer, Void, Integer> showSelectionTask = new AsyncTask<Integer, Void, Integer>() {

				@Override
				protected Integer doInBackground(Integer... params) {
					blinkSelectionLayer();
					return params[0];// (arodesInt)
				}

				@Override
				protected void onPostExecute(Integer result) {
					showForestObjectInfo(result);
				}
			};
			// From API 11 the thread pool is used so this task does not wait behind other tasks on
			// the serial executor.
			if (Build.VERSION.SDK_INT >= 11) {// Honeycomb
				showSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(id_adresStr));
			} else {
				showSelectionTask.execute(Integer.valueOf(id_adresStr));// Pozostałe
																		// wersje
																		// Androida.
			}
		}
	}

	/**
	 * Takes about 900 ms: 300 ms shown, 300 ms hidden, then shown again for 300 ms; an interrupt
	 * logs a warning and skips the remaining steps.
	 */
	private void blinkSelectionLayer() {
		if (isRecycled())
			return;
		try {
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(false);
			invalidateMapView();
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(true);
			invalidateMapView();
			Thread.sleep(300);
		} catch (InterruptedException ex) {
			Log.w(tag, "InterruptedException: " + ex.getMessage());
		}
	}

	private void showForestObjectInfo(int arodesIntNum) {
		// Releases the lock before opening the activity or the toast, so the next tap is accepted
		// straight away.
		showStarted = false;
		if (existsArodesInSubarea(arodesIntNum)) {
			showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodesIntNum);
		} else {
			final Toast toast = Toast.makeText(getMapComponent().getAppContext(),
					R.string.forestinfotool_no_subarea_entry_in_db, Toast.LENGTH_SHORT);
			toast.show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					toast.cancel();
				}
			}, toastShortenDisplayTime);
		}
		if (singleShowMode)
			finish();
	}

	private void showForestInfoData(String dbFilePath, int arodesIntNum) {
		if (isRecycled())
			return;
		// The activity starts from the map view's own context.
		Context activityContext = getMapView(false).getContext();
		Intent forestInfoActivityIntent = createForestInfoActivityIntent(activityContext, arodesIntNum, dbFilePath);
		activityContext.startActivity(forestInfoActivityIntent);
	}

	private void addGeometryToSelectionLayer(MultiPolygon geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	private BaseSymbolizer getStyleForSelectionLayer() {
		BaseSymbolizer result;
		// Only MULTIPOLYGON has a style; any other type throws, which also blocks creation of the
		// layer.
		switch (selectionLayerGeometryType) {
			case MULTIPOLYGON: {
				result = selectionStylePolygon;
				break;
			}
			default: {
				throw new IllegalStateException(String.format("Unsupported geometry type: %s.",
						selectionLayerGeometryType));
			}
		}
		return result;
	}

	/**
	 * selectionLayerGeometryType must be set before this call, because the layer type and its
	 * style are both read from it.
	 */
	private <T extends Geometry> void addSelectionMemoryLayer() {
		selectionMemoryLayer = getMapComponent().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType,
				getStyleForSelectionLayer());
	}

	private void updateMapToolbarItems() {
		if (isRecycled())
			return;
		// Reached only when setOperationMode runs, which happens only outside single-show mode,
		// where both buttons exist.
		forestInfoImageButton.setSelected(toolMode == ToolMode.FOREST_INFO);
		panImageButton.setSelected(toolMode == ToolMode.PAN);
	}
	
	/**
	 * Tworzy intencję uruchamiającą aktywność obsługującą informację drzewostanową
	 */
	protected abstract Intent createForestInfoActivityIntent (Context context, final int arodesIntNum, String amlDbPath);

	/**
	 * FOREST_INFO turns taps into lookups; PAN leaves every touch to the map.
	 */
	private enum ToolMode {
		FOREST_INFO,
		PAN
	}

}
