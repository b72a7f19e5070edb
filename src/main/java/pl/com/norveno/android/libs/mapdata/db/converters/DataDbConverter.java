/*
 * Upgrade step for the data database: matches decides from the versions whether it applies, and
 * getConverterFileStream opens the SQL asset that performs it.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class DataDbConverter {
	public abstract boolean matches(int oldVersion, int newVersion);
	public abstract InputStream getConverterFileStream(AssetManager assets) throws IOException;
}
