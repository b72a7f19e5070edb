/*
 * Decides whether a wood-data update from a package directory is needed, by attaching the
 * package's SILP.db to the shared local database and running SQL checks read from raw resources.
 * The result starts as FAILED_ON_INITIALIZATION, which doubles as "no failure yet": each check
 * that returns no row replaces it with a failure code, and the later phases run only while it is
 * unchanged. After the emptiness and area checks pass, the plan-date query and then the wood-date
 * query choose between SUCCESS and PROJECT_UPDATE_UNNECESSARY. The package database is detached in
 * the outer finally, and database-library or I/O errors become FAILED_ON_UPDATING_PROJECT.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mlas.R;

public class AMLDatabaseWoodCheckTask {
	
	/**
	 * Alias under which the templates address the local database's own tables; the package
	 * database is attached under SILP_DB.
	 */
	private static final String LOCAL_DB_ALIAS = "main";

	public static AMLDatabaseImportResult check(Resources resources, File updateSilpDir) {
		// Used as the "still passing" marker, so a run that ends with this value has failed no
		// check.
		AMLDatabaseImportResult importResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		
		File silpDbFile = new File(updateSilpDir, "SILP.db");
		// A missing package database ends the check before the shared local database is opened.
		if (!silpDbFile.exists())
			return AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB;
		
		String cmdChekPlanDate = null;
		String cmdCheckWoodDate = null;
		String cmdCheckAreaCompatibility = null;
		String cmdCheckIfEmpty = null;
		AMLDatabase localDatabase = null; 
		Stmt statement = null;
		
		try {
			// Must run before the attach, because SILP_DB is attached to this connection and every
			// query below is prepared on it.
			localDatabase = prepareExistingDbToImport();
			
			boolean silpDbFileExists = silpDbFile.exists();
			if (silpDbFileExists)
				DorvoZaDatabaseHelper.attachDatabase(localDatabase, silpDbFile.getAbsolutePath(), "SILP_DB");
			else
				importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
		
			// The empty-check and area templates hold ${dbAlias} and ${tableName} placeholders
			// that are substituted below; the two date queries are used as read.
			RawResourcesTextReader rawResTextReader = new RawResourcesTextReader(resources, "UTF-8");
			cmdChekPlanDate = rawResTextReader.readText(R.raw.aml_update_silp_check_plan_date);
			cmdCheckWoodDate = rawResTextReader.readText(R.raw.aml_update_silp_check_wood_date);
			cmdCheckAreaCompatibility = rawResTextReader.readText(R.raw.aml_update_silp_check_area_compatibility);
			cmdCheckIfEmpty = rawResTextReader.readText(R.raw.aml_update_silp_empty_check);
			
			try {
				if (AMLDatabaseImportResult.FAILED_ON_INITIALIZATION.equals(importResult)) {
					// step() returning false means the query gave no row, which is taken as an
					// empty table. All five checks run even after one fails, and the last failing
					// one sets the code. For example, an empty local c_wood_head followed by an
					// empty package f_object_measures ends as FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE.
					String checkEmptySql = cmdCheckIfEmpty.replace("${dbAlias}", LOCAL_DB_ALIAS);
					checkEmptySql = checkEmptySql.replace("${tableName}", "c_wood_head");
					statement = localDatabase.prepare(checkEmptySql);
					if (!statement.step()) 
						importResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_ON_DEVICE;
					else
						statement.reset();
					checkEmptySql = cmdCheckIfEmpty.replace("${dbAlias}", "SILP_DB");
					checkEmptySql = checkEmptySql.replace("${tableName}", "c_wood_head");
					// Each statement is closed before the variable is reused, so at most one
					// prepared statement is open at a time.
					statement.close();
					statement = null;
					statement = localDatabase.prepare(checkEmptySql);
					if (!statement.step()) 
						importResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE;
					else
						statement.reset();
					
					checkEmptySql = cmdCheckIfEmpty.replace("${dbAlias}", LOCAL_DB_ALIAS);
					checkEmptySql = checkEmptySql.replace("${tableName}", "f_object_measures");
					statement.close();
					statement = null;
					statement = localDatabase.prepare(checkEmptySql);
					if (!statement.step()) 
						importResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_ON_DEVICE;
					else
						statement.reset();
					checkEmptySql = cmdCheckIfEmpty.replace("${dbAlias}", "SILP_DB");
					checkEmptySql = checkEmptySql.replace("${tableName}", "f_object_measures");
					statement.close();
					statement = null;
					statement = localDatabase.prepare(checkEmptySql);
					if (!statement.step()) 
						importResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE;
					else
						statement.reset();

					// Only the alias is substituted here; no row from this query means the package
					// area does not match the device data.
					String checkAreaCompatibilitySql = cmdCheckAreaCompatibility.replace("${dbAlias}", "SILP_DB");
					statement.close();
					statement = null;
					statement = localDatabase.prepare(checkAreaCompatibilitySql);
					if (!statement.step()) 
						importResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_AREA_INCOMPATIBLE;
					else 
						statement.reset();
				} 
				
				if (AMLDatabaseImportResult.FAILED_ON_INITIALIZATION.equals(importResult)) {
					if (null != statement)
						statement.close();
					statement = null;
					// A row from the plan-date query is enough for SUCCESS. The wood-date query
					// runs only when that query gives no row, and PROJECT_UPDATE_UNNECESSARY
					// results only when both give none.
					statement = localDatabase.prepare(cmdChekPlanDate);
					if (statement.step())
						importResult = AMLDatabaseImportResult.SUCCESS;
					else {
						statement.close();
						statement = null;
						statement = localDatabase.prepare(cmdCheckWoodDate);
						if (statement.step())
							importResult = AMLDatabaseImportResult.SUCCESS;
						else
							importResult = AMLDatabaseImportResult.PROJECT_UPDATE_UNNECESSARY;
					}
				}
			} finally {
				// Closes whichever statement was prepared last, even when prepare or step throws.
				if (null != statement)
					statement.close();
			}
			
		} catch (dorvoza.Exception | IOException e) {
			e.printStackTrace();
			// Overrides any result reached before the exception, including an earlier failure
			// code.
			importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
		} finally {
			// Runs on every exit after the try is entered, so the shared instance does not keep
			// SILP_DB attached for later users.
			DorvoZaDatabaseHelper.detachDatabase(localDatabase, "SILP_DB");				
		}
		
		return importResult;
	}
	
	/**
	 * Reuses the shared instance and reopens it if it is open in any mode other than OPEN_MODE_READWRITE.
	 */
	private static AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception, IOException {
		AMLDatabase result = AMLDatabase.getInstance();
		if (result.isOpened() && result.getOpenMode() != AMLDatabase.OPEN_MODE_READWRITE)
			result.closeDb();
		result.openDb(AMLDatabase.OPEN_MODE_READWRITE);
		return result;
	}
}
