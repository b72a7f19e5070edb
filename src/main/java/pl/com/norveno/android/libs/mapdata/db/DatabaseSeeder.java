package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

import dorvoza.Database;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPool;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSeeder {

	// comment starts with SQL_COMMENT or REGULAR_COMMENT must not be followed by anything other than new line
	private static final String REGULAR_COMMENT = "/*";
	private static final String SQL_COMMENT = "--";

    /**
     * Run in array order against the meta database by seedMetaDatabase, after onCreate in
     * MetaDatabaseHelper has created the tables.
     */
    private static final String[] META_DB_SEED_FILES = new String[] {
			"sql/tms_insert.sql",
			"sql/style_resources_insert.sql"};

	private static final String[] DB_SEED_FILES = new String[] {
			"sql/database_schema.sql"};

	/**
	 * Run only when the current config is TYPE_MLAS, and only after every DB_SEED_FILES script has
	 * been tried.
	 */
	private static final String[] DB_FOREST_NUM_FILES = new String[] {
			"sql/forest_num_schema.sql"};


	private static final String TAG = DatabaseSeeder.class.getSimpleName();

	/**
	 * The IOException caught here can only come from assets.open, because executeSqlFromStream
	 * turns read errors into SQLException. A missing file is skipped, but a bad statement aborts
	 * the files that follow it.
	 */
	public static void seedMetaDatabase(ConnectionSource connSrc, AssetManager assets) throws SQLException {
		for(String sqlFilePath : META_DB_SEED_FILES) {
			try {
				executeSqlFromStream(connSrc, assets.open(sqlFilePath));
			}
			catch(IOException ex) {
				Log.e(TAG, "Cannot open seed file " + sqlFilePath + ", skipping");
				continue;
			}
		}
	}
	
	public static void seedDatabase(Database db, AssetManager assets, Context context) throws SQLException {
		for(String sqlFilePath : DB_SEED_FILES) {
			try {
				executeSqlFromStream(db, assets.open(sqlFilePath));
			}
			catch(IOException ex) {
				Log.e(TAG, "Cannot open seed file " + sqlFilePath + ", skipping");
				continue;
			}
		}
		// getCurrentConfig reads a string resource on every call and throws
		// IllegalArgumentException if that string is not an enum constant name.
		if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(context))) {
			for(String sqlFilePath : DB_FOREST_NUM_FILES) {
				try {
					executeSqlFromStream(db, assets.open(sqlFilePath));
				}
				catch(IOException ex) {
					Log.e(TAG, "Cannot open forest num seed file " + sqlFilePath + ", skipping");
					continue;
				}
			}
		}
	}

	/**
	 * FileOutputStream truncates any existing file at the meta db path, so the bundled copy
	 * replaces it whole. Both streams are closed in finally even when the copy fails.
	 */
	public static void copyMetaDatabaseFromAssets(AssetManager assets, String fileInAssets) throws IOException {
		File metaDbFile = new File(AppProperties.getInstance().getMetaDbPath());
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		try {
			inputStream = assets.open(fileInAssets);
			fileOutputStream = new FileOutputStream(metaDbFile);
			IOUtils.copy(inputStream, fileOutputStream);
			fileOutputStream.flush();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}
	
	/**
	 * Every matching converter runs in the order getDataDbConverters returns them. An IOException
	 * from opening or closing a converter stream is logged and rethrown as SQLException without
	 * its cause.
	 */
	public static void upgadeDatabase(Database db, AssetManager assets, int previousVersion, int currentVersion) throws SQLException {
		for(DataDbConverter dataDbConverter : DbConverterPool.getDataDbConverters()) {
			if(dataDbConverter.matches(previousVersion, currentVersion)) {
				InputStream converterFileStream = null;
				try {
					converterFileStream = dataDbConverter.getConverterFileStream(assets);
					executeSqlFromStream(db, converterFileStream);
				}
				catch(IOException ex) {
					Log.e(TAG, "Error converting database from version " + previousVersion + " to version " + currentVersion + ": " + ex.getMessage());
					throw new SQLException("Error converting database");
				}
				finally {
					try {
						if (converterFileStream != null) {
							converterFileStream.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "Error converting database from version " + previousVersion + " to version " + currentVersion + ": " + e.getMessage());
						throw new SQLException("Error converting database");
					}
				}
			}
		}
	}

	/**
	 * Lines are joined, each ended by a line break, until one ends with ";". For example,
	 * "CREATE TABLE t (a" followed by "INTEGER);" runs as "CREATE TABLE t (a\nINTEGER);". Text
	 * after the last ";" is never executed.
	 */
	private static void executeSqlFromStream(Database db, InputStream sqlStream) throws SQLException {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(sqlStream));
			try {
				String line;
				StringBuilder sb = new StringBuilder();
				while((line=br.readLine()) != null) {
					if (!line.startsWith(SQL_COMMENT) && !line.startsWith(REGULAR_COMMENT)) {
						sb.append(line).append('\n');
						// The ";" must be the last character of the line. "INSERT INTO t VALUES
						// (1); " with a trailing space is not executed yet and is joined with the
						// next line.
						if(line.endsWith(";")) {
							db.exec(sb.toString(), null);
							// Clearing the buffer makes the next statement start empty, so an
							// executed statement is not run again with the next one.
							sb.setLength(0);
						}
					}

				}
			}
			finally {
				// Closing the reader also closes the stream that the caller opened.
				br.close();

			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
			throw new SQLException("Cannot execute statements from stream", e);
		} catch (Exception ex) {
			Log.e(TAG, "Cannot execute statement on database: " + ex.getMessage());
			throw new SQLException("Cannot execute statement on database", ex);

		}
	}
	
	/**
	 * This uses the same line joining as above. A failing statement's SQLException propagates,
	 * and a read error also ends in SQLException.
	 */
	private static void executeSqlFromStream(ConnectionSource connSrc, InputStream sqlStream) throws SQLException {
		// The connection is taken before the try, so the finally only releases a connection that
		// was actually obtained.
		DatabaseConnection connection = connSrc.getReadWriteConnection();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(sqlStream));
			try {
				String line;
				StringBuilder sb = new StringBuilder();
				while((line=br.readLine()) != null) {
					if (!line.startsWith(SQL_COMMENT) && !line.startsWith(REGULAR_COMMENT)) {
						sb.append(line).append('\n');
						if(line.endsWith(";")) {
							// A SQLException from executeStatement is not caught here and
							// propagates as it is, after the finally has released the connection.
							connection.executeStatement(sb.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
							sb.setLength(0);
						}
					}
				}
			}
			finally {
				br.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
			throw new SQLException("Cannot execute statements from stream", e);
		} finally {
			connSrc.releaseConnection(connection);
		}
	}
}
