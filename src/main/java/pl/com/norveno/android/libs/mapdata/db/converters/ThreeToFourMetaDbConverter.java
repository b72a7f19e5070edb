/*
 * Upgrades metadata to version 4 whenever the old version is below 4. It commits and ends the
 * caller's transaction, vacuums, and rewrites one map description. It then reopens a transaction
 * for the caller.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class ThreeToFourMetaDbConverter extends MetaDbConverter {
    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // newVersion is ignored, so a version 1 database also runs this step after the earlier
        // ones.
        return (oldVersion < 4);
    }

    @Override
    public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db,
                        File tempDbFile, Context context) {
        Log.i(TAG, "Converting from version 3 to version 4");

        //end transaction cleanup
        db.setTransactionSuccessful();
        // Ends the caller's transaction because VACUUM cannot run inside one.
        db.endTransaction();

        db.execSQL("VACUUM");
        // Matches every map whose name contains the pattern anywhere, so more than one row may be
        // updated.
        db.execSQL("UPDATE map SET description = 'Leśna Mapa Numeryczna + mapa szczegółowa (UMP-pcPL)' WHERE name LIKE '%Mapa UMP-pcPL%'");


        //reopen the transaction that was ended above
        db.beginTransaction();
    }
}
