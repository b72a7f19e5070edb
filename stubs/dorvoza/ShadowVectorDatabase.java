/*
 * Robolectric shadow for the native method of dorvoza.VectorDatabase (the JNI shapefile loader is
 * not to be had): the shapefile goes in through SpatiaLite's ImportSHP() on the database's own
 * connection (SPATIALITE_SECURITY=relaxed must be set), the column names as the .dbf and the
 * arguments give them (PK_UID, Geometry). Results as the native's: 0 imported,
 * -3 unknown charset, -4 no readable .shp, -1 other failure (e.g. the table exists).
 */
package dorvoza;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VectorDatabase.class)
public class ShadowVectorDatabase {

	private static final String TAG = ShadowVectorDatabase.class.getSimpleName();

	private static final int SHP_FILE_CODE = 9994;

	@RealObject
	private VectorDatabase realDatabase;

	@Implementation
	protected int _import_shapefile(String shapefile, String table, int epsg, String charset, int multi) {
		try {
			if (!Charset.isSupported(charset)) {
				return -3;
			}
		} catch (IllegalArgumentException e) {
			return -3;
		}
		int shapeType = readShapeType(new File(shapefile + ".shp"));
		if (shapeType < 0) {
			return -4;
		}
		try {
			PreparedStatement statement = realDatabase.connection().prepareStatement(
					"SELECT ImportSHP(?, ?, ?, ?, 'Geometry', 'PK_UID', ?, 0, 0, 1, 0, 'SAME')");
			try {
				statement.setString(1, shapefile);
				statement.setString(2, table);
				statement.setString(3, charset);
				statement.setInt(4, epsg);
				statement.setString(5, multi == 1 ? multiType(shapeType) : "AUTO");
				ResultSet rs = statement.executeQuery();
				int rows = rs.next() && rs.getObject(1) != null ? rs.getInt(1) : -1;
				Log.d(TAG, "ImportSHP " + shapefile + " -> " + table + ": " + rows);
				return rows >= 0 ? 0 : -1;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "ImportSHP failed: " + e.getMessage());
			return -1;
		} catch (Exception e) {
			Log.e(TAG, "ImportSHP failed: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * The shape type of a .shp header (1 point, 3 line, 5 polygon, 8 multipoint; +10 Z, +20 M),
	 * -1 when the file is missing or not a shapefile.
	 */
	private static int readShapeType(File shp) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(shp));
			try {
				if (in.readInt() != SHP_FILE_CODE) {
					return -1;
				}
				in.skipBytes(28);
				return Integer.reverseBytes(in.readInt());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	private static String multiType(int shapeType) {
		switch (shapeType % 10) {
		case 3:
			return "MULTILINESTRING";
		case 5:
			return "MULTIPOLYGON";
		default:
			return "MULTIPOINT";
		}
	}
}
