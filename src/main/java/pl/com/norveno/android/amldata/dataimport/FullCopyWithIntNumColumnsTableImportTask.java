package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The plan element full_copy_with_int_num_columns: copies every row of a SILP_DB table into the
 * vector database, its INT_NUM columns moved by the base.
 */
public class FullCopyWithIntNumColumnsTableImportTask extends CopyWithIntNumColumnsTableImportTask {

	public FullCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
		super(importContext, intNumBase);
	}

	@Override
	public void importData(Database dataDb, XmlPullParser xmlParser)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		copyTable(dataDb, xmlParser, false, SilpImportXmlElement.full_copy_with_int_num_columns_tag);
	}
}
