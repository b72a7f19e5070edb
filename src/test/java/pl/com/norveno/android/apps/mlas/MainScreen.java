package pl.com.norveno.android.apps.mlas;

import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.mapview.MapView;
import org.robolectric.shadows.ShadowLooper;
import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.graphics.PointF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.amldata.dataimport.ImportDataService;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.services.ImporterService;

/**
 * The real main screen for the tests that need a running map: started from the manifest's
 * application and launcher activity, with the map loaded, and the forest layers written into the
 * vector database. In EPSG:2180 (x east, y north) a forest district holds a forest range, which holds
 * compartment 123, which holds subarea "a" (id_adres 7, described in f_subarea) around (500000,
 * 480000) and subarea "b" (id_adres 8, not described) east of it.
 */
public final class MainScreen {

	public static final String SUBAREA_A = "01-01-1-01-123   -a      -00";
	public static final MapExtent SUBAREA_A_EXTENT = new MapExtent(499500, 479500, 500500, 480500);
	/** The view that the tests start from: 4 km around the subareas. */
	public static final MapExtent START_EXTENT = new MapExtent(498000, 478000, 502000, 482000);
	public static final MapExtent RANGE_EXTENT = new MapExtent(495000, 475000, 505000, 485000);

	private MainScreen() {
	}

	/**
	 * Starts the main screen, waits for its map loader, writes the forest layers and shows them.
	 */
	public static ActivityController<MLasMiniMainActivity> start() throws Exception {
		ActivityController<MLasMiniMainActivity> controller = launch(null);
		insert("nadl_pol", "adr_les, nzw_nadl", new double[] {490000, 470000, 510000, 490000}, "01-01", "Testowo");
		insert("les_pol", "adr_les, nzw_les, id_adres", new double[] {495000, 475000, 505000, 485000}, "01-01-1-01", "Borki", 10);
		insert("oddz_pol", "adr_les, id_adres", new double[] {499000, 479000, 501000, 481000}, "01-01-1-01-123   ", 20);
		insert("wydz_pol", "adr_les, id_adres", new double[] {499500, 479500, 500500, 480500}, SUBAREA_A, 7);
		insert("wydz_pol", "adr_les, id_adres", new double[] {500500, 479500, 501000, 480500}, "01-01-1-01-123   -b      -00", 8);
		AMLDatabase.getInstance().exec("CREATE TABLE f_subarea (arodes_int_num INTEGER PRIMARY KEY)", null);
		AMLDatabase.getInstance().exec("INSERT INTO f_subarea VALUES (?)", new String[] {"7"});
		MapComponent.getInstance().setMapExtent(START_EXTENT, -1);
		return controller;
	}

	/**
	 * Starts the main screen with the intent (null: a plain start) and waits for its map loader.
	 */
	public static ActivityController<MLasMiniMainActivity> launch(Intent intent) throws Exception {
		ActivityController<MLasMiniMainActivity> controller = Robolectric.buildActivity(MLasMiniMainActivity.class, intent).setup().visible();
		waitForMapLoader();
		return controller;
	}

	/**
	 * Picks the item of the main screen's options menu, as the action bar does.
	 */
	public static void clickMenuItem(Activity activity, int itemId) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("no such menu item", item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no map loader runs and the map has its tile provider. */
	public static void waitForMapLoader() throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread instanceof MapLoader) {
						return false;
					}
				}
				return MapComponent.getInstance().isMainTileProviderInitialized();
			}
		});
	}

	/**
	 * Opens the full layer editor as a user does from the main screen: the map picker's "+" asks
	 * for a new map, which is made on the seeded base layer under the given name; the editor then
	 * lists the new map's layers.
	 */
	public static ActivityController<MapLayerConfigActivity> openNewMapInLayerEditor(MLasMiniMainActivity main, String name)
			throws Exception {
		clickMenuItem(main, R.id.map_menu_mapPicker);
		MapPickerFragment picker = (MapPickerFragment) main.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
		picker.getDialog().findViewById(R.id.map_picker_add).performClick();
		ActivityController<MapLayerConfigActivity> editor = startedForResult(main, MapLayerConfigActivity.class);
		final ListView baseLayers = (ListView) editor.get().findViewById(android.R.id.list);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return baseLayers.getAdapter() != null && baseLayers.getAdapter().getCount() == 2;
			}
		});
		baseLayers.performItemClick(null, 1, 1);
		((EditText) editor.get().findViewById(R.id.map_name)).setText(name);
		editor.get().findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/** The screen that the given one has just started for a result, set up and shown. */
	public static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) {
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivityForResult().intent).setup().visible();
	}

	/**
	 * Hands the result that a finished screen set to the screen that started it, which resumes;
	 * the finished screen is destroyed.
	 */
	public static void returnResult(ActivityController<? extends Activity> from, ActivityController<? extends Activity> finished) {
		Activity screen = finished.get();
		assertTrue(screen.isFinishing());
		from.pause();
		shadowOf(from.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		from.resume();
		finished.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An import screen (shapefile or raster) as the user fills it: the file picked in the file
	 * picker's listing, then OK; the import service that it starts is run as the system runs it.
	 */
	public static void importFile(Activity screen, File file) {
		pickFile(screen, file);
		// no view holds the focus: the name field is never touched
		screen.findViewById(R.id.ok).performClick();
		Robolectric.buildIntentService(ImporterService.class, shadowOf(screen).getNextStartedService()).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The file picked with the screen's "choose file" button, in the picker's listing of the
	 * folder that it opens first (the external storage).
	 */
	public static void pickFile(Activity screen, File file) {
		screen.findViewById(R.id.choose_file_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView files = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.getName().equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the data import service that the import screen has just started, as the system runs it.
	 */
	public static void runImportService(Activity screen) {
		Intent service = shadowOf(screen).getNextStartedService();
		assertEquals(ImportDataService.class.getName(), service.getComponent().getClassName());
		// the service lets its meta database helper go when it is destroyed
		Robolectric.buildIntentService(ImportDataService.class, service).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the data dialog from the main screen's menu and taps its row of the given title.
	 */
	public static void clickDataRow(Activity activity, int titleId) {
		clickMenuItem(activity, R.id.map_menu_data);
		ListView rows = (ListView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(MLasMiniDataDialog.TAG))
				.getDialog().findViewById(R.id.data_dialog_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (activity.getString(titleId).equals(((TextView) row.findViewById(R.id.data_dialog_list_row_title)).getText().toString())) {
				rows.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(activity.getString(titleId) + " is not in the data dialog");
	}

	public static ListView findListView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findListView(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Closes the screen; the next test starts from the seeded databases again, with map "main"
	 * selected and the forest tools open (the project files and the properties outlive the test's app), and the map
	 * component, which outlives the screen, without a tool, a selection or goto points.
	 */
	public static void stop(ActivityController<MLasMiniMainActivity> controller) {
		MapComponent.getInstance().getToolExecutor().stopCustomTool();
		MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class).removeAllPoints();
		MapComponent.getInstance().getSelectionLayerManager().clearSelection();
		controller.pause().stop().destroy();
		AMLDatabase.getInstance().closeDb();
		new File(AMLDatabase.getInstance().getDbPath()).delete();
		AppProperties.getInstance().setSelectedMapId(1);
		AppProperties.getInstance().setSelectedMapCrs(2180);
		AppProperties.getInstance().setToolbarOpenedSection(ToolbarViewSection.FOREST_TOOLS.name());
		new File(AppProperties.getInstance().getMetaDbPath()).delete();
		new File(AppProperties.getInstance().getRasterDbPath()).delete();
	}

	/**
	 * Runs the main looper until the condition holds, for work that other threads finish.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Opens the toolbar's section by its tab and taps its item of the given class.
	 */
	public static void clickToolbarItem(Activity activity, ToolbarViewSection section, Class<? extends ToolbarItem> itemClass) {
		ToolbarView toolbar = (ToolbarView) activity.findViewById(R.id.toolbar_view);
		ViewGroup tabs = (ViewGroup) toolbar.getChildAt(0);
		tabs.getChildAt(section.ordinal()).performClick();
		ViewGroup items = (ViewGroup) toolbar.getChildAt(1);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i).getTag().getClass() == itemClass) {
				items.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(itemClass.getSimpleName() + " is not in " + section);
	}

	/**
	 * A tap of one finger on the view.
	 */
	public static void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A row of a forest layer: its values (String or Integer) and its box in EPSG:2180.
	 */
	private static void insert(String table, String columns, double[] box, Object... values) throws Exception {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(columns).append(", Geometry) VALUES (");
		for (int i = 0; i < values.length; i++) {
			sql.append("?, ");
		}
		Stmt stmt = AMLDatabase.getInstance().prepare(sql.append("CastToMultiPolygon(BuildMbr(?, ?, ?, ?, 2180)))").toString());
		try {
			int index = 1;
			for (Object value : values) {
				if (value instanceof Integer) {
					stmt.bind(index++, (Integer) value);
				} else {
					stmt.bind(index++, (String) value);
				}
			}
			for (double coordinate : box) {
				stmt.bind(index++, coordinate);
			}
			stmt.step();
		} finally {
			stmt.close();
		}
	}

	/** Draws the map view until its tile providers have been idle for a while, then once more. */
	public static Bitmap drawMap(MapView mapView, MainTileProvider provider) throws InterruptedException {
		Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		long end = SystemClock.uptimeMillis() + 30000;
		int idleRounds = 0;
		while (idleRounds < 5 && SystemClock.uptimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			mapView.draw(new Canvas(screen));
			Thread.sleep(50);
			boolean idle = provider.getAllTasksSize() == 0 && provider.getActiveCount() == 0 && provider.getQueue().isEmpty();
			idleRounds = idle ? idleRounds + 1 : 0;
		}
		ShadowLooper.idleMainLooper();
		mapView.draw(new Canvas(screen));
		return screen;
	}

	/**
	 * Whether the map drawn after differs from the one before within 3 pixels of the box (a point
	 * where its corners are the same): the random styles may dash a line or leave a polygon unfilled.
	 */
	public static boolean drawnAt(Bitmap before, Bitmap after, double minX, double minY, double maxX, double maxY) {
		PointF topLeft = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(minX, maxY);
		PointF bottomRight = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(maxX, minY);
		for (int px = Math.round(topLeft.x) - 3; px <= Math.round(bottomRight.x) + 3; px++) {
			for (int py = Math.round(topLeft.y) - 3; py <= Math.round(bottomRight.y) + 3; py++) {
				if (before.getPixel(px, py) != after.getPixel(px, py)) {
					return true;
				}
			}
		}
		return false;
	}
}
