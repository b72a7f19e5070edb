package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorvoza.EncodingException;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class MultimediaEnabledDatabaseTest {

	private static final String SQUARE = "MULTIPOLYGON(((500000 300000, 501000 300000, 501000 301000, 500000 301000, 500000 300000)))";

	@Test
	public void seededDatabaseAnswersSpatialQueriesAndImportsShapefiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		MultimediaEnabledDatabase db = new MultimediaEnabledDatabase(context, AppProperties.getInstance().getVectorDbPath(),
				MultimediaEnabledDatabase.OPEN_MODE_READWRITE);
		try {
			Stmt insert = db.prepare("INSERT INTO wydz_pol (adr_for, arodes_int_num, Geometry) VALUES (?, ?, MultiPolygonFromText(?, 2180))");
			try {
				insert.bind(1, "01-01-1-01-1-a-00");
				insert.bind(2, 7);
				insert.bind(3, SQUARE);
				insert.step();
			} finally {
				insert.close();
			}
			assertEquals(1L, db.last_insert_rowid());

			Stmt query = db.prepare("SELECT adr_for FROM wydz_pol WHERE PK_UID IN (SELECT ROWID FROM SpatialIndex"
					+ " WHERE f_table_name = 'wydz_pol' AND search_frame = BuildMbr(?, ?, ?, ?))"
					+ " AND ST_Contains(Geometry, MakePoint(?, ?, 2180))");
			try {
				query.bind(1, 500400.0);
				query.bind(2, 300400.0);
				query.bind(3, 500600.0);
				query.bind(4, 300600.0);
				query.bind(5, 500500.0);
				query.bind(6, 300500.0);
				assertTrue(query.step());
				assertEquals("01-01-1-01-1-a-00", query.column_string(0));
				assertFalse(query.step());
			} finally {
				query.close();
			}
			assertTrue(DorvoZaDatabaseHelper.existsRecordInTable(db, "wydz_pol", "arodes_int_num", 7));

			try {
				db.exec("CREATE TABLE mlas_selection (x INTEGER)", null);
				fail("an existing table is created again");
			} catch (dorvoza.Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("already exists"));
			}

			File shp = new File(context.getCacheDir(), "wydz");
			assertEquals(1, db.dumpShp("wydz_pol", "Geometry", shp.getPath(), "UTF-8", "NULL", null));
			File shpFile = new File(shp.getPath() + ".shp");
			assertTrue(db.importShapefile(shpFile, "wydz_copy", 2180, "UTF-8"));
			assertEquals(1000000.0, db.getAvgGeomSize("wydz_copy"), 0.001);
			assertFalse(db.importShapefile(shpFile, "wydz_copy", 2180, "UTF-8"));
			try {
				db.importShapefile(shpFile, "wydz_other", 2180, "NO-SUCH-CHARSET");
				fail("an unknown charset is accepted");
			} catch (EncodingException expected) {
				assertFalse(db.table_exists("wydz_other"));
			}
		} finally {
			db.closeDb();
		}
	}
}
