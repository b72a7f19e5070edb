/*
 * Runs map startup on its own thread. run optionally initializes the databases, resolves which map
 * to show, passes its attribution to the listener, stores a changed selection in AppProperties,
 * derives a start extent and scale from the last saved view, and starts the map component. The
 * listener gets onLoadFinish when the map started, or when a load failure left the current map
 * running. It gets cleanupFinish when the map was missing or the thread was interrupted.
 * Subclasses hook in through onBeforeLoader and onAfterLoader.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoader extends Thread {
    static final String TAG = MapLoader.class.getSimpleName();
    static final boolean LOAD_STYLES_FROM_SD = false;
    static final boolean DEBUG = false;
    private final MetaDatabaseHelper helper;
    private OnLoadFinishListener loadFinishListener;
    private MapView mapView;
    protected final MLasMainActivity activity;
    /**
     * -1 means no specific map was requested; run overwrites it with the selected map id.
     */
    private int requestedMapId;
    private final boolean initializeDatabases;

    public MapLoader(MetaDatabaseHelper helper, MapView mapView, OnLoadFinishListener loadFinishListener, DisplayMetrics metrics, MLasMainActivity activity, boolean initializeDatabases, int mapId) {
        this.loadFinishListener = loadFinishListener;
        this.mapView = mapView;
        this.activity = activity;
        this.helper = helper;
        this.requestedMapId = mapId;
        this.initializeDatabases = initializeDatabases;
    }

    @Override
    public void run() {
        // Hooks run inside run: onBeforeLoader before initDb, and onAfterLoader only when loading
        // ended without an interrupt.
        onBeforeLoader(initializeDatabases);
        initDb();
        Map requestedMap = null;
        // -1 keeps the currently selected map, whose attribution is handed on all the same.
        if(requestedMapId == -1) {
        	requestedMapId = AppProperties.getInstance().getSelectedMapId();
        }
        // A value still at -1 here means no map is selected yet, so the lookup is skipped and the
        // stored CRS and saved view are used as they are.
        if(requestedMapId != -1) {
        	try {
        		requestedMap = helper.getDaoFor(Map.class).queryForId(requestedMapId);
        		if(requestedMap == null) {
        			throw new IllegalStateException("Requested map not found: " + requestedMapId);
        		}
        		String attribution = requestedMap.getAttribution(); 
        		// An empty map attribution falls back to the attribution of the map's first WMS
        		// layer.
        		if(StringUtils.isNullOrEmpty(requestedMap.getAttribution())){
        			attribution = QueryHelper.getAttributionOfFirstLayerByType(helper, requestedMap.getId(), Layer.LayerType.WMS);
        		}
        		loadFinishListener.setMapAttribution(attribution);
        	} catch(SQLException ex) {
        		// Once the map component has started, a failed lookup keeps the current map and
        		// finishes with its CRS. Before that, the IllegalStateException thrown here is not
        		// caught by the sibling catch below and leaves run.
        		if(mapView.getMapComponent().isStartedComponent()) {
        			Log.e(TAG, "Cannot load requested map, leaving current: " + ex.getMessage());
        			loadFinishListener.onLoadFinish(AppProperties.getInstance().getSelectedMapCrs());
        		} else {
        			throw new IllegalStateException("Cannot initialize map, perhaps you tried downgrading the database?");
        		}
        		return;
        	} catch(IllegalStateException ex) {
        		// Reached when the requested id has no map: the listener is told to clean up and
        		// nothing is started.
        		Log.w(TAG, "Error while initializing map: " + ex.getMessage());
        		loadFinishListener.cleanupFinish();
        		return;
        	}
        }
        
        // requestedMap is non-null here, since an id other than -1 either loaded a map or returned
        // above. Switching maps marks styles for refresh and stores the new id and CRS before the
        // start parameters are derived from them.
        if(requestedMapId != -1 && requestedMapId != AppProperties.getInstance().getSelectedMapId()) {
        	StyleSet.getInstance().setStylesNeedsRefresh(true);
        	AppProperties.getInstance().setSelectedMapId(requestedMap.getId());
        	AppProperties.getInstance().setSelectedMapCrs(requestedMap.getCrs());
        }
        
        int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
        OnLoadFinishArgs loaderArgs = getMapLocationParams(mapCrs);
        // Thread.interrupted clears the flag, so the second check below sees only interrupts that
        // arrive during startMap and runPendingTasks.
        if (Thread.interrupted()) {
            loadFinishListener.cleanupFinish();
        } else {
        	try {
        		// An IllegalStateException from startMap is only logged, and loading still goes on
        		// to the listener callbacks.
        		mapView.getMapComponent().startMap(helper, loaderArgs.mapExtent, loaderArgs.estimatedScale, mapCrs);
			} catch(IllegalStateException ex) {
				Log.w(TAG, "Attempted to initialize map with destroyed activity");
			}
            
            if (initializeDatabases) {
            	mapView.getMapComponent().runPendingTasks();
            }
            
            if (!Thread.interrupted()) {
                onAfterLoader(initializeDatabases);
                loadFinishListener.onLoadFinish(mapCrs);
            } else {
                loadFinishListener.cleanupFinish();
            }
        }
    }
    
    /**
     * Called before the main, long running, thread. Good moment to show things
     * which could take some time to compute.
     */
    protected void onBeforeLoader(boolean initDb) {

    }

    /**
     * Called after the main thread. Good moment to hide things shown on
     * {@link #onBeforeLoader(boolean)}
     */
    protected void onAfterLoader(boolean initDb) {

    }

    /**
     * Initializes the database
     */
    private void initDb() {
        // BitmapLruCache is set up on every run. The AML database, the meta-database from assets,
        // the default map choice and the activity's map components are set up only when
        // initializeDatabases is set.
        Context appContext = activity.getApplicationContext();
        
        // MLas preparation
        BitmapLruCache.initInstance(appContext);
		if (initializeDatabases) {
			AMLDatabase.initInstance(appContext);

			if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext))) {
				// Create local meta-database (if not created yet)
				MetaDatabaseHelper.createFromAssets(appContext);
			}
            // Target map
            AppProperties appProperties = AppProperties.getInstance();

            // Without saved map properties, the first map the DAO returns becomes the selection;
            // an empty map table or a query error is rethrown as IllegalStateException.
            if(!appProperties.mapPropertiesInitialized()) {
                try {
                    Map selectedMap = helper.getDaoFor(Map.class).queryForAll().get(0);
                    appProperties.setSelectedMapId(selectedMap.getId());
                    appProperties.setSelectedMapCrs(selectedMap.getCrs());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
			activity.initializeMapComponents();
		}
        
    }

    /**
     * With no saved scale, returns scale -1 and no extent. When the saved CRS differs, the saved
     * center is transformed. If the result is not a valid point, lies outside the map's extent, or
     * the transformation throws IllegalStateException, the scale is -1 and the extent is the CRS's
     * full extent; otherwise the scale is re-estimated. Without a full extent, the result is a 2
     * by 2 box around the center, e.g. center (500, 300) gives (499, 299) to (501, 301).
     */
    private OnLoadFinishArgs getMapLocationParams(int mapCrs) {
        Point lastMapCenter = AppProperties.getInstance().getLastMapCenter();
        OnLoadFinishArgs result = null;
        MapPoint mapCenter = new MapPoint(lastMapCenter.getX(), lastMapCenter.getY());
        double lastMapScale = AppProperties.getInstance().getLastMapScale();
        double calculatedScale = lastMapScale;
        
        MapExtent mapExtend = null;
        if (lastMapScale == -1)  {
            result = new OnLoadFinishArgs(-1, null);
        } else {
            int lastMapCrs = AppProperties.getInstance().getLastMapSrid();
            if(lastMapCrs != mapCrs) {
                SRSTransformation transformation = new SRSTransformation(
                        pickSRS(lastMapCrs),
                        pickSRS(mapCrs));
                try {
                    mapCenter = transformation.transform(mapCenter);
                    if((!ReferenceSystemCompatibility.isMapPointCorrect(JtsGeometryHelper.createPoint(mapCenter))))
                    {
                        calculatedScale = -1;
                        SpatialReferenceSystem pickSRS = SpatialReferenceSystem.findBySRID(mapCrs);
                        mapExtend = pickSRS.getFullExtent();
                    } else if(!ReferenceSystemCompatibility.isGeometryInMapExtent(JtsGeometryHelper.createPoint(mapCenter), mapCrs)){
                        // center outside the map extent: fall back to the full extent
                        calculatedScale = -1;
                        SpatialReferenceSystem pickSRS = SpatialReferenceSystem.findBySRID(mapCrs);
                        mapExtend = pickSRS.getFullExtent();
                    } else {
                        calculatedScale = getEstimatedScale(transformation, lastMapCenter, lastMapScale);
                    }
                } catch (IllegalStateException e) {
                    calculatedScale = -1;
                    SpatialReferenceSystem pickSRS = SpatialReferenceSystem.findBySRID(mapCrs);
                    mapExtend = pickSRS.getFullExtent();
                }
            }
            
            if (mapExtend == null) {
                mapExtend = new MapExtent(mapCenter.x - 1, mapCenter.y - 1,
                        mapCenter.x + 1, mapCenter.y + 1);
            }
            result = new OnLoadFinishArgs(calculatedScale, mapExtend);
        }
        return result;
    }

    /**
     * Re-expresses a scale in the target CRS by transforming a horizontal segment 256 times the
     * old scale long, starting at the old center in source units, and dividing its new length by
     * 256. Example: scale 2 gives a 512-unit segment; if it transforms to length 1024, the result
     * is 1024 / 256 = 4.
     */
    private double getEstimatedScale(SRSTransformation transformation,
            Point lastMapCenter, double lastMapScale) {
        final double LEN = 256;
        double monitorLength = LEN * lastMapScale;
        GeometryFactory geometryFactory = new GeometryFactory();
        Coordinate[] coordinates = new Coordinate[2];
        coordinates[0] = JtsGeometryHelper.createCoordinate(lastMapCenter);
        coordinates[1] = new Coordinate(lastMapCenter.getX() + monitorLength, lastMapCenter.getY());
        LineString sourceLineString = geometryFactory
                .createLineString(coordinates);
        
        LineString targetLineString = transformation.getTransformation().transform(sourceLineString);
        
        double targetMonitorLength = targetLineString.getLength();
        return targetMonitorLength / LEN;
    }

    /**
     * Maps an SRID to a supported reference system; Google shares the
     * OpenStreetMap system. Returns null for unsupported SRIDs.
     */
    private SpatialReferenceSystem pickSRS(int srid) {
        if (srid == SpatialReferenceSystem.PL1992.getSRID()) {
            return SpatialReferenceSystem.PL1992;
        } else if (srid == SpatialReferenceSystem.OpenStreetMap.getSRID()
                || srid == SpatialReferenceSystem.Google.getSRID()) {
            return SpatialReferenceSystem.OpenStreetMap;
        } else if (srid == SpatialReferenceSystem.WGS84.getSRID()) {
            return SpatialReferenceSystem.WGS84;
        }
        return null;
    }

    /**
     * Start parameters for startMap: an estimatedScale of -1 marks no usable scale, and mapExtent
     * is null only when no scale was saved.
     */
    public static class OnLoadFinishArgs {
        public final MapExtent mapExtent;
        public final double estimatedScale;

        public OnLoadFinishArgs(double estimatedScale, MapExtent mapExtent) {
            this.mapExtent = mapExtent;
            this.estimatedScale = estimatedScale;
        }
    }

    /**
     * run calls setMapAttribution before the map starts, then ends with onLoadFinish carrying the
     * CRS the map runs in, or with cleanupFinish when the load was abandoned.
     */
    public interface OnLoadFinishListener {
        void onLoadFinish(int mapCrs);
        void cleanupFinish();
        void setMapAttribution(String attribution);
    }
}
