/*
 * Keeps a small set of goto points, held by MLasGotoPointService, mirrored as rows of an in-memory
 * point layer on the map, and lets the user pick, describe, hide, remove and select them. The
 * service's geometries are treated as WGS84 and reprojected to the current map SRID when the layer
 * is rebuilt, so layer rows and their tags carry map coordinates. Starting the component creates
 * the layer once, hooks map and view listeners and loads the rows; stopping unhooks them and
 * empties the layer. A single-finger tap near a visible point opens an options dialog. The
 * selected point drives an on-screen panel that shows azimuth and distance from the map centre and
 * is refreshed whenever the centre moves. The selected id is kept both in a field and in the
 * service, and list changes are announced to registered listeners.
 */
package pl.com.norveno.android.mapview.components;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPointService;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowGotoPointListDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointEditDescriptionDialog;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.drawings.MapViewDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Acts as a map view component with a start/stop lifecycle from StartableComponentBase, and as the
 * touch listener that turns taps on points into dialogs.
 */
public class GotoPointMapComponent extends StartableComponentBase implements MapViewComponent, View.OnTouchListener {
    /**
     * Called by raiseOnPointListChange after points are added, removed, re-described, removed
     * together or shown or hidden together. It is not called by setPointVisibility or
     * setSelectedPointId.
     */
    public static interface OnPointListChangeListener {
		public void onPointListChange();
	}

	private static final String GOTO_POINT_COLOR = "#2020FF";
	private static final String GOTO_POINT_BORDER_COLOR = "#000000";
	private static final int GOTO_POINT_OPACITY = 128;
	private static final float GOTO_POINT_SIZE = 14f;
	public static final float GOTO_POINT_BORDER_WIDTH = 2f;

	/**
	 * Selected-point style. Only the two selection symbols built from these constants are attached
	 * to the layer, so rows flagged as selected are drawn with them.
	 */
	private static final String SELECTED_GOTO_POINT_COLOR = "#80A0FF";
	private static final float SELECTED_GOTO_POINT_SIZE = 17f;
	
	/**
	 * Caps the list read from the service at three points. checkIfNewPointCanBeAdded refuses a new
	 * point once the service holds three, and onTouchDown ignores layer indices of three or more.
	 */
	private static final int MAX_GOTO_POINTS_LIMIT = 3;

	/**
	 * Tap radius in density-independent pixels. initializeSettings converts it to pixels, so at a
	 * density of 2.0 it becomes 32 px.
	 */
	private static final float SEARCH_DISTANCE_DIP = 16f;
	
	/**
	 * Below this distance between the selected point and the map centre, the info panel text is
	 * cleared rather than showing an azimuth. The distance is in the units that
	 * prepareGotoPointInfoText prints as metres.
	 */
	private static final double MIN_DISTANCE_TO_AZIMUTH_INFO = 2.0;
	
	private static final String TAG = GotoPointMapComponent.class.getSimpleName();
	private static final boolean DEBUG = false;

	private final MapComponent mapComponent;
	private final MLasGotoPointService gotoPointService;
	private final MapViewGotoPointDrawing gotoPointDrawing;
	
	/**
	 * Stays 0 until onMapChange reports a map SRID. While it is not positive, readGotoDataFromDb
	 * loads no points.
	 */
	private int mapSrid = 0;
	private MapViewSettings mapViewSettings = null;

	/**
	 * Created lazily on the first start and reused after a stop, which only clears it. A row's
	 * selected flag means the point is visible.
	 */
	private MemoryMapLayer<Point, MLasGotoPoint> pointsLayer = null;
	/**
	 * Held while the layer is created, cleared, rebuilt or has rows added or removed.
	 */
	private final Object pointsLayerLock = new Object();
	
	/**
	 * Magnifier settings saved by showMapMagnifier and restored on touch up. They are non-null
	 * only while a drag is in progress.
	 */
	private MapViewMagnifier.PreviewSource originalPreviewSource = null;
	private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;

	private Float searchDistancePix = null;
	
	/**
	 * Cached copy of the selection stored in the service. When it is non-null, drawArrow is true
	 * and the info panel is shown.
	 */
	private Integer selectedPointId = null;
	/**
	 * Converts map coordinates to WGS84 for the info panel's distance and bearing. It is null when
	 * the map itself is WGS84.
	 */
	private SRSTransformation srsTransformation = null;
	
	private final ArrayList<OnPointListChangeListener> pointListChangeListeners;
	
	/**
	 * Id of the point hit by the last ACTION_DOWN. It is reset together with the recorded screen
	 * point when the finger lifts.
	 */
	private Integer touchDownPointId = null;
	private final PointF touchDownScreenPoint = new PointF(-1, -1);
	
	private boolean touchDownSuccess = false;
	/**
	 * Becomes true once a drag passes the tap radius. It is reset on each touch down.
	 */
	private boolean touchMoveMode = false;
	
	private OnScreenInfoPanel gotoPointInfoPanel = null;
	private String gotoPointAzimuthInfoFormat;
	private String gotoPointDistanceInfoFormat;
	
	/**
	 * Highest pointNumber among the points, reloaded from the service and recomputed after adds
	 * and removals.
	 */
	private int maxPointNumber = 0;

	private float infoPanelMinWidthPix = 0.0f;
	private boolean isActive = false;
	/**
	 * Set by refreshPointsOnMap to whether the layer holds any rows. The drawing reads it through
	 * enableDrawing.
	 */
	private boolean enableGotoDrawing = false;
	
	/**
	 * Reads resource strings and sizes straight away through initializeComponent, so the map
	 * component's application context must already be available.
	 */
	public GotoPointMapComponent(MapComponent mapComponent) {
		this.mapComponent = mapComponent;

		this.gotoPointService = MLasGotoPointService.getInstance();
		this.gotoPointDrawing = new MapViewGotoPointDrawing(mapComponent, this);

		this.pointListChangeListeners = new ArrayList<OnPointListChangeListener>();
		
		initializeComponent();
	}
	
	@Override
	public boolean isComponentActive(){
		return isActive;
	}

	protected void initializeComponent() {
		initializeSettings();
	}

	public MapViewDrawing getGotoPointDrawing() {
		return this.gotoPointDrawing;
	}

	public String prepareShareUrl(int gotoPointId) {
	    MLasGotoPoint gotoPoint = gotoPointService.findPointById(gotoPointId);
	    String shareUrl;

	    try {
	    	String urlDescription = URLEncoder.encode(gotoPoint.description, "UTF-8");
	    	Coordinate location = gotoPoint.geometry.getCoordinate();
    		
	        shareUrl = String.format(
	                Locale.getDefault(),
	                mapComponent.getAppContext().getString(R.string.goto_share_url), 
		    		urlDescription + "@" + location.y + "," + location.x);
	    }catch(UnsupportedEncodingException e){
	        Log.e(TAG, "Returning empty url because cannot encode: "+e.getMessage());
	        shareUrl = "";
	    }
	
	    return shareUrl;
	}

	/**
	 * Returns the map component's current view. When allowNull is false, a missing view raises
	 * IllegalStateException instead of being returned.
	 */
	private MapView getMapView(boolean allowNull){
		MapView mapView = mapComponent.getMapView();
		if (!allowNull && mapView == null)
			throw new IllegalStateException("MapView cannot be a null reference.");
		return mapView;
	}
	
	private void invalidateMapView(){
		mapComponent.invalidateMapView();
	}

	public boolean drawArrow(){
		return selectedPointId != null;
	}
	
	public boolean enableDrawing(){
		return enableGotoDrawing;
	}
	
	/**
	 * Order matters here. View settings must be attached before updateGotoPointInfoPanel reads the
	 * map centre, and the rows must be loaded before getSelectedPoint can find the selected point
	 * in the layer. The listeners are registered only after the first load.
	 */
	@Override
	protected void startComponentInstance(Context context){
		if (pointsLayer == null)
			createGotoPointsLayer(mapComponent.getAppContext().getResources().getDisplayMetrics());
		updateMapViewSettings();
		
		readGotoDataFromDb();
		updateGotoPointInfoPanel();
		
		pointsLayer.setVisible(true);
		
		mapComponent.registerOnMapViewChangeListener(onMapViewChangeListener);
		mapComponent.registerOnMapChangeListener(onMapSchemaChangeListener);					

		isActive = true;

		super.startComponentInstance(context);
	}

	/**
	 * Unregisters the map listeners and empties and hides the layer while keeping the layer
	 * object. setMapViewSettings(null) detaches the centre listener, and the info panel is removed
	 * from its container.
	 */
	@Override
	public void stopComponentInstance(){
		mapComponent.unregisterOnMapViewChangeListener(onMapViewChangeListener);
		mapComponent.unregisterOnMapChangeListener(onMapSchemaChangeListener);

		synchronized (pointsLayerLock){
			if (pointsLayer != null){
				pointsLayer.setVisible(false);
				pointsLayer.clear();
			}
		}
		
		setMapViewSettings(null);
		if (gotoPointInfoPanel != null){
			mapComponent.getPanelsContainer().removePanel(gotoPointInfoPanel);
			gotoPointInfoPanel = null;
		}
		
		isActive = false;
		super.stopComponentInstance();
	}
	

	public Integer getSelectedPointId() {
		return this.selectedPointId;
	}

	/**
	 * Looks the selected id up in the layer, not in the service, so the returned point carries map
	 * coordinates. It returns null when the id is unset or not among the loaded rows.
	 */
	public MLasGotoPoint getSelectedPoint() {
		return this.selectedPointId != null ? findGotoPoint(selectedPointId.intValue()) : null;
	}

	private void initializeSettings() {
		Resources res = mapComponent.getAppContext().getResources();
		gotoPointAzimuthInfoFormat = res.getString(R.string.goto_point_tool_azimuth_info_format);
		gotoPointDistanceInfoFormat = res.getString(R.string.goto_point_tool_distance_info_format);
		infoPanelMinWidthPix = res.getDimensionPixelSize(R.dimen.goto_point_info_panels_min_width);
		
		DisplayMetrics dispMetrics = res.getDisplayMetrics();
		
		// applyDimension multiplies the dip value by the display density.
		searchDistancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEARCH_DISTANCE_DIP, dispMetrics);
	}

	/**
	 * Builds the point styles and registers a point memory layer with the map's temporal layers.
	 * Transformation is turned off because readGotoDataFromDb already stores geometries in map
	 * coordinates. Only the selection styles are added, and the layer starts hidden until
	 * startComponentInstance shows it.
	 */
	private void createGotoPointsLayer(DisplayMetrics dispMetrics) {
		// jednorazowe tworzenie layera i jego style

		PointSymbolizer pointFillSymbol = new PointSymbolizer(null, 0.0f, 2.1474836E09F);
		pointFillSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		pointFillSymbol.setPointColor(GOTO_POINT_COLOR);
		pointFillSymbol.setPointSize(GOTO_POINT_SIZE, dispMetrics);
		pointFillSymbol.setPointOpacity(GOTO_POINT_OPACITY);

		PointSymbolizer pointBorderSymbol = new PointSymbolizer(null, 0.0f, 2.1474836E09F);
		pointBorderSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		pointBorderSymbol.setPointColor(GOTO_POINT_BORDER_COLOR);
		pointBorderSymbol.setPointSize(GOTO_POINT_SIZE, dispMetrics);
		pointBorderSymbol.setMarksBorderWidth(GOTO_POINT_BORDER_WIDTH, dispMetrics);

		final PointSymbolizer selectedPointFillSymbol = new PointSymbolizer(null, 0.0f, 2.1474836E09F);
		selectedPointFillSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		selectedPointFillSymbol.setPointColor(SELECTED_GOTO_POINT_COLOR);
		selectedPointFillSymbol.setPointSize(SELECTED_GOTO_POINT_SIZE, dispMetrics);
		selectedPointFillSymbol.setPointOpacity(GOTO_POINT_OPACITY);

		final PointSymbolizer selectedPointBorderSymbol = new PointSymbolizer(null, 0.0f, 2.1474836E09F);
		selectedPointBorderSymbol.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		selectedPointBorderSymbol.setPointColor(GOTO_POINT_BORDER_COLOR);
		selectedPointBorderSymbol.setPointSize(SELECTED_GOTO_POINT_SIZE, dispMetrics);
		selectedPointBorderSymbol.setMarksBorderWidth(GOTO_POINT_BORDER_WIDTH, dispMetrics);

		synchronized (pointsLayerLock) {
			pointsLayer = mapComponent.getTemporalLayers().addMemoryLayer(GeometryType.POINT, null);
			pointsLayer.setDoNotTransform(true);

			//// ustawienie styli dla zaznaczenia obiektów na warstwie
			pointsLayer.addSelectionStyle(selectedPointFillSymbol);
			pointsLayer.addSelectionStyle(selectedPointBorderSymbol);
			
			pointsLayer.setVisible(false);
		}			
	}
	
	public int getMaxPointNumber(){
		return maxPointNumber;
	}
	
	public int getMaxGotoPointsLimit(){
		return MAX_GOTO_POINTS_LIMIT;
	}
	
	/**
	 * Always false, so onTouchMove returns at once, drag mode never starts and onTouchUp always
	 * opens the options dialog for a hit point.
	 */
	public boolean isTouchMoveAllowed(){
		return false;
	}
	
	/**
	 * Acts only when the SRID really changes. It rebuilds the map-to-WGS84 transformation and then
	 * reloads the points in the new SRID.
	 */
	public void onMapChange(int newMapCrs) {
		if (mapSrid != newMapCrs) {
			mapSrid = newMapCrs;
			updateSRSTransformation();
			refreshPointsOnMap();
		}
	}
	
	/**
	 * Reloads everything in dependency order: view settings, then rows, then the panel. The
	 * drawing flag is computed after the reload so it reflects the fresh row count.
	 */
	public void refreshPointsOnMap() {
		updateMapViewSettings();
		readGotoDataFromDb();
		updateGotoPointInfoPanel();
		enableGotoDrawing = getGotoPointsCount() > 0;
		invalidateMapView();
	}

	/**
	 * Comes straight from the service with the same limit, in service coordinates rather than the
	 * layer's map coordinates.
	 */
	public List<MLasGotoPoint> getGotoPointsList(){
		return gotoPointService.selectAllPoints(getMaxGotoPointsLimit());
	}

	/**
	 * Handles only single-pointer gestures. The finally block resets the touch state on ACTION_UP
	 * even if handling throws, so the next gesture cannot reuse a stale point id.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;

		if (pointsLayer != null && event.getPointerCount() == 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownSuccess = onTouchDown(event.getX(), event.getY());
				handled = touchDownSuccess;
				break;
			case MotionEvent.ACTION_MOVE:
				handled = onTouchMove(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				try {
					handled = onTouchUp(event.getX(), event.getY());
				}
				finally {
					touchDownSuccess = false;
					touchDownPointId = null;
					touchDownScreenPoint.set(-1, -1);
				}
				break;
			default:
				break;
			}
		}

		return handled;
	}

	/**
	 * Reloads maxPointNumber and the selected id from the service every time. The layer is cleared
	 * and refilled only when the service returns at least one point. Points that do not fit the
	 * map's reference system are skipped. Visible points are added as selected rows.
	 */
	private void readGotoDataFromDb() {
		List<MLasGotoPoint> pointsList;
		if (mapSrid > 0) {
			pointsList = gotoPointService.selectAllPoints(getMaxGotoPointsLimit());
		} else {
			pointsList = new ArrayList<MLasGotoPoint>();
		}
		
		maxPointNumber = gotoPointService.getMaxPointNumber();
		selectedPointId = gotoPointService.getSelectedPointId();

		if (!pointsList.isEmpty()) {
			synchronized (pointsLayerLock){
				pointsLayer.clear();
				
				SRSTransformation transformation = null;
				if (mapSrid != SpatialReferenceSystem.WGS84.srid){
					// A fresh WGS84-to-map transformation is built for each load. It stays null
					// when the map is already WGS84.
					transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, mapSrid);
				}

				for (MLasGotoPoint gotoPoint : pointsList) {
					if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(gotoPoint.geometry, mapSrid)) {
						int pointIndex;
						if (transformation != null){
							// The copy keeps every attribute but reprojects the geometry, so the
							// row tag and the row geometry agree in map coordinates.
							MLasGotoPoint transformedPoint = new MLasGotoPoint(
									gotoPoint.gotoPointId,
									gotoPoint.description,
									gotoPoint.createTimestamp,
									transformation.getTransformation().transform(gotoPoint.geometry),
									gotoPoint.visible,
									gotoPoint.pointNumber);
							pointIndex = pointsLayer.addLayerRow(new MemoryMapLayerRow<Point, MLasGotoPoint>(transformedPoint.geometry, transformedPoint));
						}else{
							pointIndex = pointsLayer.addLayerRow(new MemoryMapLayerRow<Point, MLasGotoPoint>(gotoPoint.geometry, gotoPoint));
						}
						
						if (gotoPoint.visible)
							pointsLayer.setRowSelected(pointIndex, true);
					}
				}				
			}
		}
	}
	
	/**
	 * The tap radius doubles as the drag threshold. With 32 px, a move of 40 px from the
	 * touch-down point enters drag mode, shows the magnifier and then moves the point in the layer
	 * only, without saving it.
	 */
	private boolean onTouchMove(float x, float y){
		if (!isTouchMoveAllowed())
			return false;
		
		if (!touchDownSuccess)
			return false;
		if (touchDownPointId == null)
			return false;
		
		if (!touchMoveMode){
			float moveDistance = (float)GeometryUtility.distance(
					touchDownScreenPoint.x, touchDownScreenPoint.y,
					x, y);

			if (moveDistance > this.searchDistancePix){
				touchMoveMode = true;
				showMapMagnifier(getMapView(false));
			}
		}
		
		if (touchMoveMode){
			moveGotoPointOnScreen(touchDownPointId, x, y, false);
		}
		
		return true;
	}
	
	/**
	 * Restores the magnifier first, tolerating a missing view. A finished drag saves the final
	 * position; a plain tap opens the options dialog. The result is false when the touch down hit
	 * no point.
	 */
	private boolean onTouchUp(float x, float y){
		boolean handled = true;

		restoreMapMagnifier(getMapView(true));
		
		if (touchDownPointId == null){
			handled = false;
		}else{
			if (touchMoveMode){
				moveGotoPointOnScreen(touchDownPointId, x, y, true);
			}else{
				showPointOptionsDialog(touchDownPointId);
			}
		}
		
		return handled;
	}
	
	/**
	 * Restores only when something was saved, then forgets the saved values so a second call does
	 * nothing.
	 */
	private void restoreMapMagnifier(MapView mapView){
			if (mapView != null && (originalVisibilityMode != null || originalPreviewSource != null)){
				MapViewMagnifier magnifier = mapView.getMagnifier();
				magnifier.setVisibilityMode(originalVisibilityMode);
				magnifier.setPreviewSource(originalPreviewSource);
				originalVisibilityMode = null;
				originalPreviewSource = null;
			}
	}
	
	/**
	 * Remembers the magnifier's current mode and source before switching it to a visible preview
	 * at the touch point.
	 */
	private void showMapMagnifier(MapView mapView){
		MapViewMagnifier magnifier = mapView.getMagnifier();
		originalPreviewSource = magnifier.getPreviewSource();
		originalVisibilityMode = magnifier.getVisibilityMode();
		
		magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
	}
	
	/**
	 * A true result means the description dialog was opened, not that a point already exists. The
	 * refresh here runs before this path adds any point.
	 */
	public boolean addScreenPointAndSelect(float x, float y){
		if (!addGotoPointOnScreen(x, y)){
			return false;
		}else{
			refreshPointsOnMap();
			return true;
		}
	}
	
	/**
	 * Counts every point in the service, hidden ones included. The warning toast is posted to the
	 * main looper, so the check can run on any thread.
	 */
	public boolean checkIfNewPointCanBeAdded(){
		if (gotoPointService.getAllPointCount() >= getMaxGotoPointsLimit()){
			Handler handler = new Handler(mapComponent.getAppContext().getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mapComponent.getAppContext(),
							R.string.goto_point_tool_warning_cannot_add_more_points,
							Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		
		return true;
	}
	
	/**
	 * When the limit is reached, the points list dialog is opened instead and false is returned.
	 * Otherwise a JTS point tagged with the map SRID goes to the description dialog, committed
	 * with state loss allowed so it can open after the activity state was saved.
	 */
	private boolean addGotoPointFromMap(MapPoint mapLocation, boolean selectNewPoint){
		if (mapLocation == null)
			throw new IllegalArgumentException("Map location cannot be a null reference.");
		
		if (!checkIfNewPointCanBeAdded()){
			MapView mapView = getMapView(false);
			
			ShowGotoPointListDialogCommand dialogCmd = new ShowGotoPointListDialogCommand(mapView.getFragmentManager());
			dialogCmd.executeCommand();
			
			return false;
		}
		
		Point newMapPoint = JtsGeometryHelper.createPoint(mapLocation);
		newMapPoint.setSRID(mapSrid);

		MapView mapView = getMapView(false);

		FragmentManager fm = mapView.getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		GotoPointEditDescriptionDialog editDialog = new GotoPointEditDescriptionDialog();
		editDialog.setupAddNew(newMapPoint, selectNewPoint);
		trans.add(editDialog, GotoPointEditDescriptionDialog.TAG);
		trans.commitAllowingStateLoss();

		return true;
	}
	
	private boolean addGotoPointOnScreen(float x, float y) {
		MapPoint newPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		return addGotoPointFromMap(newPoint, true);
	}

	/**
	 * Stores a visible point through the service in the given SRID and then appends it to the
	 * layer. When the layer does not exist yet, the point is only stored, with no refresh and no
	 * listener call. The refresh at the end rebuilds the rows from the service anyway.
	 */
	public void addGotoPoint(Point mapPoint, String description, int srid, Integer pointNumber, boolean selectNewPoint) {
		Date createDate = new Date();
		MLasGotoPoint newGotoPoint = this.gotoPointService.insertPoint(mapPoint, srid, description, createDate, true, pointNumber);

		if (pointsLayer != null){
			synchronized (pointsLayerLock)	{
				int newIndex = pointsLayer.addLayerRow(new MemoryMapLayerRow<Point, MLasGotoPoint>(mapPoint, newGotoPoint));
				pointsLayer.setRowSelected(newIndex, newGotoPoint.visible);
				
				if (selectNewPoint){
					setSelectedPointId(newGotoPoint.gotoPointId);
				}
			}
			
			if (pointNumber != null && pointNumber.intValue() > maxPointNumber){
				maxPointNumber = pointNumber.intValue();
			}
			
			refreshPointsOnMap();
			
			raiseOnPointListChange();
		}
	}

	/**
	 * Same as the full overload, using the current map SRID.
	 */
	public void addGotoPoint(Point mapPoint, String description, Integer pointNumber, boolean selectNewPoint) {
		addGotoPoint(mapPoint, description, mapSrid, pointNumber, selectNewPoint);
	}

	/**
	 * Converts screen pixels to map coordinates and tags the point with the map SRID before
	 * updating it.
	 */
	private void moveGotoPointOnScreen(int pointId, float x, float y, boolean saveToDb) {
		MapPoint movedPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		Point mapMovedPoint = JtsGeometryHelper.createPoint(movedPoint);
		mapMovedPoint.setSRID(mapSrid);

		setPointGeometry(pointId, mapMovedPoint, saveToDb);		
	}

	public int getVisiblePointCount(){
		return gotoPointService != null
				?gotoPointService.getVisiblePointCount()
				:0;
	}
	
	/**
	 * With saveToDb, the service is updated and the row is replaced by the point the service
	 * returns. Without it, only the layer geometry changes, which serves the live drag preview. A
	 * point missing from the layer is skipped in both cases.
	 */
	private void setPointGeometry(int pointId, Point mapMovedPoint, boolean saveToDb) {
		int pointIndex = findGotoPointIndex(pointId);

		if (saveToDb) {
			gotoPointService.updatePointGeometry(pointId, mapMovedPoint, mapSrid);

			if (pointIndex >= 0) {
				MLasGotoPoint gotoPoint = gotoPointService.findPointById(pointId);
				pointsLayer.setRow(pointIndex, new MemoryMapLayerRow<Point, MLasGotoPoint>(gotoPoint.geometry, gotoPoint));
			}
		}
		else if (pointIndex >= 0) {
			pointsLayer.setGeometry(pointIndex, mapMovedPoint);
		}
		
		invalidateMapView();
	}

	/**
	 * Updates the service, replaces the row with the stored point, rebuilds the layer and then
	 * notifies listeners.
	 */
	public void setPointDescription(int pointId, String description) {
		int pointIndex = findGotoPointIndex(pointId);

		gotoPointService.updatePointDescription(pointId, description);

		if (pointIndex >= 0) {
			MLasGotoPoint gotoPoint = gotoPointService.findPointById(pointId);
			pointsLayer.setRow(pointIndex, new MemoryMapLayerRow<Point, MLasGotoPoint>(gotoPoint.geometry, gotoPoint));
		}

		refreshPointsOnMap();
		invalidateMapView();
		
		raiseOnPointListChange();
	}

	/**
	 * Returns false when the layer is missing or empty. Otherwise it returns true as soon as the
	 * dialog is shown. runAfterRemove runs only after the user confirms and removePoint succeeds.
	 */
	public boolean showRemovePointDialog(final int pointId, final Runnable runAfterRemove){
		if (pointsLayer == null || pointsLayer.getRowsCount() == 0) // warstwa nie zainicjalizowana lub pusta
			return false;
        
        MLasGotoPoint gotoPoint = gotoPointService.findPointById(pointId);
        
        MapView mapView = getMapView(false);
        Context context = mapView.getContext();
        
        String dialogMessage = String.format(context.getString(R.string.goto_point_tool_question_remove_point_format), gotoPoint.description);
        
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_help)
                .setTitle(R.string.dialog_title_remove)
                .setMessage(dialogMessage)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                        R.string.remove, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (removePoint(pointId)){
                                	if (runAfterRemove != null){
                                		runAfterRemove.run();
                                	}
                                }
                            }
                        }
                        ).create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

		return true;
    }
	

	/**
	 * The option order is fixed and must match the indices in onClick: 0 toggles the selection, 1
	 * edits the description, 2 asks to remove the point. The first label depends on whether the
	 * point is already selected.
	 */
	private void showPointOptionsDialog(final int pointId) {
	    final MapView mapView = getMapView(false);
	    Context context = mapView.getContext();
	    
		final boolean isPointSelected = NumberUtils.equals(selectedPointId, pointId);
		
		String[] dialogOptions = {
				!isPointSelected 
				? context.getString(R.string.goto_point_tool_point_option_set_selected)
				: context.getString(R.string.goto_point_tool_point_option_deactivate_goto),
				context.getString(R.string.goto_point_tool_point_option_change_description),
				context.getString(R.string.goto_point_tool_point_option_remove)
		};
		
		MLasGotoPoint gotoPoint = findGotoPoint(pointId); 

		String dialogTitle = String.format(
				context.getString(R.string.goto_point_tool_point_options_title_format),
				gotoPoint.description);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(dialogTitle)
				.setItems(dialogOptions, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// aktywacja/deaktywacja pomiaru GoTo
							if (!isPointSelected) {
								setSelectedPointId(pointId);								
							}
							else{									
								setSelectedPointId(null);
							}
							break;
						case 1:
							// edycja opisu punktu w bazie
							showEditPointDescriptionDialog(mapView.getFragmentManager(), pointId);
							break;
						case 2:
							showRemovePointDialog(pointId, null);
							break;
						default:
							throw new IllegalArgumentException(
									String.format("Unsupported value of which=%d", which));
						}
					}
				}
						).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Returns false when the id is not among the layer rows. Otherwise it queues the edit dialog
	 * pre-filled with the current description.
	 */
	public boolean showEditPointDescriptionDialog(FragmentManager fm, int pointId){
		MLasGotoPoint gotoPoint = findGotoPoint(pointId);
		if (gotoPoint == null){
			return false;
		}
		
		GotoPointEditDescriptionDialog editDialog = new GotoPointEditDescriptionDialog();
		editDialog.setUpdateParams(pointId, gotoPoint.description);
		

		FragmentTransaction trans = fm.beginTransaction();
		trans.add(editDialog, GotoPointEditDescriptionDialog.TAG);
		trans.commitAllowingStateLoss();
		
		return true;
	}

	/**
	 * Deletes every point from the service, drops the selection and empties the layer before
	 * rebuilding it and notifying listeners.
	 */
	public void removeAllPoints() {
		gotoPointService.deleteAllPoints();

		synchronized (pointsLayerLock){
			selectedPointId = null;
			
			pointsLayer.clear();
			
			maxPointNumber = 0;
		}
		
		refreshPointsOnMap();
		
		raiseOnPointListChange();
	}

	/**
	 * The point is deselected first so the service and info panel drop it before it is deleted.
	 * Once the row is removed, maxPointNumber is rescanned only if the removed point had a number;
	 * for example, removing 7 from numbers 1, 4, 7 leaves 4. The result is true even when the row
	 * was missing.
	 */
	private boolean removePoint(final int pointId){
		if (NumberUtils.equals(selectedPointId, pointId))
			setSelectedPointId(null);
		
		gotoPointService.deletePoint(pointId);
		
		MLasGotoPoint removedPoint = null;
		synchronized (pointsLayerLock){
			int pointIndex = findGotoPointIndex(pointId);
			if (pointIndex < 0){
				Log.w(TAG, String.format("removeGoToPoint(%d) - pointIndex was not found!", pointId));
				return true;
			}

			removedPoint = pointsLayer.getRow(pointIndex).tag;

			pointsLayer.remove(pointIndex);
			
			if (pointsLayer.getRowsCount() == 0){
				maxPointNumber = 0;
			}else{
				if (removedPoint.pointNumber != null){
					maxPointNumber = 0;
					
					for (MemoryMapLayerRow<Point, MLasGotoPoint> row : pointsLayer.getRows()){
						MLasGotoPoint point = row.tag;
						if (point.pointNumber != null && point.pointNumber > maxPointNumber){
							maxPointNumber = point.pointNumber;
						}
					}
				}
			}
		}
		
		refreshPointsOnMap();
		
		raiseOnPointListChange();
		
		return true;
	}


	/**
	 * Returns the row's tag, in map coordinates, or null when the id is not in the layer.
	 */
	private MLasGotoPoint findGotoPoint(int pointId) {
		int pointIndex = findGotoPointIndex(pointId);
		if (pointIndex < 0 || !pointsLayer.containsElement(pointIndex))
			return null;

		return pointsLayer.getRow(pointIndex).tag;
	}

	/**
	 * Counts positions in the layer's row iteration order and uses that position as the layer
	 * index. The result is -1 when no row carries the id.
	 */
	private int findGotoPointIndex(int pointId) {
		int pointIndex = -1;

		for (MemoryMapLayerRow<Point, MLasGotoPoint> p : pointsLayer.getRows()) {
			pointIndex++;
			if (NumberUtils.equals(p.tag.gotoPointId, pointId))
				return pointIndex;
		}

		return -1;
	}

	/**
	 * Does nothing when the id is unchanged. Selecting a hidden point also makes it visible. The
	 * panel and the view are updated only when the map component is initialized and view settings
	 * are attached.
	 */
	public void setSelectedPointId(Integer pointId) {
		if (!NumberUtils.equals(this.selectedPointId, pointId)){
			this.gotoPointService.setSelectedPointId(pointId);
			this.selectedPointId = pointId;
			if (selectedPointId != null){
				MLasGotoPoint point = findGotoPoint(selectedPointId);
				if (point != null && !isPointVisible(pointId)){
					setPointVisibility(pointId, true);
				}
			}
			
			if (mapComponent.isInitialized() && this.mapViewSettings != null){
				updateGotoPointInfoPanel();
				invalidateMapView();
			}
		}
	}

	/**
	 * Hiding the selected point first clears the selection in both the service and the field and
	 * updates the panel. The layer row's flag is then set from the stored visibility.
	 */
	public void setPointVisibility(int pointId, boolean visible) {
		boolean wasVisible = isPointVisible(pointId);
		if (wasVisible != visible) {
			if (!visible && selectedPointId != null && selectedPointId.intValue() == pointId){
				this.gotoPointService.setSelectedPointId(null);
				this.selectedPointId = null;
				updateGotoPointInfoPanel();
			}
			int pointIndex = findGotoPointIndex(pointId);
			
			this.gotoPointService.updatePointVisible(pointId, visible);
			MLasGotoPoint gotoPoint = this.gotoPointService.findPointById(pointId);
			if (pointIndex >= 0)
				pointsLayer.setRowSelected(pointIndex, gotoPoint.visible);
			
			invalidateMapView();
		}
	}

	/**
	 * Centres on the layer geometry, which is already in map coordinates, and redraws only if the
	 * map reports that it moved.
	 */
	public void centerToPointOnMap(int pointId) {
		int pointIndex = findGotoPointIndex(pointId);
		if (pointIndex < 0)
			return;

		Point mapPoint = pointsLayer.getGeometry(pointIndex);
		if ( mapComponent.centerMapTo(mapPoint.getX(), mapPoint.getY()) )
			invalidateMapView();
	}

	/**
	 * Converts the pixel tap radius to a map distance at the current zoom and looks for the
	 * nearest visible row within it. A hit counts only when its layer index is below the point
	 * limit. The screen position is recorded in every case as the reference for a later drag.
	 */
	private boolean onTouchDown(float x, float y) {
		touchMoveMode = false;
		
		MapViewSettings viewSettings = mapComponent.getMapViewSettings();
		
		double searchRange = viewSettings.mapOffsetFromScreenOffset(this.searchDistancePix);

		MapPoint searchMapPoint = viewSettings.mapCoordsFromScreenCoords(x, y);

		if (pointsLayer == null)
			throw new IllegalStateException("GoTo points layer cannot be a null reference.");
		if (searchMapPoint == null)
			throw new IllegalStateException("Search point cannot be a null reference.");

		Integer pointIndex = pointsLayer.findNearestGeometryIndexInRange(
				searchMapPoint.x, searchMapPoint.y, 
				searchRange,
				visiblePointRowFilter);

		touchDownScreenPoint.set(x, y);
		
		if (pointIndex != null && pointIndex.intValue() < getMaxGotoPointsLimit()) {
			touchDownPointId = pointsLayer.getRow(pointIndex).tag.gotoPointId;
			return true;
		}

		touchDownPointId = null;
		return false;
	}
	
	/**
	 * Builds a map-to-WGS84 transformation, the opposite direction to the one used when loading
	 * rows, for measuring on WGS84 coordinates.
	 */
	private void updateSRSTransformation(){
		if (mapSrid != SpatialReferenceSystem.WGS84.srid){
			srsTransformation = new SRSTransformation(mapSrid, SpatialReferenceSystem.WGS84.srid);
		}else{
			srsTransformation = null;
		}
	}
	
	/**
	 * Needs attached view settings whenever a point is selected, because it measures from the
	 * selected point to the map centre. Both coordinates are moved to WGS84 first when the map
	 * uses another SRID. A distance of 1.5 clears the text; 1534.2 shows "1.5 km".
	 */
	private void updateGotoPointInfoPanel(){
		MLasGotoPoint selectedGotoPoint = getSelectedPoint();

		if (selectedGotoPoint == null){
			if (gotoPointInfoPanel != null){
				mapComponent.getPanelsContainer().removePanel(gotoPointInfoPanel);
				gotoPointInfoPanel = null;
			}
		}else{
			if (gotoPointInfoPanel == null){
				gotoPointInfoPanel = mapComponent.getPanelsContainer().newPanel();
				gotoPointInfoPanel.setMinWidthInPix(infoPanelMinWidthPix);
			}

			Coordinate centerPoint = JtsGeometryHelper.createCoordinate(mapViewSettings.getMapCenter());
			
			Coordinate selectedPoint = JtsGeometryHelper.createCoordinate(selectedGotoPoint.geometry);

			if (srsTransformation != null){
				centerPoint = srsTransformation.getTransformation().transform(centerPoint);
				selectedPoint = srsTransformation.getTransformation().transform(selectedPoint);
			}

			DistanceBearing distanceBearing = MeasureHelper.calcAzimuthAndDistance(selectedPoint, centerPoint);
			
			if (distanceBearing.distance < MIN_DISTANCE_TO_AZIMUTH_INFO){
				gotoPointInfoPanel.setText(null);
			}else{
				String pointInfoText = prepareGotoPointInfoText(distanceBearing);
				gotoPointInfoPanel.setText(pointInfoText);
			}
		}
	}
	
	/**
	 * Converts the bearing from radians to degrees. Distances above 999 are shown in kilometres
	 * with one decimal, so 1000.4 becomes "1.0 km". Smaller ones are truncated to whole metres, so
	 * 999.7 becomes "999 m". Locale.ENGLISH keeps a dot as the decimal separator.
	 */
	private String prepareGotoPointInfoText(DistanceBearing distanceBearing){
		double azimuthInDeg = Math.toDegrees(distanceBearing.bearing);
		
		double metricDistance = distanceBearing.distance;
		
		String distanceInfo;
		
		if (metricDistance > 999.0){
			distanceInfo = String.format(Locale.ENGLISH, "%.1f km", metricDistance / 1000);
		} else {
			distanceInfo = String.format(Locale.ENGLISH, "%d m", (int)metricDistance);
		}
		
		String infoText = 
				String.format(gotoPointAzimuthInfoFormat, azimuthInDeg)
				+ StringUtils.NEW_LINE
				+ String.format(gotoPointDistanceInfoFormat, distanceInfo);
			
		return infoText;
	}
	
	private void updateMapViewSettings(){
		this.setMapViewSettings(mapComponent.getMapViewSettings());
	}
	
	/**
	 * Moves the centre listener from the old settings to the new ones, so it is registered at most
	 * once. Passing null only detaches it.
	 */
	private void setMapViewSettings(MapViewSettings settings){
		if (this.mapViewSettings != settings){
			if (this.mapViewSettings != null){
				this.mapViewSettings.removeOnRealCenterChangeListener(this.viewSettingsOnRealCenterChangeListener);
			}
			this.mapViewSettings = settings;
			if (this.mapViewSettings != null){
				this.mapViewSettings.addOnRealCenterChangeListener(this.viewSettingsOnRealCenterChangeListener);
			}
		}
	}

	/**
	 * Accepts only selected rows, which are the visible points, for hit tests and extent searches.
	 */
	private final MemoryMapLayer.RowFilter<Point, MLasGotoPoint> visiblePointRowFilter = new MemoryMapLayer.RowFilter<Point, MLasGotoPoint>() {
		@Override
		public boolean accept(MemoryMapLayerRow<Point, MLasGotoPoint> row){
			return row.isSelected();
		}
	};
	
	/**
	 * Reads the layer's selected flag rather than the service. Ids not in the layer count as
	 * hidden.
	 */
	public boolean isPointVisible(Integer pointId){
		for (MemoryMapLayerRow<Point, MLasGotoPoint> row : pointsLayer.getRows()){
			if (NumberUtils.equals(row.tag.gotoPointId, pointId)){
				return row.isSelected();
			}
		}
		
		return false;
	}
	
	/**
	 * Reprojects the given coordinates to the map SRS unless it is the same SRS object, then
	 * offers the point through the add dialog without selecting it.
	 */
	public boolean addRealCoords(SpatialReferenceSystem srs, double x, double y){
		SpatialReferenceSystem mapSrs = mapComponent.getMapViewSettings().getMapReferenceSystem().getSRS();
		MapPoint newPoint = new MapPoint(x, y);
		
		if (srs != mapSrs){
			newPoint = new SRSTransformation(srs, mapSrs).transform(newPoint);
		}
		
		return addGotoPointFromMap(newPoint, false);
	}
	
	public void addOnPointListChangeListener(OnPointListChangeListener listener){
		pointListChangeListeners.add(listener);
	}
	
	public boolean removeOnPointListChangeListener(OnPointListChangeListener listener){
		return pointListChangeListeners.remove(listener);
	}
	
	/**
	 * Calls the listeners in the order they were registered.
	 */
	private void raiseOnPointListChange(){
		for (OnPointListChangeListener listener : pointListChangeListeners){
			listener.onPointListChange();
		}
	}

	public Collection<MemoryMapLayerRow<Point, MLasGotoPoint>> selectVisiblePointsInExtent(MapExtent mapExtent) {
		return pointsLayer.searchWithinExtent(mapExtent, visiblePointRowFilter);
	}

	/**
	 * Hiding every point also clears the selection. The rows are reloaded, but the info panel is
	 * not updated here.
	 */
	public void setAllPointsVisibility(boolean visible) {
		gotoPointService.updateAllPointsVisible(visible);
		
		if (!visible){
			gotoPointService.setSelectedPointId(null);
			selectedPointId = null;
		}
		
		readGotoDataFromDb();
		invalidateMapView();
		raiseOnPointListChange();
	}
	
	public int getGotoPointsCount(){
		return pointsLayer.getRowsCount();
	}

	// local event listeners:
	public final MapComponent.OnMapChangeListener onMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int newMapCrs) {
			GotoPointMapComponent.this.onMapChange(newMapCrs);
			updateMapViewSettings();
		}
	};

	private final MapComponent.OnMapViewChangeListener onMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView mapView) {
			updateMapViewSettings();
		}
	};
	
	/**
	 * Keeps the azimuth and distance text current while the map is panned.
	 */
	private final MapViewSettings.OnRealCenterChangeListener viewSettingsOnRealCenterChangeListener = new MapViewSettings.OnRealCenterChangeListener() {
		@Override
		public void onRealCenterChange(MapPoint center) {
			updateGotoPointInfoPanel();
		}
	};
}
