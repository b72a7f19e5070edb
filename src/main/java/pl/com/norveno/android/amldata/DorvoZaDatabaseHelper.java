package pl.com.norveno.android.amldata;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Small queries on a dorvoza database that several classes share.
 */
public class DorvoZaDatabaseHelper {

	private static final String TAG = DorvoZaDatabaseHelper.class.getSimpleName();

	public static void attachDatabase(Database db, String dbPath, String alias) throws dorvoza.Exception {
		db.exec("ATTACH DATABASE ? AS " + alias, new String[] { dbPath });
	}

	/**
	 * A database error is thrown as IllegalStateException, its cause the dorvoza.Exception.
	 */
	public static void detachDatabase(Database db, String alias) {
		try {
			db.exec("DETACH DATABASE " + alias, null);
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("Cannot detach " + alias + ": " + e.getMessage(), e);
		}
	}

	public static boolean containsTable(Database db, String tableName) throws dorvoza.Exception {
		Stmt stmt = db.prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?");
		try {
			stmt.bind(1, tableName);
			return stmt.step();
		} finally {
			stmt.close();
		}
	}

	/**
	 * False also when the table cannot be queried (e.g. it does not exist).
	 */
	public static boolean existsRecordInTable(Database db, String tableName, String columnName, int value) {
		try {
			Stmt stmt = db.prepare("SELECT 1 FROM " + tableName + " WHERE " + columnName + " = ? LIMIT 1");
			try {
				stmt.bind(1, value);
				return stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			android.util.Log.e(TAG, "Cannot look up " + tableName + ": " + e.getMessage());
			return false;
		}
	}

	public static Long selectLastInsertRowId(Database db) throws dorvoza.Exception {
		return db.last_insert_rowid();
	}
}
