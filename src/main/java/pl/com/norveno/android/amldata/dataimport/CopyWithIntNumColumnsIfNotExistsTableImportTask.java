package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The plan element copy_with_int_num_columns_if_not_exists: copies a SILP_DB table, its INT_NUM
 * columns moved by the base, only when the vector database has no such table yet.
 */
public class CopyWithIntNumColumnsIfNotExistsTableImportTask extends CopyWithIntNumColumnsTableImportTask {

	public CopyWithIntNumColumnsIfNotExistsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext, intNumBase);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		copyTable(dataDb, xmlParser, true, SilpImportXmlElement.copy_with_int_num_columns_if_not_exists_tag);
	}
}
