/*
 * Upgrades metadata from version 2 and applies whenever the old version is below 3. After ending
 * the caller's transaction and vacuuming, it attaches new_meta to add missing default styles. It
 * refreshes the SLD of a fixed set of user styles and repoints two kinds of map layers to WMTS
 * layers by name. It then normalizes vector attribute lengths, adds one attribute, and runs
 * dictionary SQL from a raw resource. It reopens a transaction for the caller.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class TwoToThreeMetaDbConverter extends MetaDbConverter {
    @Override
    public boolean matches(int oldVersion, int newVersion) {
    	// newVersion is ignored. Old versions 1 and 2 both match.
    	return (oldVersion < 3);
    }

    @Override
    public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File tempDbFile, Context context) {
        Log.i(TAG, "Converting from version 2 to version 3");

        //end transaction cleanup
        db.setTransactionSuccessful();
        // Commits the caller's transaction because VACUUM cannot run inside one.
        db.endTransaction();

        db.execSQL("VACUUM");

        db.execSQL("ATTACH DATABASE '" + tempDbFile.getAbsolutePath() + "' AS new_meta");
        
        // Adds only styles whose id is missing locally. SELECT * copies columns by position, so
        // both default_style tables need the same column order.
        db.execSQL("INSERT INTO default_style SELECT * FROM new_meta.default_style ndf " +
        		"WHERE ndf.id NOT IN (SELECT id FROM default_style)");

        // Each listed style takes the SLD of the new default style with the same name. A style
        // with no match gets NULL from the subquery.
        db.execSQL("UPDATE style SET sld_xml = (SELECT sld_xml FROM new_meta.default_style ndf " +
        		"WHERE ndf.name = style.name) WHERE style.id IN (65,58,70,72,79,67,52,45,39,160,157,150,164,85,146)");
        
        // LIMIT 1 picks one layer if several match. If none match, layer_id becomes NULL for the
        // matching map layers.
        db.execSQL("UPDATE map_layer SET layer_id = (SELECT id FROM layer WHERE name='Mapa topograficzna Geoportal' AND type='WMTS' LIMIT 1)"+
        		" WHERE name LIKE '%danych topograficznych dla Polski'");
        db.execSQL("UPDATE map_layer SET layer_id = (SELECT id FROM layer WHERE name='Ortofotomapa Geoportal' AND type='WMTS' LIMIT 1)"+
        		" WHERE name LIKE '%ortofotomap dla obszaru Polski'");
        
        // Detached once the copies from new_meta are done.
        db.execSQL("DETACH DATABASE new_meta");

        // Sets a fixed length per attribute type. STRING is the one type only capped, and only
        // when it is longer than 254.
        db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='USER';");
        db.execSQL("UPDATE layer_vector_attribute SET length=19 WHERE type='MOD_DATE';");
        db.execSQL("UPDATE layer_vector_attribute SET length=19 WHERE type='CREATE_DATE';");
        db.execSQL("UPDATE layer_vector_attribute SET length=36 WHERE type='UUID';");
        db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='PHOTO';");
        db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='MOVIE';");
        db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='RECORD';");
        db.execSQL("UPDATE layer_vector_attribute SET length=9 WHERE type='INTEGER';");
        db.execSQL("UPDATE layer_vector_attribute SET length=13 WHERE type='DOUBLE';");
        db.execSQL("UPDATE layer_vector_attribute SET length=254 WHERE type='STRING' AND length > 254;");
        // Adds the area_type STRING attribute with length 0 and order key 9 to vector layer 8.
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible') VALUES (8, 'area_type', 'area_type', 'STRING', 0, 9, 1);");

        // Each line read from the resource is passed to execSQL, which runs one statement, so each
        // line must hold exactly one complete statement.
        RawResourcesTextReader rawResTextReader = new RawResourcesTextReader(context.getResources(), "UTF-8");
        List<String> sqlCmd = rawResTextReader.readLines(R.raw.metabase_add_dictionaries_if_not_exsist);
        for (String query : sqlCmd) {
            db.execSQL(query);
        }
        
        //reopen the transaction that was ended above
        db.beginTransaction();
    }

}
