/*
 * Stand-in for dorvoza.Database, the JNI SQLite wrapper that the first commit extends (no native
 * library is to be had): the same calls over sqlite-jdbc, with SpatiaLite loaded on every open so
 * that the spatial SQL runs as written.
 */
package dorvoza;

import android.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;

public class Database {

	private static final String TAG = Database.class.getSimpleName();

	private static final int OPEN_READWRITE = 0x00000002;

	private static final int OPEN_CREATE = 0x00000004;

	Connection connection;

	private int lastError;

	private String errorMessage = "";

	/**
	 * Mode bits as SQLite's open flags: 1 read only, 2 read-write, 4 create.
	 */
	public synchronized void open(String path, int mode) throws Exception {
		if ((mode & OPEN_CREATE) == 0 && !new File(path).exists()) {
			throw fail(new SQLException("unable to open database file: " + path));
		}
		SQLiteConfig config = new SQLiteConfig();
		config.enableLoadExtension(true);
		config.setReadOnly((mode & (OPEN_READWRITE | OPEN_CREATE)) == 0);
		try {
			connection = config.createConnection("jdbc:sqlite:" + path);
			Statement statement = connection.createStatement();
			try {
				statement.execute("SELECT load_extension('mod_spatialite')");
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw fail(e);
		}
		Log.d(TAG, "Opened " + path);
	}

	public void openOrCreate(String path, int mode) throws Exception {
		open(path, mode | OPEN_CREATE);
	}

	public synchronized void close() throws Exception {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw fail(e);
			}
			connection = null;
		}
	}

	/**
	 * Runs one or more statements; with args the (single) statement takes them as parameters.
	 */
	public synchronized void exec(String sql, String[] args) throws Exception {
		try {
			if (args == null) {
				Statement statement = connection().createStatement();
				try {
					statement.executeUpdate(sql);
				} finally {
					statement.close();
				}
			} else {
				PreparedStatement statement = connection().prepareStatement(sql);
				try {
					for (int i = 0; i < args.length; i++) {
						statement.setString(i + 1, args[i]);
					}
					statement.execute();
				} finally {
					statement.close();
				}
			}
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public synchronized Stmt prepare(String sql) throws Exception {
		return new Stmt(this, sql);
	}

	public synchronized long last_insert_rowid() throws Exception {
		try {
			Statement statement = connection().createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT last_insert_rowid()");
				return rs.next() ? rs.getLong(1) : 0;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public int last_error() {
		return lastError;
	}

	public String error_message() {
		return errorMessage;
	}

	/**
	 * Makes an empty file a SpatiaLite database (metadata tables and reference systems).
	 */
	public void spatialite_create() throws Exception {
		exec("SELECT InitSpatialMetadata(1)", null);
	}

	/**
	 * Writes table's geometries and attributes as the shapefile path(.shp/.shx/.dbf) through
	 * SpatiaLite's ExportSHP, which sizes the DBF columns from the data itself. Returns the number
	 * of rows written, -1 on error.
	 */
	public synchronized int dumpShp(String table, String geomColumn, String path, String charset, String geomType,
			AttributeMaxLength[] attributeMaxLengths) {
		boolean anyType = geomType == null || "NULL".equalsIgnoreCase(geomType);
		try {
			PreparedStatement statement = connection().prepareStatement(anyType
					? "SELECT ExportSHP(?, ?, ?, ?)" : "SELECT ExportSHP(?, ?, ?, ?, ?)");
			try {
				statement.setString(1, table);
				statement.setString(2, geomColumn);
				statement.setString(3, path);
				statement.setString(4, charset);
				if (!anyType) {
					statement.setString(5, geomType);
				}
				ResultSet rs = statement.executeQuery();
				return rs.next() && rs.getObject(1) != null ? rs.getInt(1) : -1;
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Shapefile export failed: " + e.getMessage());
			return -1;
		} catch (SQLException e) {
			fail(e);
			Log.e(TAG, "Shapefile export failed: " + e.getMessage());
			return -1;
		}
	}

	Connection connection() throws Exception {
		if (connection == null) {
			throw new Exception("database is not open");
		}
		return connection;
	}

	/**
	 * Records the error for last_error/error_message and turns it into the wrapper's exception.
	 */
	Exception fail(SQLException e) {
		lastError = e instanceof SQLiteException ? ((SQLiteException) e).getResultCode().code : e.getErrorCode();
		errorMessage = e.getMessage();
		return new Exception(e.getMessage());
	}
}
