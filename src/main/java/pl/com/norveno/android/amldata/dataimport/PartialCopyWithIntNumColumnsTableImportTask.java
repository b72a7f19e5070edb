/*
 * Imports a date-limited slice of a table for one partial_copy_with_int_num_columns element of the
 * SILP XML import. importData reads the element's attributes and builds the select and insert
 * column lists with the inherited helpers. It then fills a raw SQL template with these values and
 * runs it on the data database. The date range is always the current calendar year, given either
 * as full yyyy-MM-dd bounds or, with only_year set, as the bare year. The parser must sit on the
 * element's start tag and is left on its end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

public class PartialCopyWithIntNumColumnsTableImportTask extends
		CopyWithIntNumColumnsTableImportTask {

	private static final boolean DEBUG = false;

	protected PartialCopyWithIntNumColumnsTableImportTask(
			AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext, intNumBase);
	}

	/**
	 * 
	 * @param date
	 *            date in yyyy-MM-dd format
	 * @return String year of the given date
	 * @throws ParseException
	 */
	private String extractYear(String date) throws ParseException {
		// Parses a yyyy-MM-dd string and returns its calendar year as text; a ParseException
		// reaches the caller.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd", new Locale("pl"));
		final Calendar calendar = Calendar.getInstance(new Locale("pl"));
		try {
			calendar.setTime(dateFormatter.parse(date));
		} catch (ParseException e) {
			throw e;
		}
		return String.valueOf(calendar.get(Calendar.YEAR));
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		String dbAlias;
		// The source database alias is fixed here rather than read from the XML element, and it
		// replaces ${dbAlias} in the template.
		dbAlias = "SILP_DB";
		final String tableName = xmlParser
				.getAttributeValue(null, "table_name");

		final List<String> intNumColumns = getIntNumBaseLcColumns(xmlParser);

		String startingDate = null;
		String endDate = null;
		// Both prepare methods share one Calendar. Each one sets a day within the year it has just
		// read, so the start and end bounds fall in the same current year.
		final Calendar calendar = Calendar.getInstance(new Locale("pl"));
		// Boolean.valueOf gives true only for the text true in any letter case, so a missing
		// only_year attribute means full dates.
		if (getYearOnly(xmlParser)) {
			try {
				startingDate = extractYear(prepareStartingDate(calendar));
				endDate = extractYear(prepareEndDate(calendar));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			startingDate = prepareStartingDate(calendar);
			endDate = prepareEndDate(calendar);
		}

		List<String> selectColumnsList = new ArrayList<String>(
				prepareCommonColumns((AMLDatabase) dataDb, dbAlias, tableName));

		String selectColumnsString = prepareColumnList(dataDb, tableName,
				intNumColumns, selectColumnsList);
		String insertColumnsString = prepareColumnsString(selectColumnsList,
				null);

		final String dateColumn = getDateColumn(xmlParser);
		final String commonField = getCommonField(xmlParser);
		final String arodesField = getArodesField(xmlParser);
		final String basedOn = getBasedOnTable(xmlParser);

		// No script runs when prepareColumnList returns null; the closing tag is still consumed
		// below.
		if (selectColumnsString != null) {
			// Each ${...} marker is replaced literally with its value, wherever it appears in the
			// template.
			String sqlScript = importContext
					.getTextFromRawResources(R.raw.aml_import_silp_partial_copy_with_column_list);
			sqlScript = sqlScript.replace("${dbAlias}", dbAlias);
			sqlScript = sqlScript.replace("${tableName}", tableName);
			sqlScript = sqlScript.replace("${selectColumnsString}",
					selectColumnsString);
			sqlScript = sqlScript.replace("${insertColumnsString}",
					insertColumnsString);
			sqlScript = sqlScript.replace("${dateParam}", dateColumn);
			sqlScript = sqlScript.replace("${fromValue}", startingDate);
			sqlScript = sqlScript.replace("${toValue}", endDate);
			sqlScript = sqlScript.replace("${commonField}", commonField);
			sqlScript = sqlScript.replace("${arodesField}", arodesField);
			sqlScript = sqlScript.replace("${basedOn}", basedOn);

			dataDb.exec(sqlScript, null);
		}

		// Advances one event and requires the closing partial_copy_with_int_num_columns tag;
		// otherwise require throws XmlPullParserException.
		xmlParser.next();
		xmlParser.require(XmlPullParser.END_TAG, null,
				SilpImportXmlElement.partial_copy_with_int_num_columns_tag);
	}

	/**
	 * Moves the passed calendar to January 1 of its current year and formats that day as
	 * yyyy-MM-dd.
	 */
	private String prepareStartingDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		calendar.set(year, Calendar.JANUARY, 1);

		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd",
				new Locale("pl"));
		return fmt.format(calendar.getTime());
	}

	/**
	 * Works like prepareStartingDate but for December 31; the calendar stays on that day
	 * afterwards.
	 */
	private String prepareEndDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		calendar.set(year, Calendar.DECEMBER, 31);

		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd",
				new Locale("pl"));
		return fmt.format(calendar.getTime());
	}

	/**
	 * Each attribute reader returns null when its attribute is absent.
	 */
	private String getBasedOnTable(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null,
				SilpImportXmlElement.based_on_attribute);
	}

	private String getDateColumn(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null,
				SilpImportXmlElement.date_column_attribute);
	}

	private boolean getYearOnly(XmlPullParser xmlParser) {
		return Boolean.valueOf(xmlParser.getAttributeValue(null,
				SilpImportXmlElement.only_year_attribute));
	}

	private String getCommonField(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null,
				SilpImportXmlElement.common_field_attribute);
	}

	private String getArodesField(XmlPullParser xmlParser) {
		return xmlParser.getAttributeValue(null,
				SilpImportXmlElement.arodes_field_attribute);
	}

}
