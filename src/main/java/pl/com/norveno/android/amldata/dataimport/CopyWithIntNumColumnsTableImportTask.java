package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;

/**
 * Copies a table of the attached SILP database (SILP_DB) into the vector database as an element of
 * the import plan names it. A table that the vector database lacks is made first from SILP_DB's own
 * definition; the columns that both tables have are copied, and the INT_NUM columns that the
 * element lists (int_num_columns, comma-separated) get the base of the import added.
 */
public abstract class CopyWithIntNumColumnsTableImportTask {

	protected static final String SILP_DB_ALIAS = AMLDatabaseImportTask.SILP_DB_ALIAS;

	protected final AMLDatabaseImportContext importContext;

	protected final long intNumBase;

	protected CopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		this.importContext = importContext;
		this.intNumBase = intNumBase;
	}

	public abstract void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception;

	/**
	 * Copies the element's table, all its rows; with onlyIfMissing, only when the vector database
	 * has no such table yet. The element must end right after its start.
	 */
	protected void copyTable(Database dataDb, XmlPullParser xmlParser, boolean onlyIfMissing, String tag)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		final String tableName = xmlParser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
		final List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);
		String createSql = ((AMLDatabase) dataDb).get_create_statement(tableName, SILP_DB_ALIAS);
		boolean missing = !DorvoZaDatabaseHelper.containsTable(dataDb, tableName);
		// a table that the package does not hold is not copied
		if (createSql != null && (missing || !onlyIfMissing)) {
			if (missing) {
				dataDb.exec(createSql, null);
			}
			List<String> columns = prepareCommonColumns((AMLDatabase) dataDb, SILP_DB_ALIAS, tableName);
			String selectColumnsString = prepareColumnList(dataDb, tableName, intNumColumns, columns);
			if (selectColumnsString != null) {
				dataDb.exec("INSERT INTO main." + tableName + " (" + prepareColumnsString(columns, null) + ") SELECT "
						+ selectColumnsString + " FROM " + SILP_DB_ALIAS + "." + tableName, null);
			}
		}
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null, tag);
	}

	/**
	 * The INT_NUM columns that the element lists, lower-cased; none without the attribute.
	 */
	protected List<String> getIntNumBaseLcColumns(XmlPullParser xmlParser) {
		List<String> columns = new ArrayList<String>();
		String attribute = xmlParser.getAttributeValue(null, SilpImportXmlElement.int_num_columns_attribute);
		if (attribute != null) {
			for (String column : attribute.split(",")) {
				columns.add(column.trim().toLowerCase(Locale.ENGLISH));
			}
		}
		return columns;
	}

	/**
	 * The columns of the vector database's table that the table of the attached database has too.
	 */
	protected List<String> prepareCommonColumns(AMLDatabase dataDb, String dbAlias, String tableName)
			throws dorvoza.Exception {
		List<String> columns = dataDb.getTableColumns("main", tableName);
		columns.retainAll(dataDb.getTableColumns(dbAlias, tableName));
		return columns;
	}

	/**
	 * The select list of the columns, each INT_NUM column moved by the base; null without columns.
	 */
	protected String prepareColumnList(Database dataDb, String tableName, List<String> intNumColumns,
			List<String> columns) {
		if (columns.isEmpty()) {
			return null;
		}
		List<String> selectColumns = new ArrayList<String>(columns.size());
		for (String column : columns) {
			if (intNumColumns.contains(column.toLowerCase(Locale.ENGLISH))) {
				selectColumns.add(column + " + " + intNumBase);
			} else {
				selectColumns.add(column);
			}
		}
		return prepareColumnsString(selectColumns, null);
	}

	/**
	 * The columns comma-separated, each qualified by the table alias when there is one.
	 */
	protected String prepareColumnsString(List<String> columns, String tableAlias) {
		StringBuilder columnsString = new StringBuilder();
		for (String column : columns) {
			if (columnsString.length() > 0) {
				columnsString.append(", ");
			}
			if (tableAlias != null) {
				columnsString.append(tableAlias).append('.');
			}
			columnsString.append(column);
		}
		return columnsString.toString();
	}
}
