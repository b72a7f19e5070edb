package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The plan element full_copy: copies every row of a SILP_DB table into the vector database.
 */
public class FullCopyTableImportTask extends CopyWithIntNumColumnsTableImportTask {

	public FullCopyTableImportTask(AMLDatabaseImportContext importContext) {
		super(importContext, 0);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		copyTable(dataDb, xmlParser, false, SilpImportXmlElement.full_copy_tag);
	}
}
