/*
 * Upgrades metadata from version 1 and applies whenever the old version is below 2. It ends the
 * caller's open transaction, vacuums, then rebuilds default_style and ensures layer_wmts exists.
 * Rows are copied from the database attached as new_meta, then layer_tms gets a new column. The
 * transaction is reopened at the end so the caller still finds one open.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class OneToTwoMetaDbConverter extends MetaDbConverter {
    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return (oldVersion < 2);
    }

    /**
     * Counts layer_wmts rows with a compiled statement, releasing it before returning.
     */
    private boolean hasLayerWmtsData(SQLiteDatabase db) {
        SQLiteStatement statement = db.compileStatement("SELECT COUNT (id) FROM layer_wmts");

        long count = statement.simpleQueryForLong();

        statement.releaseReference();

        return count > 0;
    }

    @Override
    public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db,
                        File tempDbFile, Context context) {
        Log.i(TAG, "Converting from version 1 to version 2");

        // Dropped before the commit below, so the drop is committed together with the caller's
        // earlier work.
        db.execSQL("DROP TABLE IF EXISTS default_style");

        //end transaction cleanup
        db.setTransactionSuccessful();
        // Commits what is pending, because SQLite refuses to VACUUM inside a transaction. The
        // statements from here on run without the caller's transaction.
        db.endTransaction();

        db.execSQL("VACUUM");


        // No IF NOT EXISTS is needed because the table was just dropped. layer_wmts, by contrast,
        // keeps any existing table and its rows.
        db.execSQL("CREATE TABLE default_style(id INTEGER PRIMARY KEY AUTOINCREMENT,description VARCHAR NOT NULL,required_attribute VARCHAR,layer_name VARCHAR NOT NULL,sld_xml TEXT NOT NULL,name VARCHAR NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS layer_wmts(base_url VARCHAR NOT NULL,services VARCHAR NOT NULL,wmts_layers VARCHAR NOT NULL,layer_limit_resolutions VARCHAR NOT NULL,crs INTEGER NOT NULL ,type INTEGER NOT NULL ,zoom_min INTEGER NOT NULL ,zoom_max INTEGER NOT NULL ,extra_headers TEXT ,tile_matrix_set VARCHAR NOT NULL,tile_matrix_template VARCHAR NOT NULL,attribution VARCHAR ,virtual_levels INTEGER NOT NULL DEFAULT 0,id INTEGER PRIMARY KEY AUTOINCREMENT)");

        db.execSQL("ATTACH DATABASE '" + tempDbFile.getAbsolutePath() + "' AS new_meta");
        // Ids are copied as they are, so style ids match those in the attached file.
        db.execSQL("INSERT INTO default_style(id,description,required_attribute,layer_name,sld_xml,name) SELECT id,description,required_attribute,layer_name,sld_xml,name FROM new_meta.default_style");

        // WMTS layers are imported only into an empty table, so running this twice does not
        // duplicate them. The matching layer rows get new ids, since id is not in the column list.
        if (!hasLayerWmtsData(db)) {
            db.execSQL("INSERT INTO layer_wmts SELECT * FROM new_meta.layer_wmts");
            db.execSQL("INSERT INTO layer(layer_data_id, type, name, alterable) SELECT layer_data_id, type, name, alterable FROM new_meta.layer WHERE type = 'WMTS'");
        }

        db.execSQL("DETACH DATABASE new_meta");

        // Existing rows receive the default of 0.
        db.execSQL("ALTER TABLE layer_tms ADD COLUMN virtual_levels INTEGER NOT NULL DEFAULT 0");

        //reopen the transaction that was ended above
        db.beginTransaction();
    }
}
