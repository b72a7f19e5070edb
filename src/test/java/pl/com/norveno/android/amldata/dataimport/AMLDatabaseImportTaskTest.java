package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeExtractor;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.LayersTestData;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Measurements exported as shapefiles and imported back: the layer's objects take the exported
 * values by their guid, and an exported object that the layer lost comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AMLDatabaseImportTaskTest {

	private MetaDatabaseHelper helper;

	@Before
	public void openDatabases() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LayersTestData.open(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
	}

	@After
	public void deleteDatabases() {
		OpenHelperManager.releaseHelper();
		LayersTestData.delete();
	}

	@Test
	public void anExportedMeasurementLayerImportedBackUpdatesItsObjectsByGuid() throws Exception {
		// a measurement layer as the layer editor makes it: general columns, a text of 20 characters
		AMLDatabase db = AMLDatabase.getInstance();
		db.exec("CREATE TABLE pomiary (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, add_date TEXT,"
				+ " mod_date TEXT, user_name TEXT, opis TEXT); SELECT AddGeometryColumn('pomiary', 'Geometry', 2180,"
				+ " 'MULTIPOLYGON', 'XY')", null);
		LayerVector layer = new LayerVector();
		layer.setDataTableName("pomiary");
		layer.setCrs(2180);
		layer.setEditable(true);
		layer.setType("POLYGON");
		helper.getDaoFor(LayerVector.class).create(layer);
		for (LayerVectorAttribute attribute : new LayerAttributeExtractor().getVectorLayerAttributes("pomiary", db, false)) {
			attribute.setLength("opis".equals(attribute.getColumnName()) ? 20 : 0);
			attribute.setLayerVector(layer);
			helper.getDaoFor(LayerVectorAttribute.class).create(attribute);
		}
		String[] names = {"Sosna", "Dąb", "Buk"};
		for (int i = 0; i < names.length; i++) {
			db.exec("INSERT INTO pomiary (guid, add_date, mod_date, user_name, opis, Geometry) VALUES (?, '2026-01-01',"
					+ " '2026-01-01', 'leśniczy', ?, CastToMultiPolygon(BuildMbr(" + (500000 + 100 * i)
					+ ", 300000, " + (500050 + 100 * i) + ", 300050, 2180)))", new String[] {"g" + i, names[i]});
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final File exports = new File(AppProperties.getInstance().getBaseFilePath(), ExportMeasurement.EXPORT_DIR);
		new ExportMeasurement(activity, new File(exports, "media")).export(Arrays.asList("pomiary"), false);
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return exports.list() != null && new File(exports.listFiles()[0], "pomiary.dbf").exists();
			}
		});
		db.exec("UPDATE pomiary SET opis = 'Zmieniony' WHERE guid = 'g0'", null);
		db.exec("DELETE FROM pomiary WHERE guid = 'g1'", null);

		final AMLDatabaseImportResult[] result = new AMLDatabaseImportResult[1];
		AMLDatabaseImportTask task = new AMLDatabaseImportTask(activity, new AMLDatabaseImportFeedback() {
			@Override
			public void onImportProgress(String info) {
			}

			@Override
			public void onImportFinish(AMLDatabaseImportResult importResult) {
				result[0] = importResult;
			}
		}, AMLDatabaseImportMode.UPDATE_MODE, 0, helper);
		task.setMeasureImport(true);
		task.startImport(exports.listFiles()[0].getAbsolutePath());

		assertEquals(AMLDatabaseImportResult.SUCCESS, result[0]);
		Stmt stmt = db.prepare("SELECT guid, opis, ST_Equals(Geometry, CastToMultiPolygon(BuildMbr(500000 + 100 * "
				+ "substr(guid, 2), 300000, 500050 + 100 * substr(guid, 2), 300050, 2180))) FROM pomiary ORDER BY guid");
		try {
			for (int i = 0; i < names.length; i++) {
				assertTrue(stmt.step());
				assertEquals("g" + i, stmt.column_string(0));
				assertEquals(names[i], stmt.column_string(1));
				assertEquals(1, stmt.column_int(2));
			}
			assertTrue(!stmt.step());
		} finally {
			stmt.close();
		}
	}
}
