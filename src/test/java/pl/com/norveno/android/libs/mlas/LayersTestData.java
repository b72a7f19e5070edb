package pl.com.norveno.android.libs.mlas;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.MapLayerImportHelper;
import pl.com.norveno.android.amldata.dataimport.PredefinedMapLayerStyleDefinition;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The databases as the app creates them for the layer screens' tests: project "main" with the meta
 * database from the assets (map "main" in EPSG:2180 selected) and the seeded vector database, whose
 * subarea layer wydz_pol gets three squares: "A-a" (id_adres 7), "A-b" (8) and "A-c" (9), 1 km
 * each, side by side from x 500000 at y 300000.
 */
public final class LayersTestData {

	private LayersTestData() {
	}

	public static void open(Context context) throws Exception {
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		// a test before may have left its meta database
		new File(AppProperties.getInstance().getMetaDbPath()).delete();
		MetaDatabaseHelper.createFromAssets(context);
		AMLDatabase.initInstance(context);
		AppProperties.getInstance().setSelectedMapId(1);
		AppProperties.getInstance().setSelectedMapCrs(2180);
		String[] names = {"A-a", "A-b", "A-c"};
		for (int i = 0; i < names.length; i++) {
			Stmt insert = AMLDatabase.getInstance().prepare("INSERT INTO wydz_pol (adr_les, id_adres, Geometry)"
					+ " VALUES (?, ?, CastToMultiPolygon(BuildMbr(?, 300000, ?, 301000, 2180)))");
			try {
				insert.bind(1, names[i]);
				insert.bind(2, 7 + i);
				insert.bind(3, 500000 + 1000 * i);
				insert.bind(4, 501000 + 1000 * i);
				insert.step();
			} finally {
				insert.close();
			}
		}
	}

	/**
	 * Registers the subarea table in the meta database as an imported vector layer does; with no
	 * predefined style it is on no map.
	 */
	public static void registerSubareaLayer(MetaDatabaseHelper helper) throws Exception {
		MapLayerImportHelper.addImportedVectorMapLayer("wydz_pol", "Subareas", 2180, 0, 0, new AMLDatabaseImportContext() {
			@Override
			public String getResourceEntryName(int resId) {
				return null;
			}

			@Override
			public String getStringResources(int stringResId) {
				return null;
			}

			@Override
			public String getTextFromRawResources(int rawResId) {
				return null;
			}

			@Override
			public void publishProgress(String info) {
			}

			@Override
			public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions() {
				return Collections.emptyList();
			}
		}, AMLDatabase.getInstance(), helper);
	}

	/**
	 * The next test starts from the seeds again, with map "main" selected (the project paths and
	 * the properties outlive the test's app).
	 */
	public static void delete() {
		AppProperties.getInstance().setSelectedMapId(1);
		AppProperties.getInstance().setSelectedMapCrs(2180);
		AMLDatabase.getInstance().closeDb();
		new File(AMLDatabase.getInstance().getDbPath()).delete();
		new File(AppProperties.getInstance().getMetaDbPath()).delete();
	}
}
