package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Callable;

import dorvoza.Database;
import dorvoza.Stmt;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.LayersTestData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * Shapefiles made by SpatiaLite's ExportSHP in the folder that the file picker opens, imported
 * through the layer editor of a new map.
 */
@RunWith(RobolectricTestRunner.class)
public class AddShapefileActivityTest {

	private File folder;
	private LocalMapServer server;

	@Before
	public void startTheMapServer() throws Exception {
		folder = Environment.getExternalStorageDirectory();
		server = LocalMapServer.start(URI.create(System.getProperty("map.server.url")).getPort());
	}

	@After
	public void stopTheMapServer() {
		server.stop();
	}

	/**
	 * Polygons and lines (UTF-8) and points (CP1250), each with attributes, become layers of the
	 * new map; the point layer's attribute table lists its records, and the main screen draws the
	 * features as soon as the editor closes.
	 */
	@Test
	public void importedShapefilesAreListedAndDrawnOnTheMainScreen() throws Exception {
		Database data = new Database();
		data.openOrCreate(new File(folder, "data.sqlite").getPath(), 2);
		data.spatialite_create();
		File fields = shapefile(data, "fields", "POLYGON", "UTF-8",
				"POLYGON((499100 480200, 499800 480200, 499800 480900, 499100 480900, 499100 480200))", "Pole");
		File roads = shapefile(data, "roads", "LINESTRING", "UTF-8", "LINESTRING(500200 478600, 501600 478600)", "Droga");
		File wells = shapefile(data, "wells", "POINT", "CP1250", "POINT(499400 479200)", "Studnia Żółta",
				"POINT(500400 479800)", "Łąka");
		data.close();

		ActivityController<MLasMiniMainActivity> mainController = MainScreen.start();
		try {
			MLasMiniMainActivity main = mainController.get();
			final MapView mapView = (MapView) main.findViewById(R.id.map_view);
			final Bitmap before = MainScreen.drawMap(mapView, MapComponent.getInstance().getMainTileProvider());

			ActivityController<MapLayerConfigActivity> editor = MainScreen.openNewMapInLayerEditor(main, "Imports");
			importShapefile(editor, fields, null);
			importShapefile(editor, roads, null);
			importShapefile(editor, wells, "windows-1250");

			final ListView vectors = (ListView) editor.get().findViewById(R.id.vectorsList);
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return vectors.getAdapter().getCount() == 3;
				}
			});
			assertEquals("wells", ((MapLayer) vectors.getAdapter().getItem(2)).getName());
			vectors.getAdapter().getView(2, null, vectors).findViewById(R.id.layers_row_attributes_button).performClick();
			ActivityController<AttributeTableActivity> table = MainScreen.startedForResult(editor.get(), AttributeTableActivity.class);
			ListView records = (ListView) table.get().findViewById(R.id.attribute_table_list);
			assertEquals(2, records.getAdapter().getCount());
			assertTrue(((AttributeTableItem) records.getAdapter().getItem(0)).getValues().contains("Studnia Żółta"));
			assertTrue(((AttributeTableItem) records.getAdapter().getItem(1)).getValues().contains("Łąka"));
			table.destroy();

			editor.get().findViewById(R.id.save).performClick();
			MainScreen.returnResult(mainController, editor);
			MainScreen.waitForMapLoader();

			// the new map is shown where the old one was left, with its base layer and the features
			assertEquals("Imports", QueryHelper.getCurrentMap(main.getHelper()).getName());
			// drawn again until the tiles of the new layers are there
			final Bitmap[] after = new Bitmap[1];
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					after[0] = MainScreen.drawMap(mapView, MapComponent.getInstance().getMainTileProvider());
					return MainScreen.drawnAt(before, after[0], 499100, 480200, 499800, 480900)
							&& MainScreen.drawnAt(before, after[0], 500200, 478600, 501600, 478600)
							&& MainScreen.drawnAt(before, after[0], 499400, 479200, 499400, 479200)
							&& MainScreen.drawnAt(before, after[0], 500400, 479800, 500400, 479800);
				}
			});
			assertFalse(MainScreen.drawnAt(before, after[0], 501500, 480500, 501500, 480500));
		} finally {
			MainScreen.stop(mainController);
		}
	}

	/**
	 * A file that is no shapefile and a shapefile without its .dbf each end in their own message,
	 * and the screen stays open.
	 */
	@Test
	public void aBrokenFileAndAMissingDbfEachGiveTheirMessage() throws Exception {
		LayersTestData.open(RuntimeEnvironment.getApplication());
		try {
			File broken = new File(folder, "broken.shp");
			FileOutputStream out = new FileOutputStream(broken);
			out.write("no shapefile".getBytes("UTF-8"));
			out.close();
			Database data = new Database();
			data.openOrCreate(new File(folder, "data.sqlite").getPath(), 2);
			data.spatialite_create();
			File noDbf = shapefile(data, "nodbf", "POINT", "UTF-8", "POINT(500000 300000)", "A");
			data.close();
			assertTrue(new File(folder, "nodbf.dbf").delete());

			ActivityController<AddShapefileActivity> controller = Robolectric.buildActivity(AddShapefileActivity.class).setup().visible();
			AddShapefileActivity screen = controller.get();
			MainScreen.importFile(screen, broken);
			assertEquals(screen.getString(R.string.add_shapefile_shape_error), ShadowToast.getTextOfLatestToast());
			MainScreen.importFile(screen, noDbf);
			assertEquals(screen.getString(R.string.add_shapefile_error), ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
			controller.destroy();
		} finally {
			LayersTestData.delete();
		}
	}

	/**
	 * The vectors tab's "add" opens the import screen; the file is picked, the encoding too when
	 * given, and the result goes back to the editor.
	 */
	private static void importShapefile(ActivityController<MapLayerConfigActivity> editor, File file, String encoding) {
		editor.get().findViewById(R.id.vectorsAdd).performClick();
		ActivityController<AddShapefileActivity> controller = MainScreen.startedForResult(editor.get(), AddShapefileActivity.class);
		AddShapefileActivity screen = controller.get();
		if (encoding != null) {
			screen.findViewById(R.id.encoding_select).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView encodings = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			int index = Arrays.asList(Charset.availableCharsets().keySet().toArray()).indexOf(encoding);
			encodings.performItemClick(null, index, index);
		}
		MainScreen.importFile(screen, file);
		MainScreen.returnResult(editor, controller);
	}

	/**
	 * A shapefile of one geometry type in the picker's folder: each feature as its WKT in EPSG:2180
	 * and its name, with its number, written by ExportSHP in the given charset.
	 */
	private File shapefile(Database data, String name, String type, String charset, String... features)
			throws Exception {
		data.exec("CREATE TABLE " + name + " (name TEXT, num INTEGER)", null);
		data.exec("SELECT AddGeometryColumn(?, 'Geometry', 2180, ?, 'XY')", new String[] {name, type});
		for (int i = 0; i < features.length; i += 2) {
			Stmt insert = data.prepare("INSERT INTO " + name + " (Geometry, name, num) VALUES (GeomFromText(?, 2180), ?, ?)");
			try {
				insert.bind(1, features[i]);
				insert.bind(2, features[i + 1]);
				insert.bind(3, i / 2 + 1);
				insert.step();
			} finally {
				insert.close();
			}
		}
		File shp = new File(folder, name + ".shp");
		assertEquals(features.length / 2, data.dumpShp(name, "Geometry", new File(folder, name).getPath(), charset, null, null));
		return shp;
	}
}
