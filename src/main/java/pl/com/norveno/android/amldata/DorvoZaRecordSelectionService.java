/*
 * Persists and reads record selections in the database returned by AMLDatabase.getInstance().
 * addSelection writes the head row through insertSelectionHead and reads back the generated id. It
 * then writes one item row per referenced id through insertSelectionItems. getSelection and
 * getSelectionList both map their rows through getRecordSelectionInfoFromStmt, so the two queries
 * must select the same nine columns in the same order. Timestamps are stored as text in
 * DB_DATETIME_FORMAT and parsed back with it, and removal and clearing delete item rows before
 * their head rows.
 */
package pl.com.norveno.android.amldata;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Stores selections as a head row in mlas_selection plus one row per referenced id in
 * mlas_selection_integer_item, linked by selection_id. Every dorvoza.Exception except in
 * getLastSelectionId is rethrown as IllegalStateException.
 */
public class DorvoZaRecordSelectionService implements RecordSelectionService {

	private static final String TAG = DorvoZaRecordSelectionService.class
			.getSimpleName();

	/**
	 * Fixed-width, zero-padded text from this pattern sorts in time order as plain strings, which
	 * the ORDER BY selection_timestamp DESC queries rely on. The same instance formats on insert
	 * and parses on read, so changing the pattern may stop earlier rows from parsing.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Written into search_type of every head row inserted by this class, whatever the caller's
	 * selection holds.
	 */
	private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search";

	/*
	 * (non-Javadoc)
	 *
	 * @see pl.com.norveno.android.amldata.RecordSelectionService#addSelection(
	 * pl.com.norveno.android.amldata.RecordSelectionInfo, java.util.Collection)
	 */
	@Override
	public RecordSelectionInfo addSelection(RecordSelectionInfo selection,
			Collection<Long> referencedIds) {
		try {
			Database db = AMLDatabase.getInstance();
			// A caller-supplied timestamp is kept; otherwise the current time is used, and the
			// same value is both stored and returned.
			Date selectionTimestamp = selection.selectionTimestamp != null ? selection.selectionTimestamp
					: Calendar.getInstance().getTime();
			// The IllegalStateException this can throw when no row id comes back is not a
			// dorvoza.Exception, so it passes through the catch below unchanged.
			Long newSelectionId = insertSelectionHead(db, selection,
					selectionTimestamp);

			// An empty collection stores a head with no items, which getSelection then reports
			// with an items count of 0.
			if (referencedIds.size() > 0) {
				insertSelectionItems(db, newSelectionId, referencedIds);
			}

			// The result carries the new id and the stored timestamp; items count, search type and
			// search filters are left null rather than read back.
			return new RecordSelectionInfo(newSelectionId,
					selection.referencedTable, selection.referencedColumn,
					selection.referencedCrs, selectionTimestamp,
					selection.description, null, null, null);

		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: "
					+ ex.getMessage(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * pl.com.norveno.android.amldata.RecordSelectionService#getSelection(long)
	 */
	@Override
	public RecordSelectionInfo getSelection(long selectionId) {
		try {
			Database db = AMLDatabase.getInstance();
			StringBuilder sqlSelection = new StringBuilder();
			sqlSelection.append("SELECT ");
			sqlSelection.append("  head.").append("selection_id");
			sqlSelection.append(", head.").append("referenced_table");
			sqlSelection.append(", head.").append("referenced_column");
			sqlSelection.append(", head.").append("referenced_crs");
			sqlSelection.append(", head.").append("selection_timestamp");
			sqlSelection.append(", head.").append("description");
			// COUNT over the joined item column counts only matched rows, so with the LEFT OUTER
			// JOIN a head without items still yields one row with items_count 0.
			sqlSelection.append(", COUNT(item.selection_id) AS items_count");
			sqlSelection.append(", head.").append("search_type");
			sqlSelection.append(", head.").append("search_filters");
			sqlSelection.append(" FROM ").append("mlas_selection head");
			sqlSelection
					.append(" LEFT OUTER JOIN ")
					.append("mlas_selection_integer_item item ON item.selection_id = head.selection_id");
			sqlSelection
					.append(" WHERE head.selection_id = ? GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description ;");

			Stmt selectStmt = null;
			try {
				selectStmt = db.prepare(sqlSelection.toString());
				selectStmt.bind(1, selectionId);

				// Only the first row is read; when no head matches, control falls through to
				// return null after the statement is closed.
				if (selectStmt.step()) {
					return getRecordSelectionInfoFromStmt(selectStmt, true);
				}
			} finally {
				if (selectStmt != null) {
					selectStmt.close();
				}
			}

			return null;
		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Maps one row by position: 0 id, 1 table, 2 column, 3 crs as int, 4 timestamp text, 5
	 * description, 6 items count, 7 search type, 8 search filters. When hasItemsCount is false,
	 * column 6 is skipped and null is passed, which getSelectionList needs because it selects NULL
	 * there.
	 */
	private RecordSelectionInfo getRecordSelectionInfoFromStmt(
			Stmt selectStmt, boolean hasItemsCount) throws dorvoza.Exception {
		Date selectionTimestamp;
		// A timestamp not in DB_DATETIME_FORMAT aborts the whole read with IllegalStateException
		// instead of yielding a partial record.
		try {
			selectionTimestamp = DB_DATETIME_FORMAT.parse(selectStmt
					.column_string(4));
		} catch (ParseException ex) {
			Log.e(TAG, ex.toString());
			throw new IllegalStateException("ParseException: " + ex.getMessage(), ex);
		}

		return new RecordSelectionInfo(selectStmt.column_long(0),
				selectStmt.column_string(1), selectStmt.column_string(2),
				selectStmt.column_int(3), selectionTimestamp,
				selectStmt.column_string(5), // description
				hasItemsCount ? selectStmt.column_int(6) : null, // items count
				selectStmt.column_string(7), // search type
				selectStmt.column_string(8) // search filters
				);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * pl.com.norveno.android.amldata.RecordSelectionService#getSelectionList(
	 * int)
	 */
	@Override
	public Collection<RecordSelectionInfo> getSelectionList(int recentRowsLimit) {
		try {
			Database db = AMLDatabase.getInstance();
			StringBuilder sqlSelection = new StringBuilder();
			sqlSelection.append("SELECT ");
			sqlSelection.append(" ").append("selection_id");
			sqlSelection.append(", ").append("referenced_table");
			sqlSelection.append(", referenced_column");
			sqlSelection.append(", referenced_crs");
			sqlSelection.append(", ").append("selection_timestamp");
			sqlSelection.append(", description");
			// NULL keeps column 6 in place so the shared mapper's positions still match; item
			// counts are not computed for the list.
			sqlSelection.append(", NULL AS items_count, search_type, search_filters");
			sqlSelection.append(" FROM ").append("mlas_selection");
			sqlSelection
					.append(" ORDER BY selection_timestamp DESC LIMIT ? ;");

			Stmt selectStmt = null;
			try {
				selectStmt = db.prepare(sqlSelection.toString());
				selectStmt.bind(1, recentRowsLimit);

				// No rows gives an empty list, not null.
				ArrayList<RecordSelectionInfo> records = new ArrayList<>();
				while (selectStmt.step()) {
					records.add(getRecordSelectionInfoFromStmt(selectStmt,
							false));
				}
				return records;
			} finally {
				if (selectStmt != null) {
					selectStmt.close();
				}
			}
		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: "
					+ ex.getMessage(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * pl.com.norveno.android.amldata.RecordSelectionService#removeSelection(
	 * long)
	 */
	@Override
	public void removeSelection(long selectionId) {
		// Items are deleted first, then the head, each with its own prepared statement; an id with
		// no rows deletes nothing and is not an error.
		Stmt stmtDel = null;
		try {
			Database db = AMLDatabase.getInstance();
			String sql = "DELETE FROM mlas_selection_integer_item WHERE selection_id = ?;";
			stmtDel = db.prepare(sql);
			try {
				stmtDel.bind(1, selectionId);
				stmtDel.step();
			} finally {
				stmtDel.close();
			}

			sql = "DELETE FROM mlas_selection WHERE selection_id = ?;";
			stmtDel = db.prepare(sql);
			try {
				stmtDel.bind(1, selectionId);
				stmtDel.step();
			} finally {
				stmtDel.close();
			}
		} catch (dorvoza.Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Prepares the insert once and reuses it for every id: after the first row, reset rewinds the
	 * statement and clear_bindings drops the old values before the next pair is bound. With OR
	 * REPLACE, a row that conflicts with an existing one under the table's constraints replaces it
	 * instead of failing.
	 */
	private void insertSelectionItems(Database db, Long newSelectionId,
			Collection<Long> referencedIds) throws dorvoza.Exception {
		StringBuilder sqlSelectionItem = new StringBuilder();
		sqlSelectionItem
				.append("INSERT OR REPLACE INTO ")
				.append("mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");

		Stmt insertItemStmt = db.prepare(sqlSelectionItem.toString());
		try {
			boolean isFirst = true;
			for (Long refId : referencedIds) {
				if (!isFirst) {
					insertItemStmt.reset();
					insertItemStmt.clear_bindings();
				}
				insertItemStmt.bind(1, newSelectionId);
				insertItemStmt.bind(2, refId);
				insertItemStmt.step();
				isFirst = false;
			}
		} finally {
			insertItemStmt.close();
		}
	}

	/**
	 * Inserts the head and returns its id, read back with
	 * DorvoZaDatabaseHelper.selectLastInsertRowId on the same connection, so the read must follow
	 * the insert step directly. search_filters is not written here.
	 */
	private Long insertSelectionHead(Database db,
			RecordSelectionInfo selection, Date selectionTimestamp)
			throws dorvoza.Exception {
		StringBuilder sqlSelection = new StringBuilder();
		sqlSelection.append("INSERT INTO ").append("mlas_selection ");
		sqlSelection
				.append("(referenced_table, referenced_column, referenced_crs, selection_timestamp, description, search_type) ");
		sqlSelection.append("VALUES (?, ?, ?, ?, ?, ?);");

		Stmt insertHeadStmt = db.prepare(sqlSelection.toString());

		try {
			insertHeadStmt.bind(1, selection.referencedTable);
			insertHeadStmt.bind(2, selection.referencedColumn);
			insertHeadStmt.bind(3, selection.referencedCrs);
			insertHeadStmt.bind(4, DB_DATETIME_FORMAT.format(selectionTimestamp));
			insertHeadStmt.bind(5, selection.description);
			insertHeadStmt.bind(6, ADDRESS_FOREST_SEARCH_TYPE);

			insertHeadStmt.step();
		} finally {
			insertHeadStmt.close();
		}

		Long newSelectionId = DorvoZaDatabaseHelper.selectLastInsertRowId(db);

		// A null or 0 row id is treated as a failed insert.
		if (newSelectionId == null || newSelectionId == 0) {
			throw new IllegalStateException(
					"Illegal value of new selection row id=" + newSelectionId);
		}
		return newSelectionId;
	}

	@Override
	public void clearSelection() {
		String sqlSelection = "DELETE FROM mlas_selection";
		String sqlSelectionItems = "DELETE FROM mlas_selection_integer_item";

		// Any exception, not only dorvoza.Exception, is logged and replaced by an
		// IllegalStateException that carries no cause.
		try {
			Database db = AMLDatabase.getInstance();
			db.exec(sqlSelectionItems, null);
			db.exec(sqlSelection, null);
		} catch (Exception e) {
			Log.e(TAG, "Error while cleaning selection: " + e.getMessage());
			throw new IllegalStateException("Database error");
		}
	}

	/**
	 * Unlike the other methods, this one reports failure as null: when the database is not yet
	 * available, when mlas_selection is empty, or when a dorvoza.Exception occurs, which is logged
	 * only as a warning.
	 */
	@Override
	public Long getLastSelectionId() {
		try {
			Database db = AMLDatabase.getInstance();
			if (db == null) {
				Log.w(TAG, "Too early to get db access");
				return null;
			}

			String sqlSelection = "SELECT selection_id FROM mlas_selection ORDER BY selection_timestamp DESC LIMIT 1;";
			Stmt selectStmt = null;
			try {
				selectStmt = db.prepare(sqlSelection);
				if (selectStmt.step()) {
					if (selectStmt.column_count() > 0) {
						return selectStmt.column_long(0);
					} else {
						return null;
					}
				}

				return null;
			} finally {
				if (selectStmt != null) {
					selectStmt.close();
				}
			}
		} catch (dorvoza.Exception ex) {
			Log.w(TAG, ex.toString());
			return null;
		}
	}
}
