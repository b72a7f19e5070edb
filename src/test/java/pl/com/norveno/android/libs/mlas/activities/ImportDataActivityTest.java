package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.ImportDataService;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.apps.mlas.toolbar.MLasMiniForestInfoToolbarItem;
import pl.com.norveno.android.libs.forestinfomini.activities.ForestInfoMiniActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.AdressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import silp.SilpServer;

/**
 * Forest data packages, as the SILP server makes them, picked in the import screen that the main
 * menu's data dialog opens, and imported in the mode picked there.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {

	private ActivityController<MLasMiniMainActivity> main;

	/** The screens opened over the main screen, closed with it. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void startMainScreen() throws Exception {
		main = MainScreen.start();
	}

	@After
	public void stopMainScreen() {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		MainScreen.stop(main);
	}

	@Test
	public void aPackageImportedAsANewBaseIsShownAndDescribedAndAnotherIsAddedOnce() throws Exception {
		MapComponent map = MapComponent.getInstance();
		map.centerMapTo(360250, 440500);
		int scale = map.getScaleIndex();
		final MapView mapView = (MapView) main.get().findViewById(R.id.map_view);
		final Bitmap before = MainScreen.drawMap(mapView, map.getMainTileProvider());
		importPackage(makePackage("0712", "", "01,02", true), R.id.new_base);
		assertEquals(main.get().getString(R.string.data_import_result_success), ShadowToast.getTextOfLatestToast());
		map.setScaleIndex(scale);
		map.centerMapTo(360250, 440500);
		// subarea a is drawn, once the tiles of the new layers are there
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return MainScreen.drawnAt(before, MainScreen.drawMap(mapView, MapComponent.getInstance().getMainTileProvider()),
						360250, 440500, 360250, 440500);
			}
		});
		MetaDatabaseHelper helper = main.get().getHelper();
		for (String layer : new String[] {"Forest districts", "Forest ranges", "Compartments", "Subareas"}) {
			assertEquals(layer, 1, helper.getDaoFor(MapLayer.class).queryBuilder().where().eq("map_id", 1).and()
					.eq("name", layer).countOf());
		}
		// the data on the device before are gone; subarea a of forest range 01 is described
		assertEquals(4, count("wydz_pol"));
		MainScreen.clickToolbarItem(main.get(), ToolbarViewSection.FOREST_TOOLS, MLasMiniForestInfoToolbarItem.class);
		PointF point = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(360250, 440500);
		MainScreen.tap(MapComponent.getInstance().getMapView(), point.x, point.y);
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(main.get()).peekNextStartedActivity() != null;
			}
		});
		Intent info = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(1200100, info.getIntExtra("arodID", -1));
		screens.add(Robolectric.buildActivity(ForestInfoMiniActivity.class, info).setup());
		final ForestInfoMiniActivity description = (ForestInfoMiniActivity) screens.get(screens.size() - 1).get();
		final String title = description.getString(R.string.forestinfomini_title) + " (11 a)";
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return title.equals(description.getTitle().toString());
			}
		});
		MapComponent.getInstance().getToolExecutor().stopCustomTool();
		// the address search lists the subareas of an imported compartment
		MainScreen.clickToolbarItem(main.get(), ToolbarViewSection.FOREST_TOOLS, AdressForestSearchToolbarItem.class);
		AlertDialog search = (AlertDialog) ((DialogFragment) main.get().getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG)).getDialog();
		((Spinner) search.findViewById(R.id.adress_forest_search_compartmentValue)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((Spinner) search.findViewById(R.id.adress_forest_search_subareaValue)).getCount());
		search.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		importPackage(makePackage("0713", "", "01", true), R.id.add_to_base);
		assertEquals(null, lastErrorMessage());
		assertEquals(6, count("wydz_pol"));
		assertEquals(6, count("f_arodes"));
		// the same forest ranges again, and a package without its SILP database
		importPackage(makePackage("0713", "", "01", true), R.id.add_to_base);
		assertEquals(main.get().getString(R.string.data_import_result_failed_on_silp_data_duplicates_check), lastErrorMessage());
		importPackage(makePackage("0714", "", "01", false), R.id.add_to_base);
		assertEquals(main.get().getString(R.string.data_import_no_mlas_files), lastErrorMessage());
		assertFalse(ImportDataService.isCurrentlyRunning());
		// an empty archive
		File empty = new File(Environment.getExternalStorageDirectory(), "empty.zip");
		new ZipOutputStream(new FileOutputStream(empty)).close();
		importPackage(empty, R.id.add_to_base);
		assertEquals(main.get().getString(R.string.import_data_service_unzip_failed), lastErrorMessage());
		assertEquals(6, count("wydz_pol"));
		// a forest range of a district that is there already adds no second row of the district
		importPackage(makePackage("0712", "", "03", true), R.id.add_to_base);
		assertEquals(null, lastErrorMessage());
		assertEquals(2, count("nadl_pol"));
	}

	@Test
	public void theWoodUpdateReplacesThisYearsWoodDataAfterItsCheck() throws Exception {
		File wood = makePackage("0712", "pozyskanie,plany", "01", true);
		importPackage(wood, R.id.new_base);
		// the device's records are of last year, but for one of this year that the package lacks
		AMLDatabase db = AMLDatabase.getInstance();
		db.exec("UPDATE c_wood_head SET wood_head_int_num = -wood_head_int_num, wood_date = date(wood_date, '-1 year')", null);
		db.exec("UPDATE f_object_measures SET object_measure_int_num = -object_measure_int_num, measure_year = measure_year - 1", null);
		db.exec("INSERT INTO c_wood_head VALUES (1, 1200100, date('now'))", null);

		importPackage(wood, R.id.update_base);
		assertEquals(null, lastErrorMessage());
		assertEquals(2, count("c_wood_head WHERE wood_date = date('now')"));
		assertEquals(2, count("c_wood_head WHERE wood_date < date('now', 'start of year')"));
		assertEquals(4, count("f_object_measures"));

		// the same package again needs a confirmation; one without wood data is refused
		ImportDataActivity screen = importPackage(wood, R.id.update_base);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.data_update_result_project_update_unnecessary), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MainScreen.runImportService(screen);
		assertEquals(2, count("c_wood_head WHERE wood_date = date('now')"));
		importPackage(makePackage("0712", "", "01", true), R.id.update_base);
		assertEquals(main.get().getString(R.string.data_update_result_failed_on_updating_project), lastErrorMessage());
	}

	/**
	 * The package of forest district db for the data parts and forest ranges named, zipped; with or
	 * without its SILP database.
	 */
	private static File makePackage(String db, String parts, String forestries, boolean withSilpDb) throws Exception {
		File dir = Files.createTempDirectory("package").toFile();
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("db", db);
		request.put("layers", parts);
		request.put("forestries", forestries);
		SilpServer.writePackage(dir, request);
		// where the import screen's file picker opens
		File zip = new File(Environment.getExternalStorageDirectory(), dir.getName() + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File file : dir.listFiles()) {
			if (withSilpDb || !file.getName().equals("SILP.db")) {
				out.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
		out.close();
		return zip;
	}

	/**
	 * Imports the package from the import screen that the main menu's data dialog opens, picked
	 * there, in the mode picked, and gives the screen's result to the main screen.
	 */
	private ImportDataActivity importPackage(File zip, int modeId) throws Exception {
		ShadowAlertDialog.reset();
		MainScreen.clickDataRow(main.get(), R.string.data_import_title);
		Intent importIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// the list of all activities started holds it too
		shadowOf(main.get()).getNextStartedActivity();
		screens.add(Robolectric.buildActivity(ImportDataActivity.class, importIntent).setup());
		ImportDataActivity screen = (ImportDataActivity) screens.get(screens.size() - 1).get();
		MainScreen.pickFile(screen, zip);
		((RadioButton) screen.findViewById(modeId)).setChecked(true);
		screen.findViewById(R.id.ok).performClick();
		if (modeId == R.id.new_base) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		MainScreen.runImportService(screen);
		if (screen.isFinishing()) {
			shadowOf(main.get()).receiveResult(importIntent, shadowOf(screen).getResultCode(), null);
			MainScreen.waitForMapLoader();
		}
		return screen;
	}

	/** The message of the import's error dialog, null when none is shown. */
	private static String lastErrorMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static int count(String tableAndWhere) throws Exception {
		Stmt stmt = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM " + tableAndWhere);
		try {
			assertTrue(stmt.step());
			return stmt.column_int(0);
		} finally {
			stmt.close();
		}
	}
}
