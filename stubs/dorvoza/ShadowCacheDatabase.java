/*
 * Robolectric shadow for the native methods of dorvoza.CacheDatabase (libcache_db is not to be
 * had): the tile rows live in an SQLite file opened through sqlite-jdbc, images as PNG blobs. The
 * SQL comes from the callers; an image is bound first, the long arguments after it.
 */
package dorvoza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CacheDatabase.class)
public class ShadowCacheDatabase {

	private Connection connection;

	@Implementation
	protected synchronized void _open(String database) throws Exception {
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + database);
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Implementation
	protected synchronized void _close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// closing a broken connection leaves nothing to release
			}
			connection = null;
		}
	}

	@Implementation
	protected synchronized void execSQL(String query) throws Exception {
		try {
			Statement statement = connection().createStatement();
			try {
				statement.executeUpdate(query);
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Implementation
	protected synchronized void _clearCache(String storeSql, long[] whereArgs) {
		try {
			PreparedStatement statement = prepare(storeSql, whereArgs, 1);
			try {
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (java.lang.Exception e) {
			// like the native call, a failed clear is not reported
		}
	}

	/**
	 * The value of the first column of the first row (a COUNT query).
	 */
	@Implementation
	protected synchronized int countRows(String sql, long[] whereArgs) throws Exception {
		try {
			PreparedStatement statement = prepare(sql, whereArgs, 1);
			try {
				ResultSet rs = statement.executeQuery();
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * SQLite's style: 0 when the query finds a row, 1 when it finds none.
	 */
	@Implementation
	protected synchronized int _isTileInDb(String existsSql, long[] whereArgs) throws Exception {
		try {
			PreparedStatement statement = prepare(existsSql, whereArgs, 1);
			try {
				return statement.executeQuery().next() ? 0 : 1;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Implementation
	protected synchronized void _storeRowBytes(String storeSql, byte[] imgData, long[] whereArgs) throws Exception {
		try {
			PreparedStatement statement = prepare(storeSql, whereArgs, 2);
			try {
				statement.setBytes(1, imgData);
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * A null image is stored as a NULL blob: a tile known to be empty.
	 */
	@Implementation
	protected void _storeRow(String storeSql, Bitmap img, long[] whereArgs) throws Exception {
		byte[] data = null;
		if (img != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
			data = out.toByteArray();
		}
		_storeRowBytes(storeSql, data, whereArgs);
	}

	/**
	 * The image of the first row, or null when there is no row or its image is empty.
	 */
	@Implementation
	protected synchronized JniBitmapHolder _retrieveRow(String retrieveSql, long[] whereArgs, int tileSize)
			throws Exception {
		try {
			PreparedStatement statement = prepare(retrieveSql, whereArgs, 1);
			try {
				ResultSet rs = statement.executeQuery();
				return rs.next() ? decode(rs.getBytes(1)) : null;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Rows of (tile id, image) that retrieveSql followed by whereSql selects.
	 */
	@Implementation
	protected synchronized JniTileWrapper[] retrieveRows(String retrieveSql, String whereSql, long[] whereArgs,
			int tileSize) throws Exception {
		try {
			PreparedStatement statement = prepare(retrieveSql + " " + whereSql, whereArgs, 1);
			try {
				List<JniTileWrapper> tiles = new ArrayList<JniTileWrapper>();
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					tiles.add(new JniTileWrapper(rs.getLong(1), decode(rs.getBytes(2))));
				}
				return tiles.toArray(new JniTileWrapper[tiles.size()]);
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	private static JniBitmapHolder decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return new JniBitmapHolder(BitmapFactory.decodeByteArray(data, 0, data.length, options));
	}

	/**
	 * Binds the long arguments from parameter firstIndex on.
	 */
	private PreparedStatement prepare(String sql, long[] args, int firstIndex) throws Exception, SQLException {
		PreparedStatement statement = connection().prepareStatement(sql);
		int index = firstIndex;
		if (args != null) {
			for (long arg : args) {
				statement.setLong(index++, arg);
			}
		}
		return statement;
	}

	private Connection connection() throws Exception {
		if (connection == null) {
			throw new Exception("cache database is not open");
		}
		return connection;
	}
}
