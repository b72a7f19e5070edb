/*
 * Schema scripts for the AML database. A new database gets the base schema script followed by the
 * version 11 update. An upgrade from below 11 runs only the version 11 script and reports true
 * when it did.
 */
package pl.com.norveno.android.amldata;

import pl.com.norveno.android.libs.mlas.R;

class AMLDatabaseSchemaComponent extends AMLDatabaseSchemaComponentBase {

	public AMLDatabaseSchemaComponent(AMLDatabase amlDb) {
		super(amlDb);

	}

	@Override
	public void createDb(int version) throws dorvoza.Exception {
		amlDb.execSqlFromRawResource(R.raw.aml_database_create_db_schema);

		amlDb.execSqlFromRawResource(R.raw.aml_database_update_db_v11);
	}

	@Override
	public boolean upgradeDb(int oldVersion, int newVersion) throws dorvoza.Exception {
		boolean isVersionChanged = false;

		if (oldVersion < newVersion)
			if (oldVersion < 11) {
				amlDb.execSqlFromRawResource(R.raw.aml_database_update_db_v11);
				isVersionChanged = true;
			}

		return isVersionChanged;
	}

}
