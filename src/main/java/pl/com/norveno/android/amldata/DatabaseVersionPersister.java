/*
 * Stores a single integer database version in a private shared-preferences file and reads it back,
 * so callers can compare the version saved earlier with the current one.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.SharedPreferences;

public class DatabaseVersionPersister
{
    private static final String PKG_NAME = "pl.com.norveno.android.amldb";

    private static final String DB_VERSION_KEY = "dbVersion";

    public static final void saveCurrentDatabaseVersion(Context context, int dbVersion)
    {
        SharedPreferences settings = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(DB_VERSION_KEY, dbVersion).commit();
    }

    public static final int getOldDatabaseVersion(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no version has been saved yet.
        return settings.getInt(DB_VERSION_KEY, 0);
    }
}
