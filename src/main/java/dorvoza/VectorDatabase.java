/*
 * Manages vector tables in a SpatiaLite database on the shared Database connection. It imports
 * shapefiles through native code, attaches a second database under the alias "other" and copies,
 * merges or recreates tables from it, and drops tables together with their spatial metadata. Most
 * methods build SQL text and run it with exec, while reads go through prepare and a Stmt that is
 * closed in a finally block. The attach-based methods need attach_other_db to have run first and
 * detach_other_db afterwards, and the transaction methods let callers wrap several steps in one
 * BEGIN followed by COMMIT or ROLLBACK.
 */
package dorvoza;

import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VectorDatabase extends Database {
	
	private final static String TAG = VectorDatabase.class.getSimpleName();
	
	private static final String UNIQUE_GEOMETRY_IDENTIFIER = "guid";
	
	/**
	 * Fixed schema name for the attached database; every attached-table query prefixes table names
	 * with it.
	 */
	private static final String ATTACHED_DB_ALIAS = "other";
	
	/**
	 * Column name assumed by the two average queries at the end.
	 */
	private static final String DEFAULT_GEOMETRY_COLUMN = "Geometry";
	
	public boolean importShapefile( File shapefile, String table, int epsg, String charset ) throws EncodingException, InvalidShapeException {
		return importShapefile(shapefile, table, epsg, charset, false);
	}
	
	public boolean importShapefile( File shapefile, String table, int epsg, String charset, boolean multi) throws EncodingException, InvalidShapeException{
		Log.d(TAG, "Importing " + filePathWithoutExtension(shapefile.getAbsolutePath()) + " into " + table);
		
		// The native importer takes the path without its extension, with multi passed as 1 or 0.
		// Result 0 means success, -3 and -4 become the two exceptions, and any other code returns
		// false.
		int result = _import_shapefile(filePathWithoutExtension(shapefile.getAbsolutePath()), table, epsg, charset, multi ? 1 : 0);
		
		if (0 == result) {
			return true;
		} else if (-3 == result){
			throw new EncodingException();
		} else if (-4 == result) {
			throw new InvalidShapeException();
		} else {
			return false;
		}
	}
	
	private static final String filePathWithoutExtension(String file) {
		// Cuts at the last dot: "/data/roads.shp" becomes "/data/roads", and a path with no dot is
		// returned unchanged.
		int lastPoint = file.lastIndexOf('.');
		if (-1 == lastPoint) {
			return file;
		}
		return file.substring(0, lastPoint);
	}
	
	public void attach_other_db(String db) throws Exception {
		// Attaches the file db under the alias other, which the copy, merge and create-statement
		// methods read from.
		String sql = "ATTACH DATABASE '" + db + "' AS '" + ATTACHED_DB_ALIAS + "';";
		exec(sql, null);
	}
	
	public void detach_other_db() throws Exception {
		String sql = "DETACH DATABASE '" + ATTACHED_DB_ALIAS + "';";
		exec(sql, null);
	}
	
	public void add_column_to_table(String table, String newColName, String newColType) throws Exception {
		String sql = "ALTER TABLE " + table + " ADD COLUMN " + newColName + " " + newColType;
		exec(sql, null);
	}
	
	public void copy_table_from_attached_db(String table) throws Exception {
		// SELECT * copies by position, so both tables need the same columns in the same order.
		String sql = "INSERT INTO " + table + " SELECT * FROM " + ATTACHED_DB_ALIAS + "." + table + ";";
		exec(sql, null);
	}
	
	/**
	 * Opens a transaction that the caller must end with commitTransaction or rollbackTransaction.
	 */
	public void beginTransaction() throws Exception {
		Log.d(TAG, "Begin transaction");
		String sql = "BEGIN";
		exec(sql, null);
	}
	
	public void rollbackTransaction() throws Exception {
		Log.d(TAG, "Rollback transaction");
		String sql = "ROLLBACK";
		exec(sql, null);
	}
	
	public void commitTransaction() throws Exception {
		Log.d(TAG, "Commit transaction");
		String sql = "COMMIT";
		exec(sql, null);
	}
	
	
	public void merge_table_from_attached_db(String table, String columnToCompare, String guidField) throws Exception {
		// Selects attached rows whose guid also exists locally and whose compare column is
		// strictly larger, such as a newer timestamp. Column 0 repeats the guid, and all attached
		// columns follow it.
		String query =	"SELECT otbl." + guidField + ", otbl.* FROM " + ATTACHED_DB_ALIAS + 
						"." + table + " otbl, " + table + 
						" orig WHERE otbl." + guidField + " = orig." + guidField + 
						" AND orig." + columnToCompare + " < otbl." + columnToCompare;
		
		Log.d(TAG, "Update query: " + query);
		
		Stmt stmt = null;
		try {
			try {
				StringBuilder updateQuery = new StringBuilder();
				stmt = prepare(query);
				while( stmt.step() ) {
					updateQuery.setLength(0);
					updateQuery.append("UPDATE ").append(table).append(" SET ");
				
					// Starts at 1 to skip the extra guid in column 0; the guid also appears among
					// otbl.* and is set to the same value.
					for ( int i = 1; i < stmt.column_count(); i++ ) {
						if ( i > 1 )
							updateQuery.append(", ");
						int type = stmt.column_type(i);
						updateQuery.append(stmt.column_name(i)).append("=");
						// Type codes are handled as in SQLite: 3 text, 2 float, 1 integer, 4 blob,
						// 5 null. For example, a row with guid abc and name O'Neil gives UPDATE t
						// SET guid='abc', name='O''Neil' WHERE guid='abc'.
						if ( type == 3 ) {
							// quotes inside text values are doubled for the SQL literal
							updateQuery.append("'").append(stmt.column_string(i).replace("'", "''")).append("'");
						}
						else if ( type == 2 ) {
							updateQuery.append(stmt.column_double(i));
						}
						else if ( type == 1 ) {
							updateQuery.append(stmt.column_int(i));
						}
						else if ( type == 4 ) {
							// blobs are copied by a subquery on the row with the same guid
							updateQuery.append("(SELECT otbl.").append(stmt.column_name(i)).append(" FROM ");
							updateQuery.append(ATTACHED_DB_ALIAS).append(".").append(table).append(" otbl WHERE otbl.");
							// table.guid refers to the row the outer UPDATE is changing, so the
							// subquery picks the attached row with that guid.
							updateQuery.append(guidField).append("=").append(table).append(".").append(guidField).append(")");
						}
						else if ( type == 5 ) {
							updateQuery.append("NULL");
						}
					}
					
					// The guid is compared as a quoted text literal, whatever its stored type.
					updateQuery.append(" WHERE ").append(guidField).append("='").append(stmt.column_string(0).replace("'", "''")).append("'");
					
					Log.d(TAG, "Update: " + updateQuery.toString());
					
					exec(updateQuery.toString(), null);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
			// A failure while updating is rethrown with its message only, and the insert below is
			// then skipped.
			throw new Exception(e.getMessage());
		}
		
		// Runs after the updates and copies only attached rows whose guid is missing locally, so
		// rows present in both databases are not inserted a second time.
		String merge = "INSERT INTO " + table + " SELECT * FROM " + ATTACHED_DB_ALIAS + "." + table + " otbl WHERE otbl." + guidField + 
					   " NOT IN (SELECT " + guidField + " FROM " + table + ");";
		
		Log.d(TAG, "Merge query: " + merge);
		exec(merge, null);
	}
	
	public String get_create_statement(String table) throws Exception {
		return get_create_statement(table, false);
	}
	
	/**
	 * Reads from the attached schema named attachedDb.
	 */
	public String get_create_statement(String table, String attachedDb) throws Exception {
		return get_create_statement(table, true, attachedDb);
	}
	
	/**
	 * Uses the fixed alias other when fromAttachedDb is true, and the main schema otherwise.
	 */
	public String get_create_statement(String table, boolean fromAttachedDb) throws Exception {
		return get_create_statement(table, fromAttachedDb, ATTACHED_DB_ALIAS);
	}
	
	/**
	 * Reads the stored CREATE text from sqlite_master, or from alias.sqlite_master for an attached
	 * database. It returns the first matching row's sql, or null when no object has that name.
	 */
	public String get_create_statement(String table, boolean fromAttachedDb, String attachedDbAlias) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT sql FROM ");
		if (fromAttachedDb) {
			sb.append(attachedDbAlias).append(".");
		}
		sb.append("sqlite_master WHERE name = '").append(table).append("';");
		Stmt stmt = null;
		try {
			try {
				stmt = prepare(sb.toString());
				if (stmt.step()) {
					return stmt.column_string(0);
				} else {
					return null;
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
			throw new Exception(e.getMessage());
		}
	}
	
	public String get_geometry_type( String table ) throws Exception{
		return get_geometry_type(table, null);
	}
	
	public String get_geometry_type( String table, String attachedDB ) throws Exception {
		String createSql = null;
		// A null attachedDB reads the main schema; otherwise the named attached schema is read.
		if (attachedDB == null) {
			createSql = get_create_statement(table, false);
		} else {
			createSql = get_create_statement(table, attachedDB);
		}
		if (createSql == null) {
			throw new Exception("Cannot retrieve create table statement from attached db");
		}
		String geomType = retrieveGeometryType(createSql);
		if (geomType == null) {
			throw new Exception("Cannot retrieve geometry type");
		}
		return geomType;
	}
	
	public void copy_table_structure_from_attached_db(String table, String geometryColumn, int epsg) throws Exception {
		// Steps run in order: read the attached CREATE text and its geometry type, create the
		// table locally, register the geometry column with the given SRID and XY dimension, copy
		// the rows, then build the spatial index over the copied data. Both checks come before
		// anything is created, so a missing or unparsable CREATE text leaves the local database
		// unchanged.
		String createSql = get_create_statement(table, true);
		if (createSql == null) {
			throw new Exception("Cannot retrieve create table statement from attached db");
		}
		
		Log.d(TAG, "Create statement: " + createSql);
		
		String geomType = retrieveGeometryType(createSql);
		if (geomType == null) {
			throw new Exception("Cannot retrieve geometry type");
		}
		
		exec(createSql, null);
		
		String addGeom = "SELECT RecoverGeometryColumn('" + table + "', '" + geometryColumn + "', " + epsg + ", '" + geomType + "', 'XY')";
		Log.d(TAG, addGeom);
		exec(addGeom, null);
		
		copy_table_from_attached_db(table);
		String createIndex = "SELECT CreateSpatialIndex('" + table + "', '" + geometryColumn + "')";
		exec(createIndex, null);
	}
	
	private static String retrieveGeometryType( String createSql ) {
		// Finds the first "geometry" or "Geometry", optionally quoted, anywhere in the text and
		// captures what follows up to a comma or ')'. For example, "Geometry" MULTIPOLYGON, gives
		// MULTIPOLYGON in group 4. The pattern always has four groups, so the result depends only
		// on find().
		Pattern geometryEx = Pattern.compile("('|\")?(g|G)eometry\\s*('|\")?\\s*([^,\\)]+)");
		Matcher matcher = geometryEx.matcher(createSql);
		if (matcher.find() && (matcher.groupCount() == 4)) {
			return matcher.group(4);
		} else {
			return null;
		}
	}
	
	public void drop_table(String table, String geometryColumnName) throws Exception {
		// The spatial index and the geometry registration are removed before DROP TABLE runs.
		String disableIndex = "SELECT DisableSpatialIndex('" + table + "', '" + geometryColumnName + "')";
		String discardGeometry = "SELECT DiscardGeometryColumn('" + table + "', '" + geometryColumnName + "')";
		String dropTable = "DROP TABLE " + table;
		exec(disableIndex, null);
		exec(discardGeometry, null);
		exec(dropTable, null);
	}
	
	public void vacuum() throws Exception {
		String vacuum = "VACUUM";
		exec(vacuum, null);
	}
	
	public boolean table_exists( String table ) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT name FROM sqlite_master WHERE type='table' AND name='");
		sb.append(table).append("';");
		
		Stmt stmt = null;
		try {
			try {
				stmt = prepare(sb.toString());
				if (stmt.step()) {
					// Compares the returned name with the argument exactly. Errors are logged and
					// rethrown as SQLException.
					return table.equals(stmt.column_string(0));
				}
				return false;
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while checking for table: " + e.getMessage());
			throw new SQLException(e);
		}
	}
	
	public boolean column_exists_in_table(String table, String columnName) throws Exception {
		return column_exists_in_table(null, table, columnName);
	}
	
	public boolean column_exists_in_table(String database, String table, String columnName) throws Exception {
		String query = null;
		if (database != null && database.length() > 0) {
			query = "PRAGMA " + database + ".table_info(" + table + ");";
		} else {
			query = "PRAGMA table_info(" + table + ");";
		}
		
		Stmt stmt = null;
		try {
			stmt = prepare(query);
			while(stmt.step()) {
				if (columnName.equalsIgnoreCase(stmt.column_string(1))) {
					return true;
				}
			}
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	public double getAvgGeomPointNum(String table) {
		try {
			StringBuilder query = new StringBuilder();
			// Average vertex count of the Geometry column; on an error or when no row comes back,
			// 1 is returned.
			query.append("SELECT AVG(ST_NPoints(").append(DEFAULT_GEOMETRY_COLUMN).append(")) FROM '").append(table).append("'");
			Stmt avgStmt = prepare(query.toString());
			try {
				if (avgStmt.step()) {
					return avgStmt.column_double(0);
				}
			} finally {
				avgStmt.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot get avg geom point num: " + e.getMessage());
		}
		return 1;
	}
	
	public double getAvgGeomSize(String table) {
		try {
			StringBuilder query = new StringBuilder();
			// Average bounding-box area of the Geometry column; on an error or when no row comes
			// back, 0 is returned.
			query.append("SELECT AVG(Area(Envelope(").append(DEFAULT_GEOMETRY_COLUMN).append("))) FROM '").append(table).append("'");
			Stmt avgStmt = prepare(query.toString());
			try {
				if (avgStmt.step()) {
					return avgStmt.column_double(0);
				}
			} finally {
				avgStmt.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot get avg geom size: " + e.getMessage());
		}
		return 0;
	}
	
	private native int _import_shapefile(String shapefile, String table, int epsg, String charset, int multi);
}
