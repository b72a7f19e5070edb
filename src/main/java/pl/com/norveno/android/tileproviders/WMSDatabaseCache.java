/*
 * Keeps WMS map tiles in a SQLite file at the app cache path plus the WMS extension, shared
 * through one lazily opened instance. A metadata table gives each (map id, CRS, layers, styles)
 * combination a numeric id. Each such id gets its own table, named after the number, holding PNG
 * tiles keyed by an id packed from the zoom, x and y read from the tile URL. Callers first get the
 * meta id from getMapMeta, then pass it to the add, exists and get tile methods. All database
 * access is serialized on dbLock.
 */
package pl.com.norveno.android.tileproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

public class WMSDatabaseCache {
	
	final static String TAG = WMSDatabaseCache.class.getSimpleName();
	
 	/**
 	 * Created on first getInstance call and cleared by closeDbInstance, so a later getInstance
 	 * opens a new connection.
 	 */
 	private static WMSDatabaseCache mInstance = null;
	private SQLiteDatabase mDB;
	/**
	 * Guards every use of mDB; getDbLock exposes it so callers can run several calls as one step
	 * under the same lock.
	 */
	private final Object dbLock = new Object();
	
	// Tile metadata table
    private static final String CACHE_META_TABLE = "tiles_meta";
    // Tile table and metadata table columns
    private static final String KEY_ID = "id";
    private static final String KEY_IMG = "image";
    private static final String KEY_MAP_META_ID = "mapmeta_id";
    private static final String KEY_MAP_ID = "map_id";
    private static final String KEY_MAP_CRS = "map_crs";
    private static final String KEY_LAYER_NAME = "layer_name";
    private static final String KEY_LAYER_STYLE = "layer_style";
    
    // Metadata table create statement
    private static final String CREATE_CACHE_META_TABLE =
            "CREATE TABLE " + CACHE_META_TABLE + " (" +
            		KEY_MAP_META_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_MAP_ID + " INTEGER NOT NULL, " +
                    KEY_MAP_CRS + " TEXT NOT NULL, " +
                    KEY_LAYER_NAME + " INTEGER NOT NULL, " +
                    KEY_LAYER_STYLE + " INTEGER NOT NULL);";

	 /**
	  * The meta table is created only when the file was absent before opening; an existing file is
	  * expected to contain it already.
	  */
	 private WMSDatabaseCache() {
 		//Check if file exist : if not create it
    	 
        String cacheDbPath = getCachePath();
		File cacheDbFile = new File(cacheDbPath);
		if (cacheDbFile.exists()) {
			mDB = SQLiteDatabase.openOrCreateDatabase(cacheDbPath, null);
		} else {
			mDB = SQLiteDatabase.openOrCreateDatabase(cacheDbPath, null);
			//create cache meta table
			mDB.execSQL(CREATE_CACHE_META_TABLE);
		}
 	}
	 
	/**
	 * Synchronized on the class so two threads cannot each open their own connection.
	 */
	public synchronized static WMSDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new WMSDatabaseCache();
		}
		return mInstance;
	}
		
	public Object getDbLock() {
		return dbLock;
	}
	
	/**
	 * Closing inside dbLock waits for any query already running on the connection before it is
	 * closed.
	 */
	public static synchronized void closeDbInstance() {
		if (mInstance != null) {
			synchronized (mInstance.dbLock) {
				mInstance.mDB.close();
			}
			mInstance = null;
		}
	}
	
	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath()
		+ CacheDbExtensions.WMS.dbExtension;
	}
	
	
	/**
	 * Find-or-create: on a miss it inserts the meta row, runs the same query again to read the
	 * autoincremented id, then creates that id's tile table. Doing all of this under dbLock stops
	 * two callers with the same arguments from both inserting. Numeric arguments are bound as
	 * their string forms.
	 */
	public int getMapMeta(int mapID, int crs, String layers, String styles) {
		// check if map exists in database
		//if not add it and return id
		//else return id
		synchronized (dbLock) {
			int metaID;
			String query = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %6$s=?";
			query = String.format(query, KEY_MAP_META_ID, CACHE_META_TABLE, KEY_MAP_ID, KEY_MAP_CRS, KEY_LAYER_NAME, KEY_LAYER_STYLE);
			Cursor cur = mDB.rawQuery(query, new String[] {String.valueOf(mapID), String.valueOf(crs), layers, styles});
			try {
				if (cur.moveToFirst()) {			
					metaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
				}
				else {
					cur.close();
					//we have to create map meta and table
					//1 insert to meta table info about map
					ContentValues cv = new ContentValues();
					cv.put(KEY_MAP_ID, mapID);
					cv.put(KEY_LAYER_NAME, layers);
					cv.put(KEY_MAP_CRS, crs);
					cv.put(KEY_LAYER_STYLE, styles);
					mDB.insert(CACHE_META_TABLE, null, cv);
					//get mapMeta id
					cur = mDB.rawQuery(query, new String[] {String.valueOf(mapID), String.valueOf(crs), layers, styles});
					cur.moveToFirst();
					metaID = cur.getInt(cur.getColumnIndex(KEY_MAP_META_ID));
					//2 create map cache table
					createTableForMap(metaID);
				}
			} finally {
				cur.close();
			}
			return metaID;
		}
	}
	
	/**
	 * The table name is the meta id in quotes, e.g. '12', matching the quoted names used by the
	 * tile methods.
	 */
	private void createTableForMap(int metaID) {
        String CREATE_CACHE_TABLE =
           	"CREATE TABLE '%1$s' (" +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    KEY_IMG + " BLOB NOT NULL)";
		
		CREATE_CACHE_TABLE = String.format(CREATE_CACHE_TABLE, metaID, KEY_ID, KEY_IMG);
		mDB.execSQL(CREATE_CACHE_TABLE);
	}

	/**
	 * PNG compression runs before taking the lock, so only the insert holds dbLock. metaID must
	 * come from getMapMeta so its table exists.
	 */
	public void addTileToDB(String url, int metaID, Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_ID, getTileId(url));
		cv.put(KEY_IMG, out.toByteArray());
		
		synchronized (dbLock) {
			mDB.insert("'" + String.valueOf(metaID) + "'", null, cv);
		}
	}

	public boolean isTileInDB(String url, int metaID) {
		long tileID = getTileId(url);
		// EXISTS always yields one row holding 0 or 1.
		String query = "SELECT EXISTS(SELECT 1 FROM '%1$s' WHERE %2$s=? LIMIT 1);";
		query = String.format(query, String.valueOf(metaID), KEY_ID);
		synchronized (dbLock) {
		Cursor cur = mDB.rawQuery(query, new String[] {String.valueOf(tileID)});
		try {
			if (cur.moveToFirst()) {
				int result = cur.getInt(0);
				if (result == 1) {
					cur.close();
					return true;
				}
			}
			cur.close();
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		}
	}
	
	private UrlParser getTileUrl(long id) {
		long tempId = id;
		int z = (int) (tempId / 100000000000000l);
		tempId = tempId - z * 100000000000000l;
		int x = (int) (tempId / 10000000l);
		int y = (int) (tempId - x * 10000000l); 
		return new UrlParser("MAP",z, x, y);
	}

	/**
	 * Packs the tile as zoom * 10^14 + x * 10^7 + y. For example, zoom 3, x 5, y 7 gives
	 * 300000050000007. Distinct tiles get distinct ids only while x and y stay below 10^7.
	 */
	private long getTileId(String url) {
		UrlParser parser = new UrlParser(url);
		return parser.getZoom() * 100000000000000l + parser.getTileX() * 10000000l + parser.getTileY();
	}


	/**
	 * Returns null when no row has this tile id; otherwise it decodes the stored PNG bytes back
	 * into a Bitmap.
	 */
	public Bitmap getTileFromDB(String url, int metaID) {
		long tileID = getTileId(url);
		String query = "SELECT %1$s FROM '%2$s' WHERE %3$s=?";
		query = String.format(query, KEY_IMG, String.valueOf(metaID), KEY_ID);
		synchronized (dbLock) {
		Cursor cur = mDB.rawQuery(query, new String[] {String.valueOf(tileID)});
		try {
			if (cur.moveToFirst()) {
				byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
				return BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}

			return null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		}
	}

	/**
	 * The instance is closed first so no open connection holds the file while it is deleted. The
	 * rollback journal is removed too, and the method returns true if either file was deleted.
	 */
	public synchronized static boolean deleteDbFile() {
		closeDbInstance();
		String cacheDbPath = getCachePath();
		File cacheDbFile = new File(cacheDbPath);
		boolean wasAnyFileDeleted = cacheDbFile.delete();
		File cacheDbJournalFile = new File(cacheDbPath + "-journal");
		return cacheDbJournalFile.delete() || wasAnyFileDeleted;
	}
}
