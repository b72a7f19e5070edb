package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The plan element copy_if_not_exists: copies a SILP_DB table into the vector database only when
 * the vector database has no such table yet.
 */
public class CopyIfNotExistsOfSilpTableImportTask extends CopyWithIntNumColumnsTableImportTask {

	public CopyIfNotExistsOfSilpTableImportTask(AMLDatabaseImportContext importContext) {
		super(importContext, 0);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		copyTable(dataDb, xmlParser, true, SilpImportXmlElement.copy_if_not_exists_tag);
	}
}
