/*
 * Wraps a VectorDatabase file with open/close tracking, schema creation, version upgrades and
 * helpers for two kinds of media data. The first kind is semicolon-separated file-name lists in a
 * layer's multimedia columns; the second is image blobs, descriptions and thumbnails in an images
 * table. The constructor either creates or upgrades the file, then leaves it open in the requested
 * mode; openDb, closeDb and createDbIfNotExist share the opened and openMode state under
 * openCloseLock. Add and remove read the current list with getMultimediaItems, change it and write
 * the merged string back, while fixMultimedia drops names whose files are missing from a media
 * directory.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseSeeder;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class MultimediaEnabledDatabase extends VectorDatabase {
	public static final String KEY_ID_COLUMN = "PK_UID";
	public static final String KEY_GUID_COLUMN = "guid";
	public static final String KEY_GEOMETRY_COLUMN = "Geometry";
	
	private static final String KEY_IMAGE_ID = "image_id";
	
	
	private static final String KEY_IMAGE = "image";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_THUMBNAIL = "thumbnail";

	private static final String TAG = MultimediaEnabledDatabase.class.getSimpleName();

	private static final boolean DEBUG = false;
	
	public static final int OPEN_MODE_READONLY = 1;
	public static final int OPEN_MODE_READWRITE = 2;
	protected static final int OPEN_MODE_SHAREDCACHE = 0x00020000;
	/**
	 * Create mode is the read-write value plus one more flag bit, so openDb sees it as a mode
	 * distinct from OPEN_MODE_READWRITE.
	 */
	protected static final int OPEN_MODE_CREATE = 0x00000004 | OPEN_MODE_READWRITE;

	/**
	 * Compared with the version stored by DatabaseVersionPersister; an existing file with a lower
	 * stored version is upgraded in the constructor.
	 */
	protected static final int CURRENT_DATABASE_VERSION = 4;

	/**
	 * Serializes the images-table methods among themselves; the layer multimedia-column methods do
	 * not take it.
	 */
	protected final Object imageDbLock = new Object();
	protected final String dbPath;

	protected int openMode;

	protected boolean opened = false;

	protected final Object openCloseLock = new Object();

	public static final String TempDirName = "temp";

	public static final String TempShapeDirName = "shapes";

	protected MultimediaEnabledDatabase(Context appCtx, String dbPath, int initialOpenMode) {
		this.dbPath = dbPath;

		File dbFile = new File(dbPath);
		if (dbFile.exists()) {
			int oldDbVersion = DatabaseVersionPersister.getOldDatabaseVersion(appCtx);
			if (oldDbVersion < CURRENT_DATABASE_VERSION) {
				Log.i(TAG, "Upgrading database from version " + oldDbVersion + " to " + CURRENT_DATABASE_VERSION);
				// Example: an existing file with stored version 2 is opened read-write, upgraded
				// from 2 to 4, version 4 is saved and the handle is closed, then reopened in
				// initialOpenMode. An upgrade SQLException surfaces as IllegalStateException.
				openDb(OPEN_MODE_READWRITE);
				try {
					DatabaseSeeder.upgadeDatabase(this, appCtx.getAssets(), oldDbVersion, CURRENT_DATABASE_VERSION);
					DatabaseVersionPersister.saveCurrentDatabaseVersion(appCtx, CURRENT_DATABASE_VERSION);
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
				closeDb();
			}
			openDb(initialOpenMode);
		} else {
			// A fresh file is seeded with the current schema, so version 4 is recorded straight
			// away; createDbIfNotExist leaves the file closed, hence the openDb after it.
			createDbIfNotExist(appCtx);
			DatabaseVersionPersister.saveCurrentDatabaseVersion(appCtx, CURRENT_DATABASE_VERSION);
			openDb(initialOpenMode);
		}
	}

	/**
	 * Treats a zero-length file like a missing one: it is deleted, opened in create mode, given
	 * the spatialite_create structures, seeded from the app assets, then closed again in the
	 * finally block. Does nothing when a non-empty file exists. Refuses an open handle because it
	 * must own the one it opens. Native and SQL failures become IllegalStateException.
	 */
	public void createDbIfNotExist(Context appCtx) {
		synchronized (openCloseLock) {
			File dbFile = new File(dbPath);
			if (!dbFile.exists() || dbFile.length() == 0) {
				if (isOpened()) {
					throw new IllegalStateException("Create DB cannot be called on opened database.");
				}
				dbFile.delete();
				try {
					open(dbPath, OPEN_MODE_CREATE);
					opened = true;
					this.openMode = OPEN_MODE_CREATE;
					try {
						spatialite_create();
						DatabaseSeeder.seedDatabase(this, appCtx.getAssets(), appCtx);
					} finally {
						closeDb();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					throw new IllegalStateException("DorvoZa error on create db: " + e.getMessage(), e);
				} catch (SQLException e) {
					Log.e(TAG, e.toString());
					throw new IllegalStateException("SQL error on create db: " + e.getMessage(), e);
				}
			}
		}
	}

	public boolean dbFileExist() {
		return new File(dbPath).exists();
	}

	public String getDbPath() {
		return dbPath;
	}

	public int getOpenMode() {
		return openMode;
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Unlike openDb, which switches modes by closing and reopening, this rejects a handle that is
	 * already open.
	 */
	public void reopenDb(int openMode) {
		if (isOpened()) {
			throw new IllegalStateException("Opened database cannot be reopened.");
		}
		openDb(openMode);
	}

	/**
	 * The file check runs before openCloseLock is taken. Asking for the current mode while open is
	 * a no-op; a different mode closes and reopens. opened and openMode are set only after open
	 * succeeds, so a failed open leaves the object marked closed.
	 */
	public void openDb(int openMode) {
		if (!new File(dbPath).exists()) {
			throw new IllegalStateException("Cannot open database when its file doesn't exist.");
		}
		synchronized (openCloseLock) {
			if (isOpened()) {
				if (this.openMode == openMode) {
					return;
				} else {
					closeDb();
				}
			}
			try {
				open(dbPath, openMode);
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
			}
			opened = true;
			this.openMode = openMode;
		}
	}

	/**
	 * No-op when already closed. If the native close throws, opened stays true and the failure is
	 * rethrown as IllegalStateException.
	 */
	public void closeDb() {
		synchronized (openCloseLock) {
			if (isOpened()) {
				try {
					close();
					opened = false;
				} catch (dorvoza.Exception ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
					throw new IllegalStateException("DorvoZa error on close: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Issues UPDATE statements, so the handle must allow writes; layernName serves both as the key
	 * for attribute metadata in mdh and as the table name. Only attributes whose type counts as
	 * multimedia are examined, and if mediaDir does not exist nothing is checked or changed.
	 */
	public void fixMultimedia(MetaDatabaseHelper mdh, String layernName, File mediaDir) throws SQLException {
		/*
		 * Sprawdzamy multimedia zapisane w bazie, a następnie czy pliki
		 * wskazane w bazie danych znajdują się na telefonie. Pliki, których
		 * nie ma na telefonie, są usuwane z listy multimediów w bazie.
		 */
		if (!mediaDir.exists()) {
			return;
		}

		// Szukamy kolumn do analizy
		List<LayerVectorAttribute> lvaList = QueryHelper.getAttributesForVectorLayer(mdh, layernName);
		ArrayList<String> multimediaColumns = new ArrayList<String>();
		for (LayerVectorAttribute lva : lvaList) {
			LayerVectorAttributeType lvat = lva.getTypeEnum();
			if (LayerVectorAttributeType.isMultimediaAttribute(lvat)) {
				multimediaColumns.add(lva.getColumnName());
			}
		}

		// tworzymy stringi template
		String sqlTemplate = "SELECT %1$s, %2$s FROM %3$s";
		String sqlUpateTemplate = "UPDATE %1$s SET %2$s=? WHERE %3$s=?;";
		// Each entry holds the UPDATE text, the new list string and the row's guid; updates run
		// only after every column's SELECT statement has been closed, so no row changes while a
		// statement is stepping over the table.
		ArrayList<String[]> updatingSqlToExec = new ArrayList<String[]>();
		// Sprawdz każdą kolumne obszarów z media,
		for (int i = 0; i < multimediaColumns.size(); i++) {
			String sqlCmd = String.format(Locale.ENGLISH, sqlTemplate, KEY_GUID_COLUMN, multimediaColumns.get(i), layernName);

			Stmt st = null;
			try {
				st = prepare(sqlCmd);
				while (st.step()) {

					/*
					 * Stmt st zwraca dwie kolumny [0] => guid [1] => multimedia
					 * , który może być półpuste , puste , lub normalne.
					 */
					int stringLenghtBeforeCheck;
					ArrayList<String> tempMultimedia;
					// jeżeli nie ma nic w polach - pusta lista, aby nie
					// zwracało nulla
					if (st.column_string(1) == null) {
						// A NULL field records length -1, which no merged string can match, so
						// such a row is always queued for rewriting.
						stringLenghtBeforeCheck = -1;
						tempMultimedia = new ArrayList<String>();
					} else {
						stringLenghtBeforeCheck = st.column_string(1).trim().length();
						tempMultimedia = StringUtils.splitStringByChar(st.column_string(1), ';');
					}

					// Robimy tempArray aby potem dodać tylko te zdjęcia co
					// istnieją
					ArrayList<String> tempArray = new ArrayList<String>();
					// Sprawdzamy ile ogółem elementów w Multimedia
					int amountOfMultimediaBefore = tempMultimedia.size();
					/*
					 * Sprawdzamy czy ciągu elementów są powtarzające się
					 * elementy. Jeżeli są - usuń z cięgu multimediów
					 */
					// Przepisujemy tablicę z uniklanymi elementami do czyściej
					// tablicy bez zbędnych powtarzań
					{
						// When duplicates exist the list is rebuilt from the HashSet, which does
						// not keep the original order, so the rewritten names may be reordered.
						HashSet<String> uniqueMultimedia = new HashSet<String>(tempMultimedia);
						if (uniqueMultimedia.size() != amountOfMultimediaBefore) {
							tempMultimedia.clear();
							tempMultimedia.addAll(uniqueMultimedia);
						}
					}

					// Sprawdzamy czy dany element istnieje
					for (String m : tempMultimedia) {
						if (!StringUtils.isNullOrEmpty(m.trim())) {
							// Names are resolved relative to mediaDir; blank entries are dropped
							// along with names whose file is absent.
							File singleString = new File(mediaDir, m);
							// Jeżeli plik istnieje - dodaj go na listę
							if (singleString.exists()) {
								tempArray.add(m);
							}
						}
					}

					// W tempArray mamy sprawdzone obecnie istniejące elementy.
					// Aktualizujemy pole tylko wtedy, gdy zmieniła się liczba elementów lub długość ciągu.
					
					String insertItems = StringUtils.mergeItemsWithChar(tempArray, ';');
					insertItems = insertItems.trim();
					// Example: field "a.jpg;b.jpg;a.jpg" with only a.jpg on disk gives 3 items
					// before and 1 after, so a rewrite to the merged a.jpg list is queued. A row
					// is skipped only when both the item count and the trimmed string length
					// match.
					if (amountOfMultimediaBefore != tempArray.size() || insertItems.length() != stringLenghtBeforeCheck) {
						// Tworze komende UPDATE
						String cmd = String.format(Locale.ENGLISH, sqlUpateTemplate, layernName, multimediaColumns.get(i), KEY_GUID_COLUMN);
						// Dodawanie nowej komendy do tablicy
						updatingSqlToExec.add(new String[] { cmd, insertItems, st.column_string(0) });
					}
				}
			} catch (dorvoza.Exception e) {
				// A native error on one column is only printed; the remaining columns and the
				// queued updates still run.
				e.printStackTrace();
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Mamy listę komendy bazowo-sql do wykonania czyszczącej bazę multimediów. Możemy wykonać komendy.
		for (String[] execS : updatingSqlToExec) {
			Stmt st = null;
			try {
				st = prepare(execS[0]);
				st.bind(1, execS[1]);
				st.bind(2, execS[2]);
				st.step();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends without a duplicate check, so adding an existing name stores it twice. The UPDATE is
	 * skipped when the merged string is null or empty. Returns what step() reports, and false if
	 * preparing, binding or closing throws.
	 */
	public boolean addMultimediaItemToLayer(String tableName, String guid, String multimediaColumnName, String multimediaItemName) {
		boolean ret = false;
		ArrayList<String> multimediaArrayString = getMultimediaItems(tableName, guid, multimediaColumnName);
		
		// Dodajemy nowy element do listy
		multimediaArrayString.add(multimediaItemName);
		
		// Scalamy elementy w stringa
		String tempString = StringUtils.mergeItemsWithChar(multimediaArrayString, ';');
		
		if (!StringUtils.isNullOrEmpty(tempString)) {
			String sqlCmd = "UPDATE %1$s SET %2$s = ? WHERE %3$s = ?";
			sqlCmd = String.format(Locale.ENGLISH, sqlCmd, tableName, multimediaColumnName, KEY_GUID_COLUMN);
			Stmt st = null;
			try {
	
				st = prepare(sqlCmd);
				st.bind(1, tempString);
				st.bind(2, guid);
				if (st.step()) {
					ret = true;
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes by base name, e.g. "/media/photos/a.jpg" matches a stored "a.jpg". The list is
	 * written back even when nothing was removed, and a null merge result is stored as an empty
	 * string. Returns true only if an element was removed and neither the statement nor its close
	 * threw.
	 */
	public boolean removeMultimediaItemFromLayer(String tableName, String guid, String multimediaColumnName, String multimediaItemName) {
		boolean ret = false;
		ArrayList<String> multimediaArrayString = getMultimediaItems(tableName, guid, multimediaColumnName);
		
		// Usun element
		ret = multimediaArrayString.remove(new File(multimediaItemName).getName());
		
		// Scalamy elementy w stringa
		String tempString = StringUtils.mergeItemsWithChar(multimediaArrayString, ';');
		if (tempString == null) {
			tempString = "";
		}
		String sqlCmd = "UPDATE %1$s SET %2$s = ? WHERE %3$s = ?";
		sqlCmd = String.format(Locale.ENGLISH, sqlCmd, tableName, multimediaColumnName, KEY_GUID_COLUMN);
		Stmt st = null;
		try {
			st = prepare(sqlCmd);
			st.bind(1, tempString);
			st.bind(2, guid);
			st.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Collects every image_id for the layer and geometry guid; on a native error the ids gathered
	 * so far are returned.
	 */
	public ArrayList<Integer> getImagesIds(String layer, String guid) {
		ArrayList<Integer> multimediaIds = new ArrayList<Integer>();
		Stmt st = null;
		String sqlCmd = String.format("SELECT %1$s FROM images WHERE layer=? AND geometry_guid=?;", KEY_IMAGE_ID);

		synchronized (imageDbLock) {
			try {
				st = prepare(sqlCmd);
				st.bind(1, layer);
				st.bind(2, guid);

				while (st.step()) {
					multimediaIds.add(st.column_int(0));
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
		}

		return multimediaIds;
	}

	/**
	 * If several rows match, the last row's bytes win; null when none match or on error.
	 */
	public byte[] getImage(int image_id) {
		Stmt st = null;
		byte[] ret = null;
		String sqlCmd = String.format("SELECT %1$s FROM images WHERE %2$s=?;", KEY_IMAGE, KEY_IMAGE_ID);
		synchronized (imageDbLock) {
			try {
				st = prepare(sqlCmd);
				st.bind(1, image_id);
				while (st.step()) {
					ret = st.column_bytes(0);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads only the first matching row; null when none match or on error.
	 */
	public String getImageDescription(int image_id) {
		Stmt st = null;
		String sqlCmd = String.format("SELECT %1$s FROM images WHERE %2$s=?;", KEY_DESCRIPTION, KEY_IMAGE_ID);
		String ret = null;
		synchronized (imageDbLock) {
			try {

				st = prepare(sqlCmd);
				st.bind(1, image_id);
				if (st.step()) {
					ret = st.column_string(0);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

				}
			}
		}

		return ret;
	}

	/**
	 * The ids are quoted and joined straight into the IN list, e.g. [3, 7] becomes '3','7' after
	 * the trailing comma is cut. Rows with a null or empty thumbnail are left out, so callers must
	 * expect missing keys.
	 */
	public SparseArray<byte[]> getThumbnails(ArrayList<Integer> image_ids) {
		Stmt st = null;
		String sqlCmd = String.format("SELECT %1$s, %2$s FROM images WHERE %2$s IN (?)", KEY_THUMBNAIL, KEY_IMAGE_ID);
		SparseArray<byte[]> ret = new SparseArray<byte[]>();
		StringBuilder sb = new StringBuilder();
		for (Integer i : image_ids) {
			sb.append("'");
			sb.append(i);
			sb.append("'");
			sb.append(",");
		}
		String s = sb.toString();
		if (s.length() > 0) {
			s = s.substring(0, s.length() - 1);
		}

		synchronized (imageDbLock) {
			try {
				st = prepare("SELECT thumbnail, image_id FROM images WHERE image_id IN (" + s + ")");
				while (st.step()) {
					byte[] temp = st.column_bytes(0);
					if (temp != null && temp.length > 0) {
						ret.put(st.column_int(1), temp);
					}
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);

				}
			}
		}

		return ret;

	}

	/**
	 * Inserts the row, then looks up its image_id through last_insert_rowid(); holding imageDbLock
	 * across both steps keeps the other images-table methods of this object from inserting in
	 * between. Returns -1 if any step or close throws.
	 */
	public int addImage(String layer, String guid, String description, byte[] image) {
		Stmt st = null;
		String sqlCmd = "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)";
		int id = -1;
		synchronized (imageDbLock) {
			try {

				st = prepare(sqlCmd);
				st.bind(1, layer);
				st.bind(2, guid);
				st.bind(3, description);
				st.bind(4, image);
				st.step();
				Stmt idSt = prepare("SELECT image_id FROM images WHERE ROWID=" + last_insert_rowid());
				try {
					idSt.step();
					id = idSt.column_int(0);
				} finally {
					idSt.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				id = -1;
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
					id = -1;
				}
			}
		}

		return id;

	}

	public boolean addThumbnail(int image_id, byte[] thumbnail) {
		boolean ret = false;
		Stmt st = null;
		String sqlCmd = "UPDATE images SET thumbnail=? WHERE image_id=?";
		synchronized (imageDbLock) {
			try {

				st = prepare(sqlCmd);
				st.bind(1, thumbnail);
				st.bind(2, image_id);
				ret = st.step();
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
			} finally {
				try {
					if (st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sqlCmd);
				}
			}
		}
		return ret;
	}

	/**
	 * Metoda zwraca listę wszystkich plików multimedialnych
	 * 
	 * @param layerName
	 *            - nazwa tabeli w której szukamy
	 * @param guid
	 *            - nazwa guid
	 * @param multimediaColumn
	 *            - nazwa kolumny z multimediami
	 * @return - ArrayList z wszystkimi multimediami
	 */
	public ArrayList<String> getMultimediaItems(String layerName, String guid, String multimediaColumn) {
		// The column is trimmed in SQL and only the first matching row is read; when no row
		// matches or a native error occurs, the empty string is what gets split.
		Stmt st = null;
		String sqlCmd = "SELECT trim(%1$s) FROM %2$s WHERE %3$s=?";
		sqlCmd = String.format(Locale.ENGLISH, sqlCmd, multimediaColumn, layerName, KEY_GUID_COLUMN);

		String stringResult = "";
		try {
			st = prepare(sqlCmd);
			st.bind(1, guid);
			if (st.step()) {
				stringResult = st.column_string(0);
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}
		return StringUtils.splitStringByChar(stringResult, ';');
	}

}
