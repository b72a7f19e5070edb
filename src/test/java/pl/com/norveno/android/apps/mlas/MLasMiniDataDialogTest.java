/*
 * Builds a measurement layer, table pomiary, with three polygon rows g0 to g2 and registers it in
 * the meta database as a map layer, then drives the data dialog's export, import and removal rows
 * on it. The export test checks that an unticked layer exports nothing, then exports it, waits for
 * the shapefile folder, changes g0 and deletes g1, zips the export and imports it back, expecting
 * the three original rows again. It also checks that a layer list cancelled before its background
 * load ends stays closed. The removal test empties the table through the removal dialog. Both open
 * their dialog through openLayerList, which waits for exactly one layer row.
 */
package pl.com.norveno.android.apps.mlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeExtractor;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The measurement rows of the main menu's data dialog, on a measurement layer with three objects:
 * its export as shapefiles, imported back with the objects updated by their guid, and its removal.
 */
@RunWith(RobolectricTestRunner.class)
public class MLasMiniDataDialogTest {

	/**
	 * Row i gets guid "g"+i and opis NAMES[i]; the three names are also the expected values after
	 * the round trip.
	 */
	private static final String[] NAMES = {"Sosna", "Dąb", "Buk"};

	private ActivityController<MLasMiniMainActivity> main;
	private LayerVector layer;
	private MapLayer mapLayer;

	@Before
	public void startMainScreen() throws Exception {
		main = MainScreen.start();
		// a measurement layer as the layer editor makes it: general columns, a text of 20 characters
		MetaDatabaseHelper helper = main.get().getHelper();
		AMLDatabase db = AMLDatabase.getInstance();
		// One exec holds both statements: the table with the general columns and a Spatialite
		// MULTIPOLYGON geometry column in EPSG:2180.
		db.exec("CREATE TABLE pomiary (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, add_date TEXT,"
				+ " mod_date TEXT, user_name TEXT, opis TEXT); SELECT AddGeometryColumn('pomiary', 'Geometry', 2180,"
				+ " 'MULTIPOLYGON', 'XY')", null);
		layer = new LayerVector();
		layer.setDataTableName("pomiary");
		layer.setCrs(2180);
		layer.setEditable(true);
		layer.setType("POLYGON");
		helper.getDaoFor(LayerVector.class).create(layer);
		// The attributes are read from the table's own columns; only opis gets a length, 20, and
		// all others 0.
		for (LayerVectorAttribute attribute : new LayerAttributeExtractor().getVectorLayerAttributes("pomiary", db, false)) {
			attribute.setLength("opis".equals(attribute.getColumnName()) ? 20 : 0);
			attribute.setLayerVector(layer);
			helper.getDaoFor(LayerVectorAttribute.class).create(attribute);
		}
		mapLayer = new MapLayer();
		mapLayer.setName("Pomiary");
		mapLayer.setOrderKey(QueryHelper.getNextMeasurementOrderKey(helper));
		// createCorespondingLayer makes the Layer row for the table; that row is deleted
		// separately in the @After method.
		mapLayer.setLayer(layer.createCorespondingLayer(helper, "pomiary"));
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		for (int i = 0; i < NAMES.length; i++) {
			// Each row is a 50 m square, 100 m east of the previous one: for i = 1 the box is
			// BuildMbr(500100, 300000, 500150, 300050) with guid g1 and opis Dąb.
			db.exec("INSERT INTO pomiary (guid, add_date, mod_date, user_name, opis, Geometry) VALUES (?, '2026-01-01',"
					+ " '2026-01-01', 'leśniczy', ?, CastToMultiPolygon(BuildMbr(" + (500000 + 100 * i)
					+ ", 300000, " + (500050 + 100 * i) + ", 300050, 2180)))", new String[] {"g" + i, NAMES[i]});
		}
	}

	@After
	public void stopMainScreen() throws Exception {
		// the meta database outlives the test while the helper is held elsewhere
		MetaDatabaseHelper helper = main.get().getHelper();
		// The map layer goes before the Layer it points to, and that before the vector layer it
		// was made from.
		helper.getDaoFor(MapLayer.class).delete(mapLayer);
		helper.getDaoFor(Layer.class).delete(mapLayer.getLayer());
		helper.getDaoFor(LayerVector.class).delete(layer);
		MainScreen.stop(main);
	}

	@Test
	public void anExportedMeasurementLayerImportedBackUpdatesItsObjectsByGuid() throws Exception {
		MLasMiniMainActivity activity = main.get();
		// the layer with objects is ticked; with it unticked nothing is exported
		ListView layers = openLayerList(R.string.measurement_export_settings_title, "EXPORT DATA");
		// A row view built by the adapter; clicking its layer name unticks the layer, so OK then
		// only shows the nothing-to-export toast.
		layers.getAdapter().getView(0, null, layers).findViewById(R.id.measurement_export_row_layer_name).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.measurement_export_settings_nothing_to_export), ShadowToast.getTextOfLatestToast());
		// Opened again, the list has the layer ticked, so OK exports it.
		openLayerList(R.string.measurement_export_settings_title, "EXPORT DATA");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The export writes into a subfolder of EXPORT_DIR; the test reads the first entry of its
		// listing.
		final File exports = new File(AppProperties.getInstance().getBaseFilePath(), ExportMeasurement.EXPORT_DIR);
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// list() is null until the folder exists; the .dbf in the subfolder marks the
				// shapefile as written.
				return exports.list() != null && new File(exports.listFiles()[0], "pomiary.dbf").exists();
			}
		});
		AMLDatabase db = AMLDatabase.getInstance();
		// Changed after the export, so only the import can bring back g0's name and the deleted
		// g1.
		db.exec("UPDATE pomiary SET opis = 'Zmieniony' WHERE guid = 'g0'", null);
		db.exec("DELETE FROM pomiary WHERE guid = 'g1'", null);

		// the export, zipped where the import screen's file picker opens
		File zip = new File(Environment.getExternalStorageDirectory(), "pomiary.zip");
		// Each file of the export folder becomes an entry under its bare name at the zip's root.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File file : exports.listFiles()[0].listFiles()) {
			out.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
		out.close();
		MainScreen.clickDataRow(activity, R.string.data_dialog_import_measurements);
		ActivityController<ImportDataActivity> screen = MainScreen.startedForResult(activity, ImportDataActivity.class);
		MainScreen.pickFile(screen.get(), zip);
		((RadioButton) screen.get().findViewById(R.id.add_to_base)).setChecked(true);
		screen.get().findViewById(R.id.ok).performClick();
		MainScreen.runImportService(screen.get());
		MainScreen.returnResult(main, screen);
		assertEquals(activity.getString(R.string.data_import_result_success), ShadowToast.getTextOfLatestToast());
		MainScreen.waitForMapLoader();

		// The box is rebuilt from the guid's digit: for g2, substr gives 2 and the box is
		// 500200..500250, so ST_Equals is 1 only if the geometry came back unchanged; ORDER BY
		// guid lines the rows up with NAMES.
		Stmt stmt = db.prepare("SELECT guid, opis, ST_Equals(Geometry, CastToMultiPolygon(BuildMbr(500000 + 100 * "
				+ "substr(guid, 2), 300000, 500050 + 100 * substr(guid, 2), 300050, 2180))) FROM pomiary ORDER BY guid");
		try {
			for (int i = 0; i < NAMES.length; i++) {
				assertTrue(stmt.step());
				assertEquals("g" + i, stmt.column_string(0));
				assertEquals(NAMES[i], stmt.column_string(1));
				assertEquals(1, stmt.column_int(2));
			}
			// No fourth row: the imported objects updated the rows by guid instead of adding
			// copies.
			assertTrue(!stmt.step());
		} finally {
			stmt.close();
		}

		// with no measurement layers left, a list closed before it has loaded stays closed
		main.get().getHelper().getDaoFor(MapLayer.class).delete(mapLayer);
		// The paused executor holds the AsyncTask background work until runAll, so Cancel is
		// pressed before the load has finished.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		try {
			MainScreen.clickDataRow(activity, R.string.measurement_export_settings_title);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			loads.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Reset in finally so later tests run AsyncTasks on the default executor again.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// No fragment under the export tag: the late load did not reopen the list.
		assertNull(activity.getFragmentManager().findFragmentByTag("EXPORT DATA"));
	}

	@Test
	public void theRemovalEmptiesTheLayerPicked() throws Exception {
		ListView layers = openLayerList(R.string.data_dialog_remove_measurements, RemoveMeasurementsDialog.TAG);
		// The row's clear_cache_button asks for the removal; the positive button confirms it.
		layers.getAdapter().getView(0, null, layers).findViewById(R.id.clear_cache_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final String removed = main.get().getString(R.string.data_dialog_remove_success);
		// The removal runs off the main thread; its success toast marks the end.
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(removed);
			}
		});
		// the list is closed, which lets its database helper go
		((AlertDialog) ((DialogFragment) main.get().getFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG))
				.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Stmt stmt = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM pomiary");
		try {
			assertTrue(stmt.step());
			assertEquals(0, stmt.column_int(0));
		} finally {
			stmt.close();
		}
	}

	/** Taps the data dialog's row and waits for the layer list of the dialog that it opens. */
	private ListView openLayerList(int rowTitleId, String dialogTag) throws Exception {
		// findListView searches the dialog's decor view depth first and returns the first ListView
		// found.
		MainScreen.clickDataRow(main.get(), rowTitleId);
		final ListView layers = MainScreen.findListView(((DialogFragment) main.get().getFragmentManager()
				.findFragmentByTag(dialogTag)).getDialog().getWindow().getDecorView());
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Also stops on any toast, so a load that ends with a message fails at once
				// instead of after 30 s.
				return layers.getAdapter().getCount() > 0 || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The latest toast's text is the failure message; exactly one layer row is expected.
		assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), 1, layers.getAdapter().getCount());
		return layers;
	}
}
