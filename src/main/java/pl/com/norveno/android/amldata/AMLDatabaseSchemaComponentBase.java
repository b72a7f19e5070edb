/*
 * Shared contract for AML database schema steps: create for a given version, or upgrade between
 * two versions. The boolean result reports whether anything was applied.
 */
package pl.com.norveno.android.amldata;

public abstract class AMLDatabaseSchemaComponentBase {
	static final boolean DEBUG = false;
	static final String TAG = AMLDatabaseSchemaComponent.class.getSimpleName();

	protected final AMLDatabase amlDb;

	public AMLDatabaseSchemaComponentBase(AMLDatabase amlDb) {
		this.amlDb = amlDb;
	}

	public abstract void createDb(int version) throws dorvoza.Exception;

	public abstract boolean upgradeDb(int oldVersion, int newVersion) throws dorvoza.Exception;

}
