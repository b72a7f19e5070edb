/*
 * Imports the shapefiles in one folder into the data database and registers each imported table as
 * a map layer. importGeometry scans the folder for .shp files and maps each lowercase base name to
 * a raw SQL script. The script is the one whose resource entry name equals that base name after
 * the aml_import_shp_ prefix is removed. It checks that the .shx and .dbf companions exist, runs
 * the script with ${path} set to the folder, and then passes the table to MapLayerImportHelper. A
 * shapefile without a matching script or without its companion files is skipped. Instances come
 * from DEFAULT_FACTORY or from a subclass, since the constructor is protected.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask {
	private static final boolean DEBUG = false;

	public final static ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();

	protected final static String tag = ShpFileImportTask.class
			.getSimpleName();

	protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_";
	/**
	 * Candidate scripts, searched in this order by findImportScriptResIdByShpName. The two
	 * wydz_pol insert scripts also run directly after the wydz_pol script.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS;

	static {
		SHP_IMPORT_SCRIPT_RAW_RES_IDS = new Integer[] {
                R.raw.aml_import_shp_ciek_lin,
                R.raw.aml_import_shp_gr_pkt,
                R.raw.aml_import_shp_kom_lin,
                R.raw.aml_import_shp_komp_lin,
                R.raw.aml_import_shp_les_pol,
                R.raw.aml_import_shp_low_pkt,
                R.raw.aml_import_shp_nadl_pol,
                R.raw.aml_import_shp_od_pkt,
                R.raw.aml_import_shp_oddz_pol,
                R.raw.aml_import_shp_ol_pkt,
                R.raw.aml_import_shp_oprz_pkt,
                R.raw.aml_import_shp_os_p_pkt,
                R.raw.aml_import_shp_ow_pkt,
                R.raw.aml_import_shp_pnsw_pol,
                R.raw.aml_import_shp_ppoz_pkt,
                R.raw.aml_import_shp_syt_pkt,
                R.raw.aml_import_shp_syt_pol,
                R.raw.aml_import_shp_uzbr_lin,
                R.raw.aml_import_shp_wydz_pol,
                R.raw.aml_import_shp_wydz_pol_insert_full,
                R.raw.aml_import_shp_wydz_pol_insert_simple
				};
	}

	protected ShpFileImportTask() {
	}

	public void importGeometry(AMLDatabase dataDb,
			final String shapefilesFolder,
			final AMLDatabaseImportContext importContext,
			MetaDatabaseHelper dbHelper) throws dorvoza.Exception {
		File folder = new File(shapefilesFolder);
		// The extension test ignores case, so names ending in both .SHP and .shp are picked up.
		final File[] listOfFiles = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
			}
		});
		if (listOfFiles == null) {
			throw new dorvoza.Exception("Cannot list shapefiles folder: "
					+ shapefilesFolder);
		}
		String shpNamePart = null;
		final String importProgressFormat = importContext
				.getStringResources(R.string.shp_import_import_data);
		// Starts at -1 so the first file counts as 0. It advances for every listed file, skipped
		// ones included. The percentage counts the files before the current one, e.g. the third of
		// four files shows 2 * 100 / 4 = 50.
		int filesCounter = -1;
		try {
			for (final File file : listOfFiles) {
				filesCounter++;
				shpNamePart = file.getName();
				final String shpNameLcWoExtension = shpNamePart.toLowerCase(Locale.ENGLISH).replace(
						".shp", "");
				final Integer curResId = findImportScriptResIdByShpName(
						importContext, shpNameLcWoExtension);
				if (curResId != null) {
					// Drops the last four characters but keeps the original case, so on a
					// case-sensitive file system the .shx and .dbf names must match the case of
					// the .shp name.
					final String shpBaseName = shpNamePart.substring(0,
							shpNamePart.length() - 4);
					File f = new File(file.getParentFile(), shpBaseName
							+ ".shx");
					if (!f.exists()) {
						Log.w(tag, "Lack of SHX file for shapefile: "
								+ shpNamePart);
						continue;
					}
					
					f = new File(file.getParentFile(), shpBaseName
							+ ".dbf");
					if (!f.exists()) {
						Log.w(tag, "Lack of DBF file for shapefile: "
								+ shpNamePart);
						continue;
					}
					importContext.publishProgress(String.format(
							importProgressFormat, filesCounter * 100
									/ listOfFiles.length));
					String sqlScript = importContext
							.getTextFromRawResources(curResId);
					sqlScript = sqlScript.replace("${path}", shapefilesFolder);
					dataDb.exec(sqlScript, null);
					// wydz_pol needs an extra insert script chosen by the available columns
					if(curResId == R.raw.aml_import_shp_wydz_pol)
					{
						// The full insert script is used only when wydz_pol_t has both map_tsl and
						// map_spec after the main script has run; otherwise the simple one is
						// used.
						if(dataDb.checkIfColumnExist("wydz_pol_t", "map_tsl")
								&& dataDb.checkIfColumnExist("wydz_pol_t", "map_spec"))
						{
							sqlScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);
						}
						else {
							sqlScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);
						}
						sqlScript = sqlScript.replace("${path}", shapefilesFolder);
						dataDb.exec(sqlScript, null);
					}
					
					try {
						// The lowercase base name serves as both table name and layer name. The
						// CRS and the geometry averages are read from the table just imported.
						MapLayerImportHelper.addImportedVectorMapLayer(shpNameLcWoExtension, shpNameLcWoExtension,
								dataDb.getLayerCrs(shpNameLcWoExtension), dataDb.getAvgGeomSize(shpNameLcWoExtension),
								dataDb.getAvgGeomPointNum(shpNameLcWoExtension), importContext, dataDb, dbHelper);
					} catch (SQLException e) {
						// Only the message is kept, so the outer handler can log the error and
						// rethrow it as a dorvoza.Exception.
						throw new dorvoza.Exception(e.getMessage());
					}
				}

			}
		} catch (dorvoza.Exception ex) {
			// Logs the shapefile being processed and the database's last error, then rethrows.
			// Other exceptions, such as IllegalArgumentException, pass through without this
			// logging.
			Log.e(tag, String.format(
					"DorvoZa Exception for shape (%s): %s", shpNamePart,
					ex.getMessage()));
			Log.e(tag, String.format(
					"Last DB error(%d): %s", dataDb.last_error(),
					dataDb.error_message()));
			throw ex;
		}
	}
	
	/**
	 * Returns the first script whose entry name, with the prefix removed, equals the lowercase
	 * base name, or null if none does; e.g. oddz_pol.shp matches aml_import_shp_oddz_pol.
	 */
	protected Integer findImportScriptResIdByShpName(
			final AMLDatabaseImportContext importContext,
			final String shpNameLcWoExtension) {
		for(Integer curResId: SHP_IMPORT_SCRIPT_RAW_RES_IDS)
		{
			String resourceEntryName = importContext
					.getResourceEntryName(curResId);
			resourceEntryName = resourceEntryName.replace(
					SHP_IMPORT_RES_NAME_PREFIX, "");
			if(StringUtils.equals(resourceEntryName, shpNameLcWoExtension))
			{
				return curResId;
			}
		}
		return null;
	}

	
	/**
	 * Default factory, which produces plain tasks.
	 */
	private static class Factory extends ShpFileImportTaskFactory
	{
		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportTask();
		}
	}

}
