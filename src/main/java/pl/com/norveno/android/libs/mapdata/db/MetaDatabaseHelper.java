/*
 * Opens the SQLite meta database at the AppProperties path through ORMLite, creating, seeding or
 * upgrading it and handing out DAOs. createFromAssets copies a bundled meta_db.sqlite into place
 * when no file exists. Otherwise, the open helper calls onCreate for a new database, or onUpgrade
 * when the stored version is lower than DATABASE_VERSION. onCreate builds tables from the model
 * classes and runs the seed scripts unless the config is TYPE_MLAS. onUpgrade runs the matching
 * MetaDbConverter steps with a temporary copy of the bundled database. Setup failures become
 * IllegalStateException, because the callback signatures declare no checked exceptions.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPool;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = MetaDatabaseHelper.class.getSimpleName();
    /**
     * Raising this value makes the next open call onUpgrade, with previousVersion set to the
     * version stored in the file.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Kept for the config lookup and asset access inside the callbacks, which receive no Context.
     */
    private final Context context;

    public MetaDatabaseHelper(Context context) {
        this(context, AppProperties.getInstance().getMetaDbPath());
    }

    /**
     * Lets a subclass open a file at another path with the same version and the ORMLite config
     * from R.raw.ormlite_config. The cursor factory is null.
     */
    protected MetaDatabaseHelper(Context context, String dbPath) {
        super(context, dbPath, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.context = context;
    }

    /**
     * Only checks that the file exists, not its contents or schema version.
     */
    public static boolean isInitialized() {
        return (new File(AppProperties.getInstance().getMetaDbPath())).exists();
    }

    /**
     * This must run before the helper first opens the database. Once the helper has created the
     * file, isInitialized returns true and the bundled copy is never used.
     */
    public static void createFromAssets(Context context) {
        if(!isInitialized()) {
            Log.i(TAG, "Copying meta db from assets");
            try {
                DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
            }
            catch(IOException ex) {
                Log.e(TAG, ex.getMessage());
                throw new IllegalStateException("Database not initialized properly, cannot continue");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // In the TYPE_MLAS config, onCreate creates no tables and runs no seed scripts.
        if (!InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(context))) {
            Log.i(TAG, "Generating meta db from definitions");
            try {
                TableUtils.createTableIfNotExists(connectionSource, Map.class);
                TableUtils.createTableIfNotExists(connectionSource, Layer.class);
                TableUtils.createTableIfNotExists(connectionSource, MapLayer.class);
                TableUtils.createTableIfNotExists(connectionSource, Style.class);
                TableUtils.createTableIfNotExists(connectionSource, DefaultStyle.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerRaster.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerTms.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerVector.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttributeDict.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttribute.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerWms.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerWmts.class);
                TableUtils.createTableIfNotExists(connectionSource, WmsServer.class);
                TableUtils.createTableIfNotExists(connectionSource, WmsServerLayer.class);
                TableUtils.createTableIfNotExists(connectionSource, WmsServerCrs.class);
                TableUtils.createTableIfNotExists(connectionSource, StyleResource.class);

                // Seeding runs only after every table exists, since the scripts insert into them.
                DatabaseSeeder.seedMetaDatabase(connectionSource, context.getAssets());
            } catch(SQLException ex) {
                Log.e(TAG, ex.getMessage());
                throw new IllegalStateException("Database not initialized properly, cannot continue");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int previousVersion, int currentVersion) {
        // A fresh copy of the bundled meta_db.sqlite is handed to each matching converter and
        // deleted in finally, even on failure. IOException fails the open, so the stored version
        // is kept and the upgrade is retried on the next open.
        File tempFile = null;
        try {
            tempFile = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
            for(MetaDbConverter dataDbConverter : DbConverterPool.getMetaDbConverters()) {
                if(dataDbConverter.matches(previousVersion, currentVersion)) {
                    // Each converter gets this helper, the open database, the same temp copy and
                    // the context. Converter exceptions other than IOException propagate, and the
                    // temp file is still deleted.
                    dataDbConverter.convert(this, db, tempFile, context);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error converting database to new version: " + e.getMessage());
            throw new IllegalStateException("Database not upgraded properly, cannot continue", e);
        }
        finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * The temp path is the meta path plus "_temp", for example "meta.db" becomes "meta.db_temp".
     * Each call overwrites that file.
     */
    protected File copyMetaDatabaseFromAssetsToTemp(AssetManager assets, String fileInAssets) throws IOException {
        File metaDbFile = new File(AppProperties.getInstance().getMetaDbPath() + "_temp");
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = assets.open(fileInAssets);
            fileOutputStream = new FileOutputStream(metaDbFile);
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return metaDbFile;
    }

    /**
     * Synchronized, so concurrent callers fetch DAOs one at a time. Every DAO is typed with an
     * Integer id.
     */
    public synchronized <T> Dao<T, Integer> getDaoFor(Class<T> objectClass) throws SQLException {
        return getDao(objectClass);
    }
}
