/*
 * Each test starts a local map server on the port of the map.server.url system property. It then
 * opens project "main" in EPSG:2180 and readies the GPS components, bitmap caches and databases
 * the map reads, before building a MapTestActivity and starting the map on an extent of its own.
 * Tests seed layers, styles or points into the metadata and vector databases before startMap. They
 * render the view into a bitmap through MainScreen.drawMap and check pixels at map coordinates
 * turned into screen pixels by the view settings. Teardown finishes the activity, cancels queued
 * tile tasks, closes the databases, stops the server and deletes the project's database files.
 */
package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.net.URI;
import java.util.Date;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorvoza.Stmt;

import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPointService;
import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointListDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * The map of the seeded project "main", started as the map loader starts it, in a screen that
 * holds the app's map view, with its base layer served by the local map server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapComponentTest {

	/**
	 * The subarea style fills with #ff0000 and the own-position check expects the same colour, so
	 * pixels are compared to it with exact equality.
	 */
	private static final int RED = Color.RED;
	/** A subarea square that the tests insert: 1 km from (500000, 300000) in EPSG:2180. */
	private static final MapExtent SUBAREA = new MapExtent(500000, 300000, 501000, 301000);
	/** 4 km around the subarea: scale index 7 (12.5 m a pixel) on the test screen. */
	private static final MapExtent START_EXTENT = new MapExtent(498500, 298500, 502500, 302500);
	/** Places of their own for the tests that need tiles not yet in the project's tile cache. */
	private static final MapExtent CACHE_TEST_EXTENT = new MapExtent(648500, 448500, 652500, 452500);
	/**
	 * Like CACHE_TEST_EXTENT these are 4000 m squares, the same width as START_EXTENT, each set
	 * far from the others.
	 */
	private static final MapExtent GOTO_TEST_EXTENT = new MapExtent(298500, 598500, 302500, 602500);
	private static final MapExtent ERROR_TEST_EXTENT = new MapExtent(398500, 248500, 402500, 252500);
	/**
	 * One rule gives polygons a solid #ff0000 fill; the checks read points 40 m inside the
	 * square's edges, so anything drawn along the edge does not reach them.
	 */
	private static final String SUBAREA_SLD = "<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\">"
			+ "<NamedLayer><UserStyle><FeatureTypeStyle><Rule><Name>subareas</Name>"
			+ "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#ff0000</CssParameter></Fill></PolygonSymbolizer>"
			+ "</Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

	/**
	 * A new server is started for each test and stopped in teardown; its request count shows
	 * whether tiles were fetched or came from a cache.
	 */
	private LocalMapServer server;
	/**
	 * The server listens on this URL's port, and the error test appends a path to it for a WMS
	 * service that fails.
	 */
	private String serverUrl;
	private Context context;
	/**
	 * Opens the project's metadata database; tests write layer and style rows through it before
	 * startMap, and teardown closes it.
	 */
	private MetaDatabaseHelper helper;
	/**
	 * Stays null until startMap runs, which is why teardown checks it.
	 */
	private MapTestActivity activity;
	private MapView mapView;
	/**
	 * Set in startMap from the view; teardown cancels its queued tasks only when a main tile
	 * provider exists.
	 */
	private MapComponent mapComponent;

	@Before
	public void openProjectWithTheMapServer() throws Exception {
		// Without the map.server.url property, URI.create throws, so every test needs it set.
		serverUrl = System.getProperty("map.server.url");
		server = LocalMapServer.start(URI.create(serverUrl).getPort());
		context = RuntimeEnvironment.getApplication();
		GpsComponentFactory.initInstance(context);
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentBluetooth());
		// Opens "main" in EPSG:2180 with no listener, before the caches and databases are made and
		// before map 1 is selected.
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		SRSTransformation.registerFileFinderIfNeeded(context);
		TemporaryBitmapPool.initInstance();
		BitmapLruCache.initInstance(context);
		AMLDatabase.initInstance(context);
		// Creates the metadata database from the app's assets before a helper opens it, so the
		// tables the tests insert into already exist.
		MetaDatabaseHelper.createFromAssets(context);
		helper = new MetaDatabaseHelper(context);
		// Map 1 is the map that the tests' map_layer rows attach to.
		AppProperties.getInstance().setSelectedMapId(1);
		AppProperties.getInstance().setSelectedMapCrs(2180);
	}

	@After
	public void closeAndRemoveTheProject() throws Exception {
		// Finishing the activity and idling the main looper lets its shutdown callbacks run before
		// the shared singletons are closed below.
		if (activity != null) {
			activity.finish();
			ShadowLooper.idleMainLooper();
		}
		// The tile provider exists only after a map has started; cancelling queued tile tasks
		// leaves none to run against the stopped server or the closed databases.
		if (mapComponent != null && mapComponent.getMainTileProvider() != null) {
			mapComponent.cancelTasksFromQueue();
		}
		// The vector cache is process-wide; clearing it keeps this test's features out of the next
		// test.
		VectorDatabaseCache.getInstance().clearCache();
		helper.close();
		AMLDatabase.getInstance().closeDb();
		server.stop();
		AppProperties properties = AppProperties.getInstance();
		// Deleting both files means the next test works on newly created databases rather than on
		// rows left by this one.
		new File(properties.getMetaDbPath()).delete();
		new File(properties.getVectorDbPath()).delete();
	}

	/** The vector layer "subareas" of the main map over the vector table wydz_pol, filled red. */
	private void addSubareaLayerWithOneSquare() throws Exception {
		// Rows are linked by id: style 10 and vector layer 1 feed layer 2, which map_layer puts on
		// map 1 with order_key 2.
		SQLiteDatabase meta = helper.getWritableDatabase();
		meta.execSQL("INSERT INTO style (id, name, sld_xml) VALUES (?, ?, ?)", new Object[] {10, "subareas", SUBAREA_SLD});
		meta.execSQL("INSERT INTO layer_vector (id, crs, data_table_name, type, editable) VALUES (?, ?, ?, ?, ?)",
				new Object[] {1, 2180, "wydz_pol", "POLYGON", 0});
		meta.execSQL("INSERT INTO layer (id, layer_data_id, type, name) VALUES (?, ?, ?, ?)", new Object[] {2, 1, "VECTOR", "subareas"});
		meta.execSQL("INSERT INTO map_layer (map_id, layer_id, style_id, name, order_key) VALUES (?, ?, ?, ?, ?)",
				new Object[] {1, 2, 10, "subareas", 2});
		// SpatiaLite builds the square as a bounding rectangle in SRID 2180 and casts it to a
		// multipolygon, to match the POLYGON layer registered above.
		Stmt insert = AMLDatabase.getInstance().prepare("INSERT INTO wydz_pol (adr_les, Geometry) VALUES (?, CastToMultiPolygon(BuildMbr(?, ?, ?, ?, 2180)))");
		try {
			insert.bind(1, "01-01-1-01-1-a-00");
			insert.bind(2, SUBAREA.getMinX());
			insert.bind(3, SUBAREA.getMinY());
			insert.bind(4, SUBAREA.getMaxX());
			insert.bind(5, SUBAREA.getMaxY());
			// A single step runs the insert; the finally block closes the statement even when a
			// bind or the step throws.
			insert.step();
		} finally {
			insert.close();
		}
	}

	/** As the map loader does once the screen is up. */
	private void startMap(MapExtent extent) {
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window so the map view gets a size.
		activity = Robolectric.buildActivity(MapTestActivity.class).setup().visible().get();
		mapView = activity.getMapView();
		mapComponent = mapView.getMapComponent();
		assertTrue(mapView.isInitialized());
		mapComponent.startMap(helper, extent, -1, 2180);
		// Runs the tasks that startMap queued at once, so the refresh that follows acts on a
		// started map.
		mapComponent.runPendingTasks();
		mapComponent.refreshViews(2180);
	}

	private Bitmap drawScreen() throws InterruptedException {
		// Draws the view together with the main provider's tiles into one bitmap, as the screen
		// would show them.
		return MainScreen.drawMap(mapView, mapComponent.getMainTileProvider());
	}

	private int pixelAt(Bitmap screen, double x, double y) {
		// Converts map coordinates through the current view settings, so a check follows any pan
		// or zoom; rounding picks the nearest pixel.
		PointF p = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(x, y);
		return screen.getPixel(Math.round(p.x), Math.round(p.y));
	}

	/** The local server's tiles are a pale blue at scale index 7, never white. */
	private static boolean isBaseTile(int color) {
		// A base pixel must have its blue channel more than 20 steps above its red one.
		return Color.blue(color) > Color.red(color) + 20 && color != Color.WHITE;
	}

	@Test
	public void drawsTheInsertedFeaturesStyledWhereTheyFallOverTheServedBaseLayer() throws Exception {
		addSubareaLayerWithOneSquare();
		startMap(START_EXTENT);
		Bitmap screen = drawScreen();

		// A 4000 m extent on the test screen lands on scale index 7, the level the base-tile
		// colour check relies on.
		assertEquals(7, mapComponent.getScaleIndex());
		// Any request shows the base layer was fetched from the server.
		assertTrue(server.getRequestCount() > 0);
		// The square's centre, (500500, 300500), must be exactly the style's red.
		assertEquals(RED, pixelAt(screen, 500500, 300500));
		assertEquals(RED, pixelAt(screen, SUBAREA.getMinX() + 40, SUBAREA.getMaxY() - 40));
		// 40 m beyond the top-left corner, about 3.2 pixels at 12.5 m a pixel, lies outside the
		// square and must show the base layer; the hex value is the failure message.
		int outside = pixelAt(screen, SUBAREA.getMinX() - 40, SUBAREA.getMaxY() + 40);
		assertTrue(Integer.toHexString(outside), isBaseTile(outside));
		assertTrue(isBaseTile(pixelAt(screen, SUBAREA.getMaxX() + 40, SUBAREA.getMinY() - 40)));
	}

	@Test
	public void servesATileFromItsCacheTheSecondTime() throws Exception {
		startMap(CACHE_TEST_EXTENT);
		Bitmap first = drawScreen();
		// The request count after the first draw is the baseline; a second draw that fetches
		// nothing leaves it unchanged.
		int requests = server.getRequestCount();
		assertTrue(requests > 0);

		// With the memory tiles dropped, the second draw has to get its tiles from somewhere other
		// than memory without asking the server.
		mapComponent.clearMemoryCache(true);
		Bitmap second = drawScreen();
		assertEquals(requests, server.getRequestCount());
		MapPoint c = CACHE_TEST_EXTENT.getCenter();
		int center = pixelAt(second, c.x, c.y);
		assertTrue(isBaseTile(center));
		// The tile served a second time must paint the same centre colour as the fetched one.
		assertEquals(pixelAt(first, c.x, c.y), center);
	}

	@Test
	public void aPanAndAZoomChangeTheExtentAsTheSettingsComputeIt() throws Exception {
		startMap(START_EXTENT);
		MapViewSettings settings = mapComponent.getMapViewSettings();
		MapExtent before = settings.getMapExtent();
		// Gives the metres per pixel at the current level, used to turn pixel moves into map
		// distances.
		double resolution = settings.getMapReferenceSystem().getScaleResolution(settings.getScaleIndex());

		// A drag of 60 px right and 30 px down, its second half in moves of a fraction of a pixel,
		// shows what lay left of and above the old view.
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 115, 0));
		// Each of 100 moves adds 0.3 and 0.15 px, giving the last 30 and 15 px, so the view must
		// add up sub-pixel steps and not drop them.
		for (int i = 1; i <= 100; i++) {
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + i, MotionEvent.ACTION_MOVE, 130 + 0.3f * i, 115 + 0.15f * i, 0));
		}
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 130, 0));
		MapExtent panned = mapComponent.getMapViewSettings().getMapExtent();
		// Dragging the content right moves the extent left: minX drops by 60 × resolution, e.g.
		// 750 m at 12.5 m a pixel, and maxY rises by 30 × resolution.
		assertEquals(before.getMinX() - 60 * resolution, panned.getMinX(), 0.001);
		assertEquals(before.getMaxY() + 30 * resolution, panned.getMaxY(), 0.001);
		// A pan keeps the scale, so the width is unchanged.
		assertEquals(before.getWidth(), panned.getWidth(), 0.001);

		// A double tap zooms in one level, centred where it fell.
		MapPoint tapped = settings.mapCoordsFromScreenCoords(200, 150);
		t = SystemClock.uptimeMillis();
		// Two down/up pairs 100 ms apart at the same point form a double tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 150, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 200, 150, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 200, 150, 0));
		// Zooming in one level halves the extent width, as checked next.
		assertEquals(8, mapComponent.getScaleIndex());
		MapExtent zoomed = mapComponent.getMapViewSettings().getMapExtent();
		assertEquals(panned.getWidth() / 2, zoomed.getWidth(), 0.001);
		// The new centre may be off by up to one pixel of the old level.
		assertEquals(tapped.x, zoomed.getCenter().x, resolution);
		assertEquals(tapped.y, zoomed.getCenter().y, resolution);

		// A view given with a scale, as a map in another system restores it, takes the nearest
		// level: here one a quarter of the way from level 6 towards level 7.
		double level6 = settings.getMapReferenceSystem().getScaleResolution(6);
		// With 25 and 12.5 m a pixel this asks for 21.875, which is 3.125 from level 6 and 9.375
		// from level 7, so level 6 is picked.
		mapComponent.setMapExtent(START_EXTENT, level6 - (level6 - resolution) / 4);
		assertEquals(6, mapComponent.getScaleIndex());
	}

	@Test
	public void aGotoPointAddedThroughTheServiceIsListedAndDrawn() throws Exception {
		startMap(GOTO_TEST_EXTENT);
		Bitmap before = drawScreen();
		// The point (301000, 601000) in EPSG:2180 lies inside GOTO_TEST_EXTENT.
		MLasGotoPointService.getInstance().insertPoint(new GeometryFactory().createPoint(new Coordinate(301000, 601000)),
				2180, "Old oak", new Date(), true, 1);

		// The button opens the point list; idling the looper lets the fragment commit before it is
		// looked up by tag.
		mapView.findViewById(R.id.map_view_addGoToButton).performClick();
		ShadowLooper.idleMainLooper();
		GotoPointListDialog dialog = (GotoPointListDialog) activity.getFragmentManager().findFragmentByTag(GotoPointListDialog.TAG);
		ListView points = (ListView) dialog.getDialog().findViewById(R.id.goto_point_list_points);
		// Only the point inserted above is listed, with its name as the row title.
		assertEquals(1, points.getAdapter().getCount());
		TextView title = (TextView) points.getAdapter().getView(0, null, points).findViewById(R.id.goto_point_list_item_title);
		assertEquals("Old oak", title.getText().toString());

		// Closing the list puts its points on the map.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		Bitmap screen = drawScreen();
		int point = pixelAt(screen, 301000, 601000);
		// The point's pixel must change and turn strongly blue, with blue more than 80 steps above
		// red, while a spot 1 km away keeps its colour.
		assertTrue(Integer.toHexString(point), point != pixelAt(before, 301000, 601000) && Color.blue(point) - Color.red(point) > 80);
		assertEquals(pixelAt(before, 300000, 600000), pixelAt(screen, 300000, 600000));

		// A point hidden in the list and then picked there as the target is shown again.
		mapView.findViewById(R.id.map_view_addGoToButton).performClick();
		ShadowLooper.idleMainLooper();
		dialog = (GotoPointListDialog) activity.getFragmentManager().findFragmentByTag(GotoPointListDialog.TAG);
		points = (ListView) dialog.getDialog().findViewById(R.id.goto_point_list_points);
		View item = points.getAdapter().getView(0, null, points);
		((CheckBox) item.findViewById(R.id.goto_point_list_item_visible)).setChecked(false);
		// Picking the hidden point as the target must make it visible again, which the component
		// reports for its selected id.
		item.findViewById(R.id.goto_point_list_item_change_selection).performClick();
		ShadowLooper.idleMainLooper();
		GotoPointMapComponent gotoPoints = mapComponent.getMapViewComponents().getComponent(GotoPointMapComponent.class);
		assertTrue(gotoPoints.isPointVisible(gotoPoints.getSelectedPointId()));
	}

	@Test
	public void aFailingTileRequestGivesTheErrorTile() throws Exception {
		SQLiteDatabase meta = helper.getWritableDatabase();
		// The WMS server URL points to a path the local server has no service for, so tile
		// requests for layer "grid" fail.
		meta.execSQL("INSERT INTO wms_server (id, name, url) VALUES (?, ?, ?)", new Object[] {1, "gone", serverUrl + "/no-such-service"});
		meta.execSQL("INSERT INTO layer_wms (id, wms_server_id, layer_list, crs) VALUES (?, ?, ?, ?)", new Object[] {1, 1, "grid", 2180});
		meta.execSQL("INSERT INTO layer (id, layer_data_id, type, name) VALUES (?, ?, ?, ?)", new Object[] {2, 1, "WMS", "grid"});
		// The layer goes on map 1 with order_key 2 and no style id.
		meta.execSQL("INSERT INTO map_layer (map_id, layer_id, name, order_key) VALUES (?, ?, ?, ?)", new Object[] {1, 2, "grid", 2});
		startMap(ERROR_TEST_EXTENT);
		Bitmap screen = drawScreen();

		// The error text is black; the served tiles hold nothing darker than their dark grey (the
		// scale bar at the bottom is left out).
		int black = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			// The bottom 60 rows hold the scale bar, whose dark pixels would otherwise be counted.
			for (int y = 0; y < screen.getHeight() - 60; y++) {
				int c = screen.getPixel(x, y);
				// A pixel counts as black when each channel is under 20.
				if (Color.red(c) < 20 && Color.green(c) < 20 && Color.blue(c) < 20) {
					black++;
				}
			}
		}
		// More than 100 such pixels means error text was drawn on the tiles.
		assertTrue("black pixels: " + black, black > 100);
	}

	@Test
	public void theGpsButtonShowsTheOwnPositionFromAFix() throws Exception {
		// The fix at 21.01 E, 52.225 N is transformed from WGS84 into EPSG:2180 to get the map
		// point it should mark.
		MapPoint position = new SRSTransformation(4326, 2180).transform(new MapPoint(21.01, 52.225));
		startMap(new MapExtent(position.x - 2000, position.y - 2000, position.x + 2000, position.y + 2000));
		// The map component reads the GPS through the application it was made with.
		Application app = (Application) mapComponent.getAppContext();
		// The service is created by Robolectric and returned for the app's bind intent, so a bind
		// from the map component reaches this instance.
		GPSService service = Robolectric.setupService(GPSService.class);
		LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		// Switches the GPS provider on in the shadow, so the service sees GPS as available.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), service.onBind(null));
		Bitmap before = drawScreen();

		// Uses the default component as the source; the warning handled below comes from the
		// internal GPS.
		mapComponent.getGpsComponent().setLocalizationSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
		mapView.getGpsButton().performClick();
		ShadowLooper.idleMainLooper();
		// The internal GPS first warns of its accuracy; its OK starts the localization.
		DialogFragment warning = (DialogFragment) activity.getFragmentManager().findFragmentByTag("gpsConfigDialogTag");
		((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.225);
		location.setLongitude(21.01);
		location.setAccuracy(4f);
		location.setTime(System.currentTimeMillis());
		// Wall time and elapsed realtime are both current, so the fix is fresh.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Bitmap screen = before;
		// Sends the fix until the red mark appears, at most 100 times with 50 ms between tries,
		// giving background work about 5 s.
		for (int i = 0; i < 100 && pixelAt(screen, position.x, position.y) != RED; i++) {
			shadowOf(locationManager).simulateLocation(location);
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			screen = drawScreen();
		}
		assertTrue(mapComponent.getGpsComponent().isLocalizationEnabled());
		assertEquals(RED, pixelAt(screen, position.x, position.y));
		// A point 500 m east must keep its colour, so the mark is drawn only near the position.
		assertEquals(pixelAt(before, position.x + 500, position.y), pixelAt(screen, position.x + 500, position.y));
		// The second click turns localization off again.
		mapView.getGpsButton().performClick();
	}
}
