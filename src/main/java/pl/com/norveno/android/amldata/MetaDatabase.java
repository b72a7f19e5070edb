/*
 * Keeps a single metadata database file in app storage, copied from the bundled asset
 * meta_db.sqlite, and answers queries about maps, layers, attributes, dictionary entries and
 * stored binary resources. initInstance must run once before getInstance returns anything but
 * null; it copies the asset only when the file is missing, then opens it read-only. setAppVersion
 * compares the version stored in the file with the app's version number and, when the stored one
 * is lower, reopens the file read-write to record the new number and then reopens it read-only.
 * Map and layer lists are cached in memory, and the caches are dropped whenever the asset is
 * copied over the file again. Failures are logged; some become IllegalStateException, others
 * become empty or null results.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.tileproviders.AMLDatabaseCache;
import pl.com.norveno.android.tileproviders.ARSDatabaseCache;
import pl.com.norveno.android.tileproviders.OSMDatabaseCache;
import pl.com.norveno.android.tileproviders.WMSDatabaseCache;

public class MetaDatabase {
	static final boolean DEBUG = false;
	private static final String TAG = MetaDatabase.class.getSimpleName();

	private final AssetManager assetManager;
	private final Database metaDb;
	private static final String META_DB_ASSETS_PATH = "meta_db.sqlite";
	private final String dbPath;
	/**
	 * Refreshed from the version table on every open; it stays 0 when that table has no row.
	 */
	private int dbVersion;
	/**
	 * Null means not loaded yet; getMaps fills it only when the query returns at least one row.
	 */
	private ArrayList<MetaMapData> mapsCached = null;
	private ArrayList<MetaLayer> layersCached = null;

	private boolean opened = false;

	private MetaDatabase(Context appContext, String dbPath) {
		assetManager = appContext.getAssets();
		this.dbPath = dbPath;
		metaDb = new Database();
	}

	//////////////////////  singleton  //////////////////////

	private static MetaDatabase instance = null;

	/**
	 * Returns null until initInstance has completed.
	 */
	public static MetaDatabase getInstance() {
		return instance;
	}

	/**
	 * A second call throws. An existing file from an earlier run is kept as it is, and instance is
	 * assigned only after the open succeeds, so an exception here leaves getInstance returning
	 * null.
	 */
	public synchronized static void initInstance(Context appContext) {
		if (instance != null) {
			throw new IllegalStateException("MetaDatabase cannot be initialized twice.");
		}
		MetaDatabase metaDb = new MetaDatabase(appContext, AppProperties.getInstance().getMetaDbPath());
		if (!metaDb.dbFileExists()) {
			metaDb.copyMetaDbFromAssets();
		}
		metaDb.openDbReadOnly();
		instance = metaDb;
	}

	/**
	 * Upgrades only when the stored version is lower. For example, with stored 10 and app 12,
	 * upgradeDb(10, 12) recopies the asset because 10 < 11, then writes 12, and the read-only
	 * reopen sets dbVersion to 12. With equal or higher stored versions nothing happens.
	 */
	public void setAppVersion(int versionNumber) {
		if (dbVersion<versionNumber) {
			if (isOpened())
				closeDb();
			upgradeDb(dbVersion, versionNumber);
			openDbReadOnly();
		}
	}

	public boolean dbFileExists() {
		return new File(dbPath).exists();
	}

	public String getDbPath() {
		return dbPath;
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Closing first lets this run while the file is already open, and dbVersion is reread after
	 * every open. Open failures are rethrown unchecked.
	 */
	private synchronized void openDbReadOnly() {
		try {
			if (isOpened())
				closeDb();
			metaDb.open(dbPath, MultimediaEnabledDatabase.OPEN_MODE_READONLY);
			opened= true;
			dbVersion = getDbVersion();
		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
			throw new IllegalStateException("Database cannot be opened: "+ex.getMessage(), ex);
		}
	}

	/**
	 * Used only by upgradeDb so that setVersionNumber can write. It mirrors openDbReadOnly apart
	 * from the mode.
	 */
	private synchronized void openDbReadWrite() {
		try {
			if (isOpened())
				closeDb();
			metaDb.open(dbPath, MultimediaEnabledDatabase.OPEN_MODE_READWRITE);
			opened= true;
			dbVersion = getDbVersion();
		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
			throw new IllegalStateException("Database cannot be opened: "+ex.getMessage(), ex);
		}
	}

	/**
	 * Does nothing when the file is not open; if close throws, opened stays true.
	 */
	private void closeDb() {
		if (isOpened()) {
			try {
				metaDb.close();
				opened = false;
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
				throw new IllegalStateException("closeDb - DorvozaException: "+e.getMessage(), e);
			}
		}
	}

	//////////////////// version ///////////////////////////////////////////

	private static final String KEY_VERSION_TABLE = "version";
	private static final String KEY_VERSION_COLUMN = "version_number";
	/**
	 * Runs "SELECT version_number FROM version" and reads only the first row.
	 */
	private int getDbVersion() {
		int version = 0;
		String sqlCmd = "SELECT %1$s FROM %2$s";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_COLUMN, KEY_VERSION_TABLE);
		try {
			Stmt stmt = metaDb.prepare(sqlCmd);
			try {
				if (stmt.step())
					version = stmt.column_int(0);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			throw new IllegalStateException("getDbVersion() - DorvoZaException: "+e.getMessage(), e);
		}
		return version;
	}

	/**
	 * Any stored version below 11 replaces the whole file with the asset copy, discarding its
	 * contents, and removes the tile database caches; newer versions only get the number
	 * rewritten. The file is closed by setAppVersion before this runs, so the copy can delete it.
	 */
	private void upgradeDb(int oldVersion, int newVersion) {
		if (oldVersion<11) {
			copyMetaDbFromAssets();
			clearCachedData();
			deleteDbCache();
		}

		// The asset copy carries its own version, so the new number is written explicitly; the
		// next setAppVersion call with the same number then skips the upgrade.
		openDbReadWrite();
		setVersionNumber(newVersion);
		closeDb();
	}

	/**
	 * Parent directories are created first. A failed delete only logs a warning, and the copy
	 * still runs over the path.
	 */
	private void copyMetaDbFromAssets() {
		File metaDbFile = new File(dbPath);
		metaDbFile.getParentFile().mkdirs();
		if (metaDbFile.exists()) {
			boolean deleteResult = metaDbFile.delete();
			if (!deleteResult)
				Log.w(TAG, "Meta DB file cannot be deleted");
		}

		try {
			AssetManagerHelper.copyAssetToFileStorage(assetManager, META_DB_ASSETS_PATH, dbPath);
		} catch (IOException e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			throw new IllegalStateException("copyMetaDbFromAssets() - IOException: "+e.getMessage(), e);
		}
	}

	/**
	 * Removes each tile provider's cache file whenever the metadata file is replaced from the
	 * asset.
	 */
	private void deleteDbCache() {
		AMLDatabaseCache.deleteDbFile();
		OSMDatabaseCache.deleteDbFile();
		ARSDatabaseCache.deleteDbFile();
		WMSDatabaseCache.deleteDbFile();
	}

	/**
	 * The UPDATE has no WHERE clause, so it sets every row of the version table; on an empty table
	 * no row changes and getDbVersion keeps returning 0.
	 */
	private void setVersionNumber(int versionNumber) {
		String sqlCmd = "UPDATE %1$s SET %2$s=?";
		sqlCmd = String.format(sqlCmd, KEY_VERSION_TABLE, KEY_VERSION_COLUMN);
		try {
			Stmt stmt = metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, versionNumber);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			throw new IllegalStateException("setVersionNumber - DorvozaException: "+e.getMessage(), e);
		}
	}

	/**
	 * Returns null when no resource row matches or on a database error; BitmapFactory also yields
	 * null for bytes it cannot decode.
	 */
	public Bitmap getPolygonGraphicsFillBitmap(String resource_name) {
		String sqlCmd = "SELECT resource_data FROM resource WHERE resource_name=?";
		Stmt stmt = null;
		try {
			stmt = metaDb.prepare(sqlCmd);
			stmt.bind(1, resource_name);
			if (stmt.step() && stmt.column_count() > 0) {
				byte[] raw = stmt.column_bytes(0);
				return BitmapFactory.decodeByteArray(raw, 0, raw.length);
			} else {
				return null;
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * The resource is written out once under the app path, and later calls return the existing
	 * file without a query. When no row matches, the returned File does not exist. On IOException
	 * the partial file is deleted so that a later call tries again.
	 */
	public File getFontFile(String resource_name) {
		File file = new File(AppProperties.getInstance().getAppPath(), resource_name);
		if (!file.exists()) {
			String sqlCmd = "SELECT resource_data FROM resource WHERE resource_name=?";
			Stmt stmt = null;
			try {
				stmt = metaDb.prepare(sqlCmd);
				stmt.bind(1, resource_name);
				if (stmt.step()) {
					byte[] raw = stmt.column_bytes(0);
					FileOutputStream is = new FileOutputStream(file);
					try {
						is.write(raw);
					} finally {
						is.close();
					}
				}
			} catch (IOException e) {
				file.delete();
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
			} finally {
				try {
					if (stmt != null) stmt.close();
				} catch (dorvoza.Exception e) {
					String err = e.toString();
					Log.e(TAG, err);
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * Attributions go through a HashSet, so each distinct text appears once and the order is not
	 * defined. Null or empty attributions are skipped.
	 */
	public List<String> getMapLicenceInfo() {
		List<MetaMapData> all = getMaps();
		HashSet<String> list = new HashSet<String>();
		for (MetaMapData map : all) {
			if (!StringUtils.isNullOrEmpty(map.attribution)) {
				list.add(map.attribution);
			}
		}
		return new ArrayList<String>(list);
	}

	/**
	 * Both caches go back to null, so the next getMaps or getAllLayers call queries the file
	 * again.
	 */
	private synchronized void clearCachedData() {
		if (mapsCached!=null) {
			mapsCached.clear();
			mapsCached = null;
		}
		if (layersCached!=null) {
			layersCached.clear();
			layersCached = null;
		}
	}

	/**
	 * Returns a copy so callers cannot change the cache. An empty result is not cached, so the
	 * query repeats on the next call, and database errors are rethrown unchecked.
	 */
	public synchronized List<MetaMapData> getMaps() {
		List<MetaMapData> results;
		if (mapsCached!=null) {
			results = new ArrayList<MetaMapData>(mapsCached);
		} else {
			try {
				results = new ArrayList<MetaMapData>();
				Stmt stmt = metaDb.prepare("SELECT map_id, name, description, attribution FROM map;");
				try {
					while (stmt.step()) {
						int mapId = stmt.column_int(0);
						String mapName = stmt.column_string(1);
						String mapDesc = stmt.column_string(2);
						String mapAttribution = stmt.column_string(3);
						results.add(new MetaMapData(mapId, mapName, mapDesc, mapAttribution));
					}
					if (results.size()>0) {
						mapsCached = new ArrayList<MetaMapData>(results);
					}
				} finally {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
				throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
			}
		}
		return results;
	}

	/**
	 * Unlike getMaps, this caches an empty list. Each layer row runs its own attribute query while
	 * this statement is still open. On an error the method returns an empty list and caches
	 * nothing.
	 */
	public synchronized List<MetaLayer> getAllLayers() {
		List<MetaLayer> results;
		if (layersCached!=null) {
			results = new ArrayList<MetaLayer>(layersCached);
		} else {
			try {
				Stmt stmt = metaDb.prepare("SELECT layer_name, layer_type, description, crs FROM layer ORDER BY layer_name ");
				try {
					List<MetaLayer> layers = new ArrayList<MetaLayer>();
					while (stmt.step()) {
						String layerName = stmt.column_string(0);
						List<MetaAttribute> attributesWithTypes = getAttributesWithTypes(layerName, false);
						MetaLayer layer = new MetaLayer(layerName, stmt.column_string(1), stmt.column_string(2), stmt.column_string(3), attributesWithTypes);
						layers.add(layer);
					}
					layersCached = new ArrayList<MetaLayer>(layers);
					results = layers;
				} finally {
					stmt.close();
				}
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
				results = new ArrayList<MetaLayer>();
			}
		}
		return results;
	}

	/**
	 * Filters the cached layer list into a new list, which is empty when no layer type matches.
	 */
	public List<MetaLayer> getLayersOfType(String type) {
		List<MetaLayer> result = new ArrayList<MetaLayer>();
		List<MetaLayer> allLayers = getAllLayers();
		for (MetaLayer layer : allLayers) {
			if (StringUtils.equals(layer.layerType, type, true)) {
				result.add(layer);
			}
		}
		return result;
	}

	/**
	 * Attributes whose names are in this list get true as the last MetaAttribute argument.
	 */
	static private final List<String> NON_EDITABLE_COLUMNS = Arrays.asList("PK_UID", "Geometry");

	/**
	 * When withPkUid is set, a built-in PK_UID entry is placed before the stored attributes, which
	 * follow in attr_nr order. On a database error the whole result is replaced by an empty list,
	 * dropping that entry as well.
	 */
	public List<MetaAttribute> getAttributesWithTypes(String layerName, boolean withPkUid) {
		List<MetaAttribute> results;
		try {
			String sqlCmd = "SELECT attr_name, description, attr_type, nillable FROM attribute WHERE layer_name = ? ORDER BY attr_nr ";
			Stmt stmt = metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, layerName);
				results = new ArrayList<MetaAttribute>();
				if (withPkUid) {
					MetaAttribute pkuidAttribute = new MetaAttribute("PK_UID", "PK_UID", "PK_UID", "false", null, true);
					results.add(pkuidAttribute);
				}
				while (stmt.step()) {
					String attrName = stmt.column_string(0);
					MetaAttribute result = new MetaAttribute(attrName, stmt.column_string(1), stmt.column_string(2), stmt.column_string(3), getDictionaryValues(layerName, attrName), NON_EDITABLE_COLUMNS.contains(attrName));
					results.add(result);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			results = new ArrayList<MetaAttribute>();
		}
		return results;
	}

	/**
	 * Returns null instead of an empty list both when the attribute has no dictionary entries and
	 * on error.
	 */
	private List<String> getDictionaryValues(String layerName, String layerAttr) {
		List<String> results = null;
		try {
			String sqlCmd = "SELECT entry_name FROM attribute_dict_entry WHERE layer_name=? AND attr_name=?";
		    Stmt stmt = metaDb.prepare(sqlCmd);
		    try {
		    	stmt.bind(1, layerName);
		        stmt.bind(2, layerAttr);
		        results = new ArrayList<String>();
		        while (stmt.step()) {
		        	results.add(stmt.column_string(0));
		        }
		        if (results.size()==0)
		        	results = null;
		    } finally {
		        stmt.close();
		    }
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
			results = null;
		}
		return results;
	}

	/**
	 * Gives callers direct access to the open database; the caller must close the returned
	 * statement.
	 */
	public Stmt prepare(String sql) throws dorvoza.Exception {
		return metaDb.prepare(sql);
	}

	/**
	 * Builds one OR-joined filter from every mapserver row of type 'RWS'. For example, the rows
	 * (a,1) and (b,2) give "(mapserver_id ='a' AND map_id='1')OR(mapserver_id ='b' AND
	 * map_id='2')" after the trailing OR is trimmed. The distinct layer names matching that filter
	 * are returned.
	 */
	public String[] getVectorLayers() {
		Stmt statement = null;
		Stmt statement2 = null;
		ArrayList<String> layersIDs = new ArrayList<String>();
		try {
			String worldSQL = "";
			String sql = "select mapserver_id, map_id from mapserver where mapserver_type_cd = 'RWS'";
			statement = metaDb.prepare(sql);
			while (statement.step()) {
				worldSQL += "(mapserver_id ='";
				worldSQL += statement.column_string(0);
				worldSQL += "' AND map_id='";
				worldSQL += statement.column_string(1);
				worldSQL += "')OR";
			}
			// The early return still passes through the finally block, which closes the first
			// statement.
			if (worldSQL.length() == 0)
				return new String[0];
			// drop the trailing "OR"
			worldSQL = worldSQL.substring(0,worldSQL.length()-2);

			sql = "select distinct name from maplayer where ";
			sql += worldSQL;
			statement2 = metaDb.prepare(sql);
			while (statement2.step()) {
				layersIDs.add(statement2.column_string(0));
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
		}
		finally {
			try {
				if (statement != null)
					statement.close();
				if (statement2 != null)
					statement2.close();
			} catch (dorvoza.Exception e) {
				String err = e.toString();
				Log.e(TAG, err);
				e.printStackTrace();
			}
		}
		// After an error, this returns whatever names were collected before the failure.
		return layersIDs.toArray(new String[layersIDs.size()]);
	}

	/**
	 * Returns null both when no attribute row matches and on a database error.
	 */
	public String getDescriptionOfAttribute(String layer, String attribute) {
		try {
			String sqlCmd =
					"SELECT description FROM attribute WHERE layer_name=? AND attr_name=?";
			Stmt stmt = metaDb.prepare(sqlCmd);
			try {
				stmt.bind(1, layer);
				stmt.bind(2, attribute);
				if (stmt.step()) {
					return stmt.column_string(0);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			String err = e.toString();
			Log.e(TAG, err);
			e.printStackTrace();
		}
		return null;
	}
}
