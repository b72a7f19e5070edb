/*
 * Opens an SQLite file with caller-given flags and wraps it in an ORMLite connection source, from
 * which getDao builds DAOs for the model classes. close ends the use of every DAO taken from this
 * helper: it clears ORMLite's DAO cache, then closes the connection source and then the database.
 */
package pl.com.norveno.android.libs.forestinfomini.data.access;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * ORMLite access to the forest description tables (f_arodes, f_subarea, ...) of a database file.
 */
public class DatabaseOpenHelper {

	private static final String TAG = DatabaseOpenHelper.class.getSimpleName();

	private final SQLiteDatabase database;
	private final AndroidConnectionSource connectionSource;

	/**
	 * @param openFlags SQLiteDatabase open flags, e.g. OPEN_READONLY | NO_LOCALIZED_COLLATORS (17)
	 */
	public DatabaseOpenHelper(String dbPath, int openFlags) {
		Log.d(TAG, "open " + dbPath);
		database = SQLiteDatabase.openDatabase(dbPath, null, openFlags);
		connectionSource = new AndroidConnectionSource(database);
	}

	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(connectionSource, clazz);
	}

	public void close() {
		// The DaoManager cache is global, so this drops the cached DAOs of every connection
		// source, not only this one.
		DaoManager.clearCache();
		connectionSource.close();
		database.close();
	}
}
