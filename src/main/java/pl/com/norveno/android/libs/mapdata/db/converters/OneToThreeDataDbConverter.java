/*
 * Applies to any data database below version 3, whatever the target version, and reads its SQL
 * from the bundled asset at sql/1to3converter.sql.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class OneToThreeDataDbConverter extends DataDbConverter{
    private static final String CONVERTER_FILE = "sql/1to3converter.sql";

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // newVersion is ignored: 2 to 5 matches, 3 to 4 does not.
        return (oldVersion < 3);
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets) throws IOException {
        return assets.open(CONVERTER_FILE);
    }
}
