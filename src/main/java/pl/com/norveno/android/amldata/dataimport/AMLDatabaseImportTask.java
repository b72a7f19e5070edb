/*
 * Imports map geometry into the shared AMLDatabase and, when the data directory holds SILP.db,
 * forest-management records as well, reporting progress and one result through
 * AMLDatabaseImportFeedback. startImport drives everything: it clears the cache database file,
 * obtains the database, attaches SILP.db under the SILP_DB alias, opens one transaction, and then
 * runs a mode-dependent sequence of deletions, geometry import and XML-planned table copies. SQL
 * comes from raw text resources, with ${dbAlias} or format placeholders filled in here. The class
 * is also the AMLDatabaseImportContext handed to the geometry and table import tasks, giving them
 * resource access, progress publishing and lazily parsed layer styles. Call setMeasureImport
 * before startImport to pick the measurement geometry path.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.DorvoZaError;
import pl.com.norveno.android.amldata.DorvoZaExceptionParser;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AMLDatabaseImportTask implements AMLDatabaseImportContext {
	
	private static final boolean DEBUG = false;
	private static final String TAG = AMLDatabaseImportTask.class.getSimpleName();
	
	public static final String SILP_DB_FILE_NAME = "SILP.db";
	public static final String SILP_DB_ALIAS = "SILP_DB";
	
	private static final String CHARSET_NAME_DEFAULT = "UTF-8";
	
	/**
	 * Chooses the geometry source in startImport. True uses AMLDatabaseImportMeasurements, which
	 * also reports trimmed attributes. False uses a ShpFileImportTask followed by the SILP copy.
	 * It is read only when startImport runs, so it must be set before that call.
	 */
	private boolean measurementImport = false;
	
	/**
	 * Media folder under the app's base file path; it is passed only to the measurement import.
	 */
	private final File mediaDir;
	private final AMLDatabaseImportFeedback importFeedback;
	private final Resources resources;
	/**
	 * Built with the UTF-8 charset name. It reads the SQL templates and the style list, and
	 * through getTextFromRawResources any raw resource the sub-tasks ask for.
	 */
	private final RawResourcesTextReader rawResTextReader;
	private final AMLDatabaseImportMode importMode;
	private final MetaDatabaseHelper dbHelper;
	
	
	/**
	 * Null until the first getPredefinedStyleDefinitions call, then reused for every later call.
	 */
	private List<PredefinedMapLayerStyleDefinition> predefinedMapLayerStyleDefinitions;
	
	
	public AMLDatabaseImportTask(Context ctx, AMLDatabaseImportFeedback importFeedback, 
			AMLDatabaseImportMode importMode, int version, MetaDatabaseHelper dbHelper) {
		this.mediaDir = new File(AppProperties.getInstance().getBaseFilePath(), 
				ctx.getString(R.string.multimedia_dir));
		this.importFeedback = importFeedback;
		this.resources = ctx.getResources();
		this.rawResTextReader = new CachedRawResourcesTextReader(ctx.getResources(), CHARSET_NAME_DEFAULT);
		this.importMode = importMode;
		this.dbHelper = dbHelper;
	}
	
	
	public void setMeasureImport(boolean isMeasureImport) {
		this.measurementImport = isMeasureImport;
	}
	
	private boolean deleteCacheDbFiles() {
		return VectorDatabaseCache.deleteDbFile();
	}
	
	
	private void updateProgress(String value) {
		importFeedback.onImportProgress(value);
	}
	
	
	
	public void startImport(String dataDirectoryPath) {
		AMLDatabase dataDb = null;
		boolean inTransaction = false;
    	boolean silpDbExists = false;
    	// Each stage sets this value before it starts. If an exception is caught, the value
    	// from the stage that failed becomes the reported result.
    	AMLDatabaseImportResult failChanceResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		
		// Runs before the try block, so a failure while resetting the map placement or deleting
		// the cache file is not caught here and no finish is published.
		prepareDatabaseBeforeImport();
		
		try {
			String dataDirectory = dataDirectoryPath;
			boolean createNewDb;
			// Only the existence of this file matters: both branches obtain the same AMLDatabase
			// instance. createNewDb later decides whether EMPTY_MODE must clear earlier data,
			// since a new file has nothing to remove.
			File dbFile = new File(AppProperties.getInstance().getVectorDbPath());
			if (!dbFile.exists()) {
				// database does not exist
				createNewDb = true;
			} else {
				createNewDb = false;
			}
			if (createNewDb) {
				dataDb = createNewDbToImport();
			} else {
				dataDb = prepareExistingDbToImport();
			}
			
			File silpDb = new File(dataDirectory, SILP_DB_FILE_NAME);
			silpDbExists = silpDb.exists();
			if (silpDbExists) {
				// Once attached, SILP.db tables are reachable in the SQL templates through the
				// SILP_DB alias that replaces ${dbAlias}.
				DorvoZaDatabaseHelper.attachDatabase(dataDb, silpDb.getAbsolutePath(), SILP_DB_ALIAS);
			}
			dataDb.beginTransaction();
			inTransaction = true;
			
			// Wood update replaces the current year's wood records, commits and then returns early.
			// The finally block still runs on that return: it detaches the SILP database after the
			// finish has been published.
			if (silpDbExists && (importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE || importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED)) {
				failChanceResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
				deleteWoods(dataDb);
				updateDataFromAttachedSilpDb(dataDb);
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				dataDb.commitTransaction();
				inTransaction = false;
				failChanceResult = AMLDatabaseImportResult.SUCCESS;
				publishImportFinish(failChanceResult);
				return;
			} else {
				if (silpDbExists && importMode == AMLDatabaseImportMode.UPDATE_MODE) {
					// validateAttachedDatabaseDuplicates returns true when its check query yields
					// no rows, so false here means duplicates were found.
					boolean duplicates = validateAttachedDatabaseDuplicates(dataDb);
					if (!duplicates) {
						publishImportFinish(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK);
						// Nothing has been written yet and the transaction is still open. The
						// finally block commits that empty transaction and detaches SILP.db. The
						// publishImportFinish call after the try is skipped because the finish was
						// already published.
						return;
					}
				}
					
				if (!createNewDb && importMode == AMLDatabaseImportMode.EMPTY_MODE) {
					failChanceResult = AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA;
					removeExistingImportedData(dataDb);
				}
				
				boolean attributesTrimmed = false;
				
				// From here on, a failure in geometry import reports FAILED_ON_GEOMETRY unless the
				// SILP stage has moved the marker on.
				failChanceResult = AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
				
				if (measurementImport) {
					AMLDatabaseImportMeasurements measurements = new AMLDatabaseImportMeasurements(dbHelper);
					// import geometry
					attributesTrimmed = measurements.importGeometry(dataDb, dataDirectory, mediaDir, this, dbHelper);
				} else {
					// import geometry
					ShpFileImportTask shpImportTask = ShpFileImportTaskFactory.getInstance().createTask();
						shpImportTask.importGeometry(dataDb, dataDirectory, this, dbHelper);
						
						// import data from SILP db
						if (silpDbExists) {
							failChanceResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA;
							importDataFromAttachedSilpDb(dataDb);
						}
				}
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				dataDb.commitTransaction();
				inTransaction = false;
				// A successful commit with trimmed measurement attributes is reported as
				// MEASUREMENT_ATTRIBUTES_TRIMMED instead of SUCCESS.
				if (attributesTrimmed) {
					failChanceResult = AMLDatabaseImportResult.MEASUREMENT_ATTRIBUTES_TRIMMED;
				} else {
					failChanceResult = AMLDatabaseImportResult.SUCCESS;
				}
			}
		} catch (dorvoza.Exception e1) {
			if (inTransaction) {
				rollbackTransaction(dataDb);
				inTransaction = false;
			}
			DorvoZaError error = DorvoZaExceptionParser.parse(e1);
			Log.e(TAG, "dorvoza.Exception: " + e1.toString());
			// Only failures in the SILP copy stage get a finer result: a unique-key violation
			// there becomes FAILED_ON_SILP_DATA_PRIMARY_KEY and a malformed database image becomes
			// FAILED_ON_SILP_DATA_MALFORMED_DB. Every other database error keeps the result of the
			// stage that was running.
			if (failChanceResult == AMLDatabaseImportResult.FAILED_ON_SILP_DATA) {
				if (error == DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE) {
					failChanceResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_PRIMARY_KEY;
				} else if (error == DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED) {
					failChanceResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_MALFORMED_DB;
				} else {
					e1.printStackTrace();
				}
			} else {
				e1.printStackTrace();
			}
		} catch (ParseException e) {
			if (inTransaction) {
				rollbackTransaction(dataDb);
				inTransaction = false;
			}
			e.printStackTrace();
		} catch (IOException e2) {
			if (inTransaction) {
				rollbackTransaction(dataDb);
				inTransaction = false;
			}
			Log.e(TAG, "IOException: " + e2.toString());
			e2.printStackTrace();
		} catch (RuntimeException e3) {
			if (inTransaction) {
				rollbackTransaction(dataDb);
				inTransaction = false;
			}
			Log.e(TAG, "RuntimeException: " + e3.toString());
			e3.printStackTrace();
		} finally {
			
			// The catch blocks clear inTransaction after they roll back and the import paths clear it
			// after their own commit, so this commit runs only after an early return that left it open.
			if (inTransaction) {
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				try {
					dataDb.commitTransaction();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
			// The detach runs on every exit once SILP.db was attached, including early returns and
			// caught failures.
			if (silpDbExists) {
				try {
					DorvoZaDatabaseHelper.detachDatabase(dataDb, SILP_DB_ALIAS);
				} catch (IllegalStateException ex) {
					if (ex.getCause() instanceof dorvoza.Exception) {
						DorvoZaError detachError = DorvoZaExceptionParser.parse((dorvoza.Exception)ex.getCause());
						// A locked-database error on detach is swallowed so the finish can still
						// be published. Any other detach failure is rethrown out of startImport,
						// which then ends without the final publishImportFinish call below.
						if (detachError == DorvoZaError.DATABASE_IS_LOCKED) {
							// a locked database is ignored
						} else {
							throw ex;
						}
					} else {
						throw ex;
					}
				}
			} 
		}
		// Reached after normal completion or a caught exception. failChanceResult then holds
		// SUCCESS, MEASUREMENT_ATTRIBUTES_TRIMMED or the result of the stage that failed.
		publishImportFinish(failChanceResult);
	}

	/**
	 * Publishes the same ending message as a commit does, then rolls back. A rollback error is
	 * only printed, so the caller's catch block can still choose the result.
	 */
	private void rollbackTransaction(AMLDatabase dataDb) {
		publishProgress(resources.getString(R.string.shp_import_import_ending));
		try {
			dataDb.rollbackTransaction();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Removes the current year's wood records with two templates. The first gets the first and
	 * last day of the year as yyyy-MM-dd strings; the second gets the year number twice, as both
	 * bounds. For year Y the first call is formatted with Y-01-01 and Y-12-31, and the second with
	 * Y and Y.
	 */
	private void deleteWoods(AMLDatabase amlDb) throws ParseException,
			dorvoza.Exception {
		Locale locale = new Locale("pl");
		// The calendar starts at the current moment. The two helpers below move it within its year
		// but never change the year, so the later YEAR reads still see the current year.
		Calendar calendar = Calendar.getInstance(locale);
		String from = prepareStartingDate(calendar);
		String to = prepareEndDate(calendar);
		
		publishProgress(this.resources.getString(R.string.data_import_remove_existing_data));

		String deleteByYear = this.rawResTextReader.readText(R.raw.aml_update_silp_delete_old_wood_by_date);
		deleteByYear = String.format(Locale.ENGLISH,deleteByYear, from, to);
		amlDb.exec(deleteByYear, null);
		
		String yearFrom = String.valueOf(calendar.get(Calendar.YEAR));
		String yearTo = String.valueOf(calendar.get(Calendar.YEAR));
		String deleteByDate = this.rawResTextReader.readText(R.raw.aml_update_silp_delete_old_wood_by_year);
		deleteByDate = String.format(Locale.ENGLISH, deleteByDate, yearFrom, yearTo);
		amlDb.exec(deleteByDate, null);
		
		
	}


	/**
	 * Mutates the calendar to 1 January of its year and formats it. prepareEndDate reads the year
	 * back from that same calendar, so the year must stay unchanged between the calls.
	 */
	private String prepareStartingDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
	    calendar.set(year, Calendar.JANUARY, 1);

	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "yyyy-MM-dd", new Locale("pl"));

	    return dateFormat.format(calendar.getTime());
	} 
	
	/**
	 * Sets the calendar to 31 December of its year. The time of day carried over from the current
	 * moment does not show in the yyyy-MM-dd output.
	 */
	private String prepareEndDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
	    calendar.set(year, Calendar.DECEMBER, 31);

	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "yyyy-MM-dd", new Locale("pl"));

	    return dateFormat.format(calendar.getTime());
	}

	
	/**
	 * Deletes previously imported geometry and then imported SILP data inside the caller's
	 * transaction, so a later failure rolls these removals back too.
	 */
	private void removeExistingImportedData(AMLDatabase dataDb) throws dorvoza.Exception {
		publishProgress(this.resources.getString(R.string.data_import_remove_existing_data));

		String sqlCmd = this.rawResTextReader.readText(R.raw.aml_import_remove_imported_geometry);
		dataDb.exec(sqlCmd, null);
		
		sqlCmd = this.rawResTextReader.readText(R.raw.aml_import_remove_imported_silp_data);
		dataDb.exec(sqlCmd, null);
	}
	
	
	/**
	 * Runs the forest-range duplicates query against the attached database and returns true only
	 * when it yields no row. The statement is closed whether step returns or throws.
	 */
	private boolean validateAttachedDatabaseDuplicates(AMLDatabase dataDb) throws IOException, dorvoza.Exception {
		String sqlCmd = this.rawResTextReader.readText(R.raw.aml_import_silp_forest_range_duplicates_check);
	    sqlCmd = sqlCmd.replace("${dbAlias}", SILP_DB_ALIAS);
	    Stmt selectStmt = dataDb.prepare(sqlCmd);
	    try {
	        // if there are rows - it is invalid db
		    return !selectStmt.step();
	    } finally {
	        selectStmt.close();
	    }
	}

	
	/**
	 * Copies SILP tables as planned by the aml_import_silp_plan XML resource. Namespace processing
	 * is off, and a null encoding leaves encoding detection to the parser. nextTag positions the
	 * parser on the root element that the plan walker requires. XML errors are logged with the
	 * parser's line number and rethrown as IllegalStateException, so startImport reports the
	 * current stage.
	 */
	private void importDataFromAttachedSilpDb(Database dataDb) throws IOException, dorvoza.Exception {
		XmlPullParser xmlParser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xmlParser = factory.newPullParser();
			InputStream inStream = resources.openRawResource(R.raw.aml_import_silp_plan);
			try {
				xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlParser.setInput(inStream, null);
				xmlParser.nextTag();
				importDataFromAttachedSilpDbWithXmlParser(dataDb, xmlParser);
			} finally {
				inStream.close();
			}
		} catch (XmlPullParserException ex) {
			if (xmlParser != null) {
				Log.e(TAG, "Error in line number: "+xmlParser.getLineNumber());
			}
			throw new IllegalStateException("XmlPullParserException: "+ex.getMessage(), ex);
		}
	}



	/**
	 * Same steps as importDataFromAttachedSilpDb but driven by aml_update_silp_plan. startImport
	 * calls it only in the wood-update modes, after deleteWoods, so a wrapped XML error there
	 * reports FAILED_ON_UPDATING_PROJECT.
	 */
	private void updateDataFromAttachedSilpDb(Database dataDb) throws IOException, dorvoza.Exception {
		XmlPullParser xmlParser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xmlParser = factory.newPullParser();
			InputStream inStream = resources.openRawResource(R.raw.aml_update_silp_plan);
			try {
				xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlParser.setInput(inStream, null);
				xmlParser.nextTag();
				importDataFromAttachedSilpDbWithXmlParser(dataDb, xmlParser);
			} finally {
				inStream.close();
			}
		} catch (XmlPullParserException ex) {
			if (xmlParser != null) {
				Log.e(TAG, "Error in line number: "+xmlParser.getLineNumber());
			}
			throw new IllegalStateException("XmlPullParserException: "+ex.getMessage(), ex);
		}
	}

	
	
	/**
	 * Walks the plan's root silp_table_import element and dispatches each start tag to the table
	 * task named by the tag. The three INT_NUM-based tasks share one base value, read before the
	 * walk.
	 */
	private void importDataFromAttachedSilpDbWithXmlParser(Database dataDb, XmlPullParser xmlParser) throws XmlPullParserException, IOException, dorvoza.Exception {
		xmlParser.require(XmlPullParser.START_TAG, null, "silp_table_import");
		
        String childrenCountStr = xmlParser.getAttributeValue(null, "children_count");
        // children_count must be numeric: a missing or non-numeric value throws
        // NumberFormatException, and zero makes the first percentage computation divide by zero.
        int childrenCount = Integer.valueOf(childrenCountStr);
        int childrenIndex = -1;

		String importProgressFormat = resources.getString(R.string.silp_import_import_data);
		Long intNumBase = prepareIntNumBaseValue(dataDb);
		if (intNumBase == null) {
		    throw new IllegalStateException("Problem with INT_NUM base generation.");
		}

		while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
            int eventType = xmlParser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
            	childrenIndex++;
				// Progress is computed before each step runs, so with children_count 4 the steps
				// show 0, 25, 50 and 75 percent; this loop never shows 100.
				int percents = childrenIndex * 100 / childrenCount;
				publishProgress(String.format(importProgressFormat, percents));
				
				if (StringUtils.equals(xmlParser.getName(), "full_copy")) {
					FullCopyTableImportTask importTask = new FullCopyTableImportTask(this);
					importTask.importData(dataDb, xmlParser);
				} else if (StringUtils.equals(xmlParser.getName(), "copy_if_not_exists")) {
					CopyIfNotExistsOfSilpTableImportTask importTask = new CopyIfNotExistsOfSilpTableImportTask(this);
					importTask.importData(dataDb, xmlParser);
				} else if (StringUtils.equals(xmlParser.getName(), "full_copy_with_int_num_columns")) {
					FullCopyWithIntNumColumnsTableImportTask importTask = new FullCopyWithIntNumColumnsTableImportTask(this, intNumBase);
					importTask.importData(dataDb, xmlParser);
				} else if (StringUtils.equals(xmlParser.getName(), "partial_copy_with_int_num_columns")) {
					PartialCopyWithIntNumColumnsTableImportTask importTask = new PartialCopyWithIntNumColumnsTableImportTask(this, intNumBase);
					importTask.importData(dataDb, xmlParser);
				} else if (StringUtils.equals(xmlParser.getName(), "copy_with_int_num_columns_if_not_exists")) {
					CopyWithIntNumColumnsIfNotExistsTableImportTask importTask = new CopyWithIntNumColumnsIfNotExistsTableImportTask(this, intNumBase);
					importTask.importData(dataDb, xmlParser);
				} else {
				    // Every start tag this loop sees must carry one of the five step names, so any
				    // nested elements of a step have to be consumed by the task that handles that
				    // step.
				    throw new IllegalStateException("Unexpected tag name: " + xmlParser.getName());
				}
            }
        }
	}

	/**
	 * Requires exactly one row from the base query. No row returns null, which the caller turns
	 * into an IllegalStateException; a second row throws here. The first column is read as a long,
	 * and the statement is closed in every case.
	 */
	private Long prepareIntNumBaseValue(Database dataDb) throws dorvoza.Exception {
	    String sql = rawResTextReader.readText(R.raw.aml_import_silp_select_int_num_base);
	    sql = sql.replace("${dbAlias}", SILP_DB_ALIAS);
	    Stmt queryStmt = dataDb.prepare(sql);
	    try {
	        if (queryStmt.step()) {
	            long intNumBase = queryStmt.column_long(0);
	            if (queryStmt.step()) {
	                throw new IllegalStateException("More than one result of INT_NUM base selection.");
	            } else {
	                return intNumBase;
	            }
	        } else {
	            return null;
	        }
	    } finally {
	        queryStmt.close();
	    }
    }


	/**
	 * Differs from createNewDbToImport only in the progress message; both return
	 * AMLDatabase.getInstance().
	 */
	private AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception,
			IOException {
		publishProgress(resources.getString(R.string.data_import_prepare_db));
		return AMLDatabase.getInstance();
	}

	private AMLDatabase createNewDbToImport() throws dorvoza.Exception,
			IOException {
		publishProgress(resources.getString(R.string.data_import_create_structure));
		return AMLDatabase.getInstance();
	}



	private void prepareDatabaseBeforeImport() {
		
		// set default position of map to (0, 0) and zLevel = -1
		AppProperties.getInstance().setLastMapPlacement(0.0, 0.0, -1.0, 0);
		// The existence check uses AMLDatabase's default path while the deletion goes through
		// VectorDatabaseCache, and the boolean returned by the deletion is not checked.
		String cacheDbFilePath = AMLDatabase.getDbPathDefault();
		
		File f = new File(cacheDbFilePath);
		if (f.exists()) {
			deleteCacheDbFiles();
		}
	}

	private void publishImportFinish(AMLDatabaseImportResult result) {
		importFeedback.onImportFinish(result);
	}

	
	
	
	/* ------------------------ implementation of AMLDatabaseImportContext ------------------------- */
	
	
	@Override
	public String getResourceEntryName(int resId) {
		return resources.getResourceEntryName(resId);
	}
	
	
	@Override
	public String getStringResources(int stringResId) {
		return resources.getString(stringResId);
	}


	@Override
	public String getTextFromRawResources(int rawResId) {
		return rawResTextReader.readText(rawResId);
	}

	/**
	 * Sub-tasks publish through this same method, so their messages reach
	 * importFeedback.onImportProgress mixed in with this task's own messages.
	 */
	@Override
	public void publishProgress(String info) {
		updateProgress(info);
	}


	/**
	 * Each line of the layer_styles resource must split on ';' into exactly three fields; other
	 * lines are logged and skipped. String.split drops trailing empty fields, so a line ending in
	 * ';' with only two filled fields yields two parts and is skipped.
	 */
	@Override
	public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions() {
		if (predefinedMapLayerStyleDefinitions == null) {
			List<String> predefinedStyleDefinitionLines = this.rawResTextReader.readLines(R.raw.layer_styles);
			predefinedMapLayerStyleDefinitions = new ArrayList<PredefinedMapLayerStyleDefinition>(predefinedStyleDefinitionLines.size());
			for (String s : predefinedStyleDefinitionLines) {
				String[] predefinedStyleDef = s.split(";");
				if (predefinedStyleDef.length == 3) {
					predefinedMapLayerStyleDefinitions.add(new PredefinedMapLayerStyleDefinition(predefinedStyleDef[0], predefinedStyleDef[1], predefinedStyleDef[2]));
				} else {
					Log.w(TAG, "Invalid predefined style definition, skipping");
				}
			}
		}
		return predefinedMapLayerStyleDefinitions;
	}
}
