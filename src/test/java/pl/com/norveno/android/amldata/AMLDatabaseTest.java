/*
 * Robolectric tests of the AML spatial database on a project opened in CRS 2180. Each test gets
 * the seeded database from openSeededDatabase, and closeAndDelete removes its file afterwards.
 * insertSubarea adds forest subareas as 1000-unit squares. The tests check nearest-feature
 * identification, which style rule each drawn row gets and how its label is joined, the upgrade of
 * a database with no stored version, and shapefile export and import.
 */
package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorvoza.EncodingException;
import dorvoza.Stmt;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;

@RunWith(RobolectricTestRunner.class)
public class AMLDatabaseTest {

	private Context context;

	private AMLDatabase db;

	@Before
	public void openSeededDatabase() {
		context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		AMLDatabase.initInstance(context);
		db = AMLDatabase.getInstance();
	}

	/**
	 * The next test starts from the seed again (the project paths outlive the test's app).
	 */
	@After
	public void closeAndDelete() {
		db.closeDb();
		new File(db.getDbPath()).delete();
	}

	private void insertSubarea(String adrLes, int idAdres, double minX) throws dorvoza.Exception {
		// BuildMbr makes a square 1000 units on each side from minX and 300000. Every inserted
		// geometry therefore has area 1,000,000, and squares inserted at minX 500000 and 501000
		// share an edge.
		Stmt insert = db.prepare("INSERT INTO wydz_pol (adr_les, id_adres, Geometry) VALUES (?, ?, CastToMultiPolygon(BuildMbr(?, 300000, ?, 301000, 2180)))");
		try {
			insert.bind(1, adrLes);
			insert.bind(2, idAdres);
			insert.bind(3, minX);
			insert.bind(4, minX + 1000);
			insert.step();
		} finally {
			insert.close();
		}
	}

	@Test
	public void identifiesTheNearestInsertedFeature() throws Exception {
		assertTrue(db.isDbEmpty());
		insertSubarea("01-01-1-01-1-a-00", 7, 500000);
		insertSubarea("01-01-1-01-1-b-00", 8, 501000);
		assertFalse(db.isDbEmpty());
		assertEquals(2180, db.getLayerCrs("wydz_pol"));

		// The finger box touches both squares; the one holding its centre is the nearest.
		GeometryWithDataRow found = db.getObjectForIdentification(2180, 2180, new MapExtent(500500, 299800, 501900, 301200),
				new ArrayList<String>(Arrays.asList("adr_les")), "wydz_pol", null);
		// The box's centre x is (500500 + 501900) / 2 = 501200, which lies inside the second
		// square (501000 to 502000), so subarea b wins over a.
		assertEquals("01-01-1-01-1-b-00", found.getColumnValue("adr_les"));
		// Row ids follow insertion order, so the second insert is row 2.
		assertEquals(2, found.rowId);
		assertEquals(1000000.0, found.geometry.getArea(), 0.001);
		// A box far east of both squares finds nothing and returns null rather than throwing.
		assertNull(db.getObjectForIdentification(2180, 2180, new MapExtent(600000, 300000, 600100, 300100),
				new ArrayList<String>(Arrays.asList("adr_les")), "wydz_pol", null));
		assertTrue(DorvoZaDatabaseHelper.existsRecordInTable(db, "wydz_pol", "id_adres", 7));
	}

	@Test
	public void drawsEveryRuleAfterOneWithoutConditionAndEndsLabelsWithText() throws Exception {
		insertSubarea("01-01-1-01-1-a-00", 7, 500000);
		LabelContent labels = new LabelContent();
		labels.getLabelColumns().addAll(Arrays.asList("adr_les", "map_tsl"));
		labels.getLabelsConnectors().add(" / ");
		MapExtent extent = new MapExtent(499000, 299000, 502000, 302000);

		// the rule without condition draws every subarea, the next rule those of its condition
		DrawableGeometryIterator rows = db.getGeometriesOfLayers(1, 2180, 2180, extent, labels, "wydz_pol", 0, 0,
				Arrays.asList(new WhereCondition(null, 0, true), new WhereCondition("id_adres = 7", 1, true)),
				false, false, LayerVector.LayerVectorType.POLYGON, new GeometryCropContext(extent));
		// The one subarea comes out once for each matching rule, in rule order, with that rule's
		// index as styleIndex.
		for (int rule = 0; rule < 2; rule++) {
			GeometryWithLabelRow row = rows.next();
			assertEquals(rule, row.styleIndex);
			// map_tsl is empty, so no connector follows the forest address
			assertEquals("01-01-1-01-1-a-00", row.label.getText());
		}
		assertFalse(rows.hasNext());

		// with no conditions at all, every subarea is drawn by the first rule
		rows = db.getGeometriesOfLayers(1, 2180, 2180, extent, labels, "wydz_pol", 0, 0, new ArrayList<WhereCondition>(),
				false, false, LayerVector.LayerVectorType.POLYGON, new GeometryCropContext(extent));
		// An empty list still yields the rows, all drawn with style 0.
		assertEquals(0, rows.next().styleIndex);
		assertFalse(rows.hasNext());
	}

	@Test
	public void upgradesAnExistingDatabaseWithoutAStoredVersion() throws Exception {
		// Dropping the table and clearing the stored version in shared preferences makes the
		// reopened file look like an existing database that was never versioned.
		db.exec("DROP TABLE mlas_goto_config", null);
		db.closeDb();
		context.getSharedPreferences("pl.com.norveno.android.amldb", Context.MODE_PRIVATE).edit().clear().commit();

		AMLDatabase.initInstance(context);
		db = AMLDatabase.getInstance();
		// Reopening recreates the dropped table and stores the version that is read back below.
		assertTrue(db.table_exists("mlas_goto_config"));
		assertEquals(4, DatabaseVersionPersister.getOldDatabaseVersion(context));
	}

	@Test
	public void exportsAndImportsShapefilesAndRejectsExistingTablesAndBadEncodings() throws Exception {
		insertSubarea("01-01-1-01-1-a-00", 7, 500000);
		try {
			// Shows that the seeded database already holds mlas_selection and that SQL errors
			// reach the caller as dorvoza.Exception.
			db.exec("CREATE TABLE mlas_selection (x INTEGER)", null);
			fail("an existing table is created again");
		} catch (dorvoza.Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("already exists"));
		}

		File shp = new File(context.getCacheDir(), "wydz");
		// Expects 1 for the single inserted subarea; the shapefile is then read from the path with
		// ".shp" added.
		assertEquals(1, db.dumpShp("wydz_pol", "Geometry", shp.getPath(), "UTF-8", "NULL", null));
		File shpFile = new File(shp.getPath() + ".shp");
		assertTrue(db.importShapefile(shpFile, "wydz_copy", 2180, "UTF-8"));
		// The copy's average geometry size equals the area of the one 1000 by 1000 square.
		assertEquals(1000000.0, db.getAvgGeomSize("wydz_copy"), 0.001);
		// Importing into a table that now exists returns false instead of throwing.
		assertFalse(db.importShapefile(shpFile, "wydz_copy", 2180, "UTF-8"));
		try {
			db.importShapefile(shpFile, "wydz_other", 2180, "NO-SUCH-CHARSET");
			fail("an unknown charset is accepted");
		} catch (EncodingException expected) {
			// A rejected charset leaves no partly created table behind.
			assertFalse(db.table_exists("wydz_other"));
		}
	}
}
