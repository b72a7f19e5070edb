/*
 * A map tool for looking up forest subareas. A tap on the map highlights the polygon found under
 * it in a translucent orange temporary layer, blinks it, and opens ForestInfoMiniActivity when
 * f_subarea has a matching number. onTouch accepts only a single-finger tap whose down and up
 * points lie within 8 dip of each other. It passes the down point to showScreenPositionInfo, which
 * queries the database in a finger-sized square around it. The showStarted flag blocks new taps
 * until the background blink ends and showForestObjectInfo runs on the UI thread. In single-show
 * mode no toolbar buttons are added; otherwise two buttons switch between info and pan modes.
 */
package pl.com.norveno.android.apps.mlas.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfomini.activities.ForestInfoMiniActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class MLasMiniForestInfoTool extends CustomMapToolBase implements View.OnTouchListener {
	
    /**
     * Selection style defaults that the constructor applies to both the fill and the stroke.
     */
    private static final String selectionColorDefault = "#FFA040";
    private static final int selectionFillOpacityDefault = 128;
    private static final int selectionStrokeWidthDefault = 2;

	private static final float screenSearchRadius = 8;
	
	/**
	 * Converted to pixels in executeTool. On a screen with density 2.0 this gives 16 px.
	 */
	private static final float touchDownToUpToleranceDip = 8; //DIP
	
	/**
	 * Milliseconds after which the "no subarea" toast is cancelled, so it stays up for less than
	 * Toast.LENGTH_SHORT.
	 */
	private static final int toastShortenDisplayTime = 650;
	
	private static final String layerTableNameDefault = "wydz_pol";	
	private static final String idAdresColumnName = "id_adres";	
	private static final String arodesIntNumColumnName = "arodes_int_num";
	private static final String fSubareaTable = "f_subarea";
	
	/**
	 * Half the side of the search square, in dip. calcFingerOffset turns it into map units at the
	 * current scale.
	 */
	private static final int fingerOffset = 15;
	
	private final boolean singleShowMode; 
	private ImageButton forestInfoImageButton = null;
	private String layerTableName = null;
	private ImageButton panImageButton = null;
	
	private Integer selectedItemIndex = null;
	
	
    /**
     * Geometry type of the current selection layer. A new hit of the same type reuses the layer; a
     * different type rebuilds it.
     */
    private GeometryType selectionLayerGeometryType = null;
    private MemoryMapLayer<MultiPolygon, Object> selectionMemoryLayer = null;
    private PolygonSymbolizer selectionStylePolygon;
    
    private ToolMode toolMode = ToolMode.PAN;

	/**
	 * Stays 0 until executeTool runs.
	 */
	private float touchDownToUpTolerancePix;
	/**
	 * The point (0,0) means no tap is pending, so a touch landing exactly on pixel (0,0) is
	 * treated as no tap.
	 */
	private PointF touchDownPoint = new PointF(0,0);
	
	/**
	 * Set when a hit is found and cleared once the blink ends or the hit has no id_adres. While it
	 * is set, onTouch ignores taps.
	 */
	private boolean showStarted = false;
	
	public MLasMiniForestInfoTool(boolean singleShowMode){
		this.singleShowMode = singleShowMode;
        // One polygon symbolizer is built here and reused for every selection layer created later.
        selectionStylePolygon = new PolygonSymbolizer(null, 0f, Float.MAX_VALUE);
        Fill fill = new Fill();
        fill.setFillColor(selectionColorDefault);
        fill.setFillOpacity(selectionFillOpacityDefault);
        selectionStylePolygon.setFill(fill);
        Stroke stroke = new Stroke();
        stroke.setStrokeColor(selectionColorDefault);
        stroke.setStrokeWidth(selectionStrokeWidthDefault);
        selectionStylePolygon.setStroke(stroke);
	}	

	private enum ToolMode {
		FOREST_INFO,
		PAN
	}
	
	/**
	 * Tworzenie intentu na aktywnosc ForestInfoMiniActivity.
	 */
	protected Intent createForestInfoActivityIntent(Context viewContext, int arodesIntNum, String dbPath) {
		Intent startIntent = new Intent(viewContext, ForestInfoMiniActivity.class);
		// The subarea number is sent under the key arodID and the database path under the key
		// dbPath.
		startIntent.putExtra("arodID", arodesIntNum);
		startIntent.putExtra("dbPath", dbPath);
		return startIntent;
	}
	

	@Override
	public boolean addMapToolbarItems(MapView mapView) {
		// In single-show mode no buttons are created and false is returned.
		if (singleShowMode) {
			return false;
		} else {
			// The toolbar is cleared first, so repeated calls do not stack duplicate buttons.
			clearToolbar(); //usuniecie wszystkich dotychczasowych przylaczonych knofy			
			forestInfoImageButton = addImageButtonToMapToolbar(mapView, null, R.drawable.forest_info_tool, 
					true, new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							setOperationMode(ToolMode.FOREST_INFO);
						}
					}, null);
			panImageButton = addImageButtonToMapToolbar(mapView, null, R.drawable.pan_hand, 
					true, new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							setOperationMode(ToolMode.PAN);
						}
					}, null);		
			// Marks the button for the current mode, which is PAN until the tool is executed.
			updateMapToolbarItems();
			return super.addMapToolbarItems(mapView); 
		}
	}

	@Override
	protected void executeTool() { 
		setLayerTableName(layerTableNameDefault);
		touchDownToUpTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				touchDownToUpToleranceDip, getMapComponent().getAppContext().getResources().getDisplayMetrics());
		super.executeTool();
		// In single-show mode toolMode stays PAN. onTouch then ignores taps, so a lookup runs only
		// through a direct call to showScreenPositionInfo.
		if (!singleShowMode) {
			setOperationMode(ToolMode.FOREST_INFO);
		}
	}
	
	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		return true; //jakiekowliek Navi dozwolone
	}	

	@Override
	 public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event to other handlers, such as map panning.
		if ((toolMode != ToolMode.FOREST_INFO) || isRecycled() ) return false;
		// Taps are ignored while a found subarea's blink or show is in progress. The flag is cleared
		// in showForestObjectInfo or when the record has no id_adres.
		if (showStarted) {
			return false;
		}
		// A second finger cancels any pending tap.
		if (event.getPointerCount() > 1) {
			touchDownPoint.set(0, 0);
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownPoint.set(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			// Either ACTION_DOWN was never recorded here or the tap was cancelled by a move or
			// multi-touch.
			if (touchDownPoint.equals(0, 0)) return false;
			double distance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY());
			try {
				// Example: with a 16 px tolerance, a finger that moved 20 px is treated as a drag,
				// not a tap.
				if (distance > touchDownToUpTolerancePix) return false;
				// The search uses the down position, not the up position.
				showScreenPositionInfo(touchDownPoint.x, touchDownPoint.y);
				return true;
			} finally {
				touchDownPoint.set(0, 0);
			}
		case MotionEvent.ACTION_MOVE:
			distance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY());
			// Cancels the tap as soon as the finger drifts past the tolerance. The later ACTION_UP
			// then sees (0,0) and is ignored.
			if (distance > touchDownToUpTolerancePix) {
				touchDownPoint.set(0, 0);
				return false;
			}
			return false;
		default:				
			return false;
		}
	}	
	
	@Override
	protected void recycleTool() {		
		super.recycleTool();
		removeSelectionMemoryLayer();		
	}
	
	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer != null) {
			// Detaches the layer from the temporal layers first, then releases it.
			getMapComponent().getTemporalLayers().removeLayer(selectionMemoryLayer);
            selectionMemoryLayer.recycle();
		}		
	}

	private void setSelectedItemIndex (Integer index) {
		// Redraws only when the index actually changes.
		if (!NumberUtils.equals(selectedItemIndex, index)) {
			selectedItemIndex = index;
			invalidateMapView();
		}
	}
	
	private void setLayerTableName (String tableName) {
		if (!StringUtils.equals(layerTableName, tableName)) {
			layerTableName = tableName;
		}
	}
	
	private void setOperationMode(ToolMode mode) {	
		if (toolMode != mode) {
			toolMode = mode;
			updateMapToolbarItems();
		}
	}
	
    /**
     * Sprawdza czy tabela f_subarea zawiera podany arodes_int_num.
     */
	private boolean existsArodesInSubarea(int arodesIntNum) {
		final AMLDatabase db = AMLDatabase.getInstance();
		return DorvoZaDatabaseHelper.existsRecordInTable(db, fSubareaTable, arodesIntNumColumnName, arodesIntNum);
	}
	
	private void searchForLayerObject (float x, float y) {
		// Builds a square of side 2 × offset, in map units, centred on the tapped map point, and
		// asks the database for one object in it.
		MapViewSettings viewSettings = getMapComponent().getMapViewSettings();		
		MapPoint searchPoint = viewSettings.mapCoordsFromScreenCoords(x, y);
		float fingerOffset = calcFingerOffset(viewSettings);
		MapExtent fingerExtent = new MapExtent(searchPoint.x - fingerOffset, searchPoint.y - fingerOffset, 
				searchPoint.x + fingerOffset, searchPoint.y + fingerOffset);
		final AMLDatabase db = AMLDatabase.getInstance();
		// A CRS of -1 means the table's CRS is unknown; the tool then finishes in either mode.
		int layerCrs = db.getLayerCrs(layerTableName);
		List<String> attributes = new ArrayList<String>(2);
		// Only id_adres is requested, because it is the sole value passed on.
		attributes.add(idAdresColumnName);
		if (-1 != layerCrs) {
			GeometryWithDataRow geometryWithData = db.getObjectForIdentification(
					AppProperties.getInstance().getSelectedMapCrs(), //srs
					layerCrs, //dstCrs
					fingerExtent, //objectExtent (w mapCRS)
					attributes, //requestedColumnNames
					layerTableName, //tableName
					null); //additionalWhere
			if (geometryWithData != null) {
				// Set before the highlight starts, so taps during the blink are ignored.
				showStarted = true;
				showSelectedRecord(geometryWithData);
			} else {						
				Toast toast = Toast.makeText(getMapComponent().getAppContext(), R.string.forestinfotool_no_gemetry_in_search_point, Toast.LENGTH_SHORT);
				toast.show();				
				// In single-show mode a miss ends the tool after the toast.
				if (singleShowMode) {
					finish();
				}				
			}
		} else {
			finish();
		}			        		
	}
	
	public void showScreenPositionInfo(float x, float y) {
		searchForLayerObject(x, y); 
	}
	
	private void showSelectedRecord (GeometryWithDataRow geometryWithData) {
        //wyeksponowanie zaznaczonego obiektu
        GeometryType geoType = JtsGeometryHelper.getGeometryType(geometryWithData.geometry);
        // Clears and reuses the existing layer when the geometry type matches. Otherwise the layer
        // is rebuilt; getStyleForSelectionLayer throws for any type other than MULTIPOLYGON.
        if ((selectionMemoryLayer != null) && (geoType == selectionLayerGeometryType)) {
            selectionMemoryLayer.clear();
        } else {
            removeSelectionMemoryLayer();
            selectionLayerGeometryType = geoType;
            addSelectionMemoryLayer();
        }
        // The cast is reached only for multipolygons, because any other type has already thrown in
        // addSelectionMemoryLayer.
        addGeometryToSelectionLayer((MultiPolygon)geometryWithData.geometry);
        if (isRecycled()) return;
        final String idAdres = geometryWithData.getColumnValue(idAdresColumnName);
        // Without an id the polygon stays highlighted, but nothing opens and taps are accepted
        // again.
        if (StringUtils.isNullOrEmpty(idAdres)) {
        	showStarted = false;
        } else {
        	// The blink sleeps, so it runs off the UI thread. onPostExecute then returns to the UI
        	// thread to check the database and start the activity.
        	AsyncTask<Integer, Void, Integer> showSelectionTask = new AsyncTask<Integer, Void, Integer>() {
				@Override
				protected Integer doInBackground(Integer... params) {
					blinkSelectionLayer();
					return params[0];
				}

				@Override
				protected void onPostExecute(final Integer result) {					
					showForestObjectInfo(result);
				}				
			};
			// From API 11 execute() runs tasks serially, so the thread-pool executor is named
			// there explicitly. A non-numeric id_adres makes Integer.valueOf throw
			// NumberFormatException.
			if(Build.VERSION.SDK_INT < 11){
			    showSelectionTask.execute(Integer.valueOf(idAdres)); 
			} else {
			    showSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(idAdres)); 
			}
        }
	}
	
	/**
	 * Takes about 900 ms: wait, hide, wait, show, wait. The final pause keeps the highlight
	 * visible before the info screen opens.
	 */
	private void blinkSelectionLayer() {
		if (!isRecycled()) {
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
	}
	
	private void showForestObjectInfo(final int arodesIntNum) {
		// Cleared first, so taps resume whatever the outcome.
		showStarted = false;	
    	// The id_adres value of the hit is matched against the arodes_int_num column of f_subarea.
    	if (existsArodesInSubarea(arodesIntNum)) {
    		showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodesIntNum); 	
    	} else if ((getMapComponent() != null) && (getMapComponent().getAppContext() != null)) {
        	final Toast toast = Toast.makeText(getMapComponent().getAppContext(), R.string.forestinfotool_no_subarea_entry_in_db, Toast.LENGTH_SHORT);
    		toast.show();
    		// This runs from onPostExecute, so the Handler is created on the UI thread and cancels
    		// the toast there after 650 ms.
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				toast.cancel();
    			}
    		}, toastShortenDisplayTime);
    	}
		// In single-show mode the tool ends whether or not the activity was started.
		if (singleShowMode) {
			finish();
		}
	}

	/**
	 * Wywolanie widoku (aktywnosci) przedstawiajacej forest info. 
	 */
	private void showForestInfoData(String dbPath, int arodesIntNum) {
		if (isRecycled()) return;
		Context viewContext = getMapView(false).getContext();
		Intent startIntent = createForestInfoActivityIntent(viewContext, arodesIntNum, dbPath);
		viewContext.startActivity(startIntent);
	}
	
	private void addGeometryToSelectionLayer(MultiPolygon geometry) {
        selectionMemoryLayer.addGeometry(geometry);
        invalidateMapView();
	}

	/**
	 * Converts 15 dip to pixels, then multiplies by the scale resolution of the current scale
	 * index. Example: at density 2.0 this gives 30 px; with a resolution of 0.5 the offset is 15
	 * map units, making a 30 × 30 search square.
	 */
	private float calcFingerOffset(MapViewSettings viewSettings) {
		DisplayMetrics metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
		double realScale = viewSettings.getMapReferenceSystem().getScaleResolution(viewSettings.getScaleIndex()); 
		float dipOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, metrics);
		return (float) (dipOffset * realScale);
	}
	
    private BaseSymbolizer getStyleForSelectionLayer() {
        switch (selectionLayerGeometryType) {
            case MULTIPOLYGON:
                return selectionStylePolygon;
                default:
                    throw new IllegalStateException(String.format("Unsupported geometry type: %s.", selectionLayerGeometryType));
        }
    }	
	
    private <T extends Geometry> void addSelectionMemoryLayer() {
        // Uses selectionLayerGeometryType, so that field must be set before this call, as
        // showSelectedRecord does.
        selectionMemoryLayer = getMapComponent().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType, getStyleForSelectionLayer());
    }	
	
	private void updateMapToolbarItems() {
		if (isRecycled()) {
			return;
		}
		// The buttons exist only outside single-show mode, and only that mode reaches this line
		// through setOperationMode.
		forestInfoImageButton.setSelected(toolMode == ToolMode.FOREST_INFO);
		panImageButton.setSelected(toolMode == ToolMode.PAN);
	}

	
	@Override
	public void onBackPressed() {
		// The back key stops the tool instead of leaving the screen.
		stopCustomTool();		
	}

}
