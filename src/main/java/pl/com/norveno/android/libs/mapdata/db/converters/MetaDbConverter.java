/*
 * Upgrade step for the metadata database. matches decides whether it applies to a version pair.
 * convert runs it on the open database, which implementations use together with a database file
 * they attach as new_meta and a Context for resources.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public abstract class MetaDbConverter {
    protected static final String TAG = MetaDbConverter.class.getSimpleName();

    public abstract boolean matches(int oldVersion, int newVersion);

    public abstract void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File tempDbFile, Context context);
}
