/*
 * Runs queued map-data imports on a worker thread. Each import takes a raster file or a shapefile
 * named in an Intent, loads it into a raster or vector database, and then records layer metadata
 * through ORMLite DAOs obtained from a lazily created helper, which onDestroy releases.
 * onHandleIntent picks the raster or vector path from the type extra. Each path reports its
 * outcome by local broadcast. Most outcomes use the IMPORT_FINISHED action with a success flag and
 * an optional error flag, while an existing target table gets its own TABLE_EXISTS action. The
 * vector path runs its metadata writes inside one ORMLite transaction, so a failure that reaches
 * it undoes the metadata rows.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dorvoza.CompressionException;
import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.RasterDatabase;
import dorvoza.Stmt;
import dorvoza.TileImageType;
import dorvoza.TypeException;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.LayerAttributeExtractor;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

public class ImporterService extends IntentService {
    private static final String TAG = ImporterService.class.getSimpleName();

    /**
     * Accepted values of the IMPORT_LAYER_TYPE_KEY extra. Any other value is only logged, and no
     * broadcast is sent.
     */
    public static final String LAYER_TYPE_VECTOR = "vector";
    public static final String LAYER_TYPE_RASTER = "raster";

    /**
     * Intent extra keys for requests and results. TABLE_NAME_KEY and TABLENAME_KEY hold the same
     * string, so both read and write the same extra.
     */
    public static final String FILENAME_KEY = "fileName";
    public static final String TABLE_NAME_KEY = "tableName";
    public static final String ENCODING_KEY = "encoding";
    public static final String IMPORT_LAYER_TYPE_KEY = "importLayerType";
    public static final String EPSG_KEY = "epsg";
    public static final String TABLENAME_KEY = "tableName";
    public static final String LAYER_EDITABLE_KEY = "layerEditable";
    public static final String LAYER_NAME_KEY = "layerName";
    public static final String STYLE_ID_KEY = "styleId";
    /**
     * Action of every result broadcast except the one for an existing table. Receivers read
     * IMPORT_SUCCESSFUL_KEY and at most one of the error flags below.
     */
    public static final String IMPORT_FINISHED = "importFinished";
    public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
    public static final String IMPORT_ERROR_ENCODING_KEY = "encodingError";
    public static final String IMPORT_ERROR_SHAPE_KEY = "unsupportedShape";
    public static final String IMPORT_ERROR_UNSUPPORTED_COMPRESSION_KEY = "unsupportedCompression";
    public static final String IMPORT_ERROR_INVALID_FORMAT_KEY = "invalidFormat";
    /**
     * Used as a broadcast action, not as an extra key. Its intent carries the clashing table name
     * under TABLE_NAME_KEY.
     */
    public static final String TABLE_EXISTS = "tableAlreadyExists";


    /**
     * Created on first use by getHelper() and released in onDestroy.
     * addGenericMeasurementAttributes reads this field directly, which is only valid because
     * getHelper() has already run earlier in importVector.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * Lazy accessor, so the OpenHelperManager reference is taken at most once per service instance
     * and matches the single releaseHelper call in onDestroy.
     */
    private MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    public ImporterService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was obtained, keeping acquire and release balanced when no
        // import touched the metadata database.
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String importLayerType = workIntent.getStringExtra(IMPORT_LAYER_TYPE_KEY);
        // A missing type extra is treated as a caller error and throws. An unknown type is only
        // logged.
        if(importLayerType == null)
            throw new IllegalStateException("Invalid work intent!");

        if(LAYER_TYPE_RASTER.equals(importLayerType))
            importRaster(workIntent);
        else if(LAYER_TYPE_VECTOR.equals(importLayerType))
            importVectorWrapper(workIntent);
        else
            Log.w(TAG, "Unsupported import layer type: "+importLayerType);
    }

    /**
     * Loads the raster file into a table of the raster database. It then creates the LayerRaster
     * row, the matching Layer row and a MapLayer on the current map, and broadcasts the outcome.
     */
    private void importRaster(Intent workIntent) {
        String tableName = workIntent.getStringExtra(TABLE_NAME_KEY);
        String layerName = workIntent.getStringExtra(LAYER_NAME_KEY);
        File selectedFile = new File(workIntent.getStringExtra(FILENAME_KEY));
        int epsg = workIntent.getIntExtra(EPSG_KEY, -1);
        // Every required extra must be present. An absent EPSG extra shows up as the default -1.
        if(-1 == epsg || tableName == null || layerName == null || selectedFile == null)
            throw new IllegalArgumentException("Insufficient data to import raster");
        RasterDatabase rasterDb = new RasterDatabase();

        try {
            rasterDb.openOrCreate(AppProperties.getInstance().getRasterDbPath(), 2);

            // An existing table ends the import with only the TABLE_EXISTS broadcast. The finally
            // block still closes the raster database.
            if(rasterDb.table_exists(tableName)) {
                onTableExists(tableName);
                return;
            }
            // The specific catches precede the dorvoza.Exception one so each failure kind is
            // matched first and gets its own broadcast.
            try {
                rasterDb.load_file(selectedFile.getAbsolutePath(), tableName, TileImageType.PNG,
                        epsg);
            } catch (CompressionException compressionException) {
                onUnsupportedCompression();
                return;
            } catch (TypeException typeException) {
                onInvalidFormat();
                return;
            } catch (dorvoza.Exception importException) {
                onImportFinished(false);
                return;
            }
            LayerRaster layer = new LayerRaster();
            layer.setCrs(epsg);
            layer.setDataTableName(tableName);
            // The stored extent comes from the loaded table rather than from the file, serialized
            // through MapExtent.
            RasterDatabase.LayerExtent rasterExtent = rasterDb.getRasterExtent(tableName);
            layer.setDataExtent(layerExtentToString(rasterExtent));

            Dao<LayerRaster, Integer> layerRasterDao = getHelper().getDaoFor(LayerRaster.class);
            layerRasterDao.create(layer);

            Layer mainLayer = layer.createCorespondingLayer(getHelper(), tableName);
            Map currentMap = QueryHelper.getCurrentMap(getHelper());

            MapLayer mapLayer = new MapLayer();
            mapLayer.setMap(currentMap);
            mapLayer.setName(layerName);
            // New raster layers start fully opaque. The order key is the next free one among
            // raster layers of the current map.
            mapLayer.setOpacity(100);
            mapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), currentMap.getId(),
                    Layer.LayerType.RASTER.toString()));
            mapLayer.setLayer(mainLayer);

            Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
            mapLayerDao.create(mapLayer);
            // Success is broadcast only after the MapLayer row is created. A SQLException from any
            // earlier DAO call goes to the catch below instead.
            onImportFinished(true);
        } catch (dorvoza.Exception importRasterException) {
            Log.e(TAG, "Error while imporing raster: "+importRasterException.getMessage());
            onImportFinished(false);
        } catch(SQLException dbException) {
            Log.e(TAG, "Error while creating raster layer: "+dbException.getMessage());
            onImportFinished(false);
        }
        finally {
            // Runs on every exit, including the early returns above. A close failure is only
            // logged and does not change the broadcast already sent.
            try {
                rasterDb.close();
            } catch (dorvoza.Exception closeDatabaseException) {
                Log.e(TAG, "Cannot close the database");
            }
        }
    }

    /**
     * Reorders the extent corners into MapExtent's min-x, min-y, max-x, max-y constructor order,
     * then serializes them.
     */
    private static String layerExtentToString(RasterDatabase.LayerExtent extent) {
        MapExtent mapExtent = new MapExtent(extent.getMinX(), extent.getMinY(), extent.getMaxX(),
                extent.getMaxY());
        return mapExtent.serialize();
    }

    /**
     * Reads and checks the vector extras, then runs importVector inside an ORMLite transaction on
     * the metadata connection. Any exception escaping the callable rolls back the LayerVector,
     * Layer, attribute and MapLayer rows it created.
     */
    private void importVectorWrapper(final Intent workIntent) {
        final String tableName = workIntent.getStringExtra(TABLENAME_KEY);
        final String layerName = workIntent.getStringExtra(LAYER_NAME_KEY);
        final File selectedFile = new File(workIntent.getStringExtra(FILENAME_KEY));
        final String encoding = workIntent.getStringExtra(ENCODING_KEY);
        final int epsgNumber = workIntent.getIntExtra(EPSG_KEY, -1);
        final boolean isEditable = workIntent.getBooleanExtra(LAYER_EDITABLE_KEY, false);

        // The encoding extra is required here, unlike in the raster path. isEditable defaults to
        // false when absent.
        if (tableName == null || layerName == null || encoding == null ||
            selectedFile == null || -1 == epsgNumber) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }
        try {
            TransactionManager.callInTransaction(
                    getHelper().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public  Void call() throws SQLException {
                            VectorDatabase vectorDb = new VectorDatabase();
                            importVector(vectorDb, tableName, layerName,
                                    epsgNumber, encoding, selectedFile, isEditable);
                            return null;
                        }
                    });

        } catch(SQLException dbException) {
            Log.e(TAG, "Error while creating vector layer: "+dbException.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Imports the shapefile, then writes the vector metadata. Failures are handled in two ways.
     * Encoding and shape errors are broadcast and swallowed, so the surrounding metadata
     * transaction commits. All other errors drop the new table and propagate, so the metadata
     * transaction rolls back.
     */
    private void importVector(VectorDatabase vectorDb, String tableName,
                              String layerName, int epsgNumber, String encoding,
                              File selectedFile, boolean isEditable) throws SQLException {
        try {
            // Set only once beginTransaction succeeds. The catch blocks use it so they roll back
            // only a vector-database transaction that was actually opened.
            boolean transactionStarted = false;
            try {
                vectorDb.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
                LayerVector layer;
                if (vectorDb.table_exists(tableName)) {
                    onTableExists(tableName);

                } else if (vectorDb.importShapefile(selectedFile, tableName, epsgNumber, encoding, isEditable)) {
                    vectorDb.beginTransaction();
                    transactionStarted = true;
                    layer = new LayerVector();
                    layer.setCrs(epsgNumber);
                    layer.setDataTableName(tableName);
                    layer.setEditable(isEditable);
                    // Average point count and size are computed only for read-only layers. The
                    // extractor's last argument is the inverse of the editable flag.
                    if (!isEditable) {
                        layer.setAvgGeometryPoints(vectorDb.getAvgGeomPointNum(tableName));
                        layer.setAvgGeometrySize(vectorDb.getAvgGeomSize(tableName));
                    }
                    LayerAttributeExtractor extractor = new LayerAttributeExtractor();
                    List<LayerVectorAttribute> extractedAttributes = extractor.getVectorLayerAttributes(tableName, vectorDb, !isEditable);

                    Dao<LayerVectorAttribute, Integer> attributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
                    // Fails with IllegalArgumentException when no attribute has the column
                    // Geometry. The RuntimeException catch below then drops the table and
                    // rethrows.
                    String geometryType = getLayerGeometryType(tableName, extractedAttributes);
                    layer.setType(geometryType);

                    Dao<LayerVector, Integer> vectorDao = getHelper().getDaoFor(LayerVector.class);
                    vectorDao.create(layer);

                    // Needs vectorDao.create to have run first, so the LayerVector row exists
                    // before the Layer that corresponds to it.
                    Layer mainLayer = layer.createCorespondingLayer(getHelper(), tableName);

                    // save in database
                    for (LayerVectorAttribute attr : extractedAttributes) {
                        // General attributes taken from the file are stored hidden.
                        if (LayerVectorAttributeType.isGeneralAttribute(attr)) {
                            attr.setVisible(false);
                        }
                        attr.setLayerVector(layer);
                        attributeDao.create(attr);
                    }

                    // Only editable layers get the missing general columns added and filled with
                    // values.
                    if (isEditable) {
                        addGenericMeasurementAttributes(metaDatabaseHelper, vectorDb, layer, extractedAttributes);
                    }

                    Style style = null;
                    // A style failure is only logged. The layer is still created, with a null
                    // style.
                    try {
                        style = SldHelper.createStyleForLayer(this,
                                LayerVector.LayerVectorType.fromGeneralLayerType(layer.getType()),
                                getHelper());
                    } catch (SQLException createStyleException) {
                        Log.e(TAG, "Cannot generate style due to error: " + createStyleException.getMessage());
                    } catch (IOException serializeStyleException) {
                        Log.e(TAG, "Cannot serialize generated style due to error: " + serializeStyleException.getMessage());
                    }

                    Map currentMap = QueryHelper.getCurrentMap(getHelper());

                    MapLayer mapLayer = new MapLayer();
                    // Editable layers are not attached to the current map and take the next
                    // measurement order key. Other layers join the current map with the next
                    // vector order key.
                    if (isEditable) {
                        mapLayer.setOrderKey(QueryHelper.getNextMeasurementOrderKey(getHelper()));
                    } else {
                        mapLayer.setMap(currentMap);
                        mapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), currentMap.getId(),
                                Layer.LayerType.VECTOR.toString()));
                    }

                    mapLayer.setName(layerName);
                    mapLayer.setStyle(style);
                    mapLayer.setLayer(mainLayer);

                    Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
                    mapLayerDao.create(mapLayer);
                    // The vector-database commit comes after every metadata row is created, so any
                    // earlier failure still reaches a catch with transactionStarted set.
                    vectorDb.commitTransaction();
                    onImportFinished(true);
                } else {
                    onImportFinished(false);
                }
            } catch (EncodingException eeEncoding) {
                if(transactionStarted)
                    vectorDb.rollbackTransaction();
                onEncodingError();
            } catch (InvalidShapeException eeShape) {
                if(transactionStarted)
                    vectorDb.rollbackTransaction();
                onInvalidShapeError();
            } catch (dorvoza.Exception importVectorException) {
                if(transactionStarted) {
                    vectorDb.rollbackTransaction();
                }
                // A dorvoza.Exception thrown by drop_table itself replaces the original exception
                // and is converted the same way by the outer catch.
                vectorDb.drop_table(tableName, "Geometry");
                throw importVectorException;
            } catch (SQLException importVectorSqlException) {
                if(transactionStarted) {
                    vectorDb.rollbackTransaction();
                }
                vectorDb.drop_table(tableName, "Geometry");
                throw importVectorSqlException;
            } catch (RuntimeException importVectorRuntimeException) {
                if(transactionStarted) {
                    vectorDb.rollbackTransaction();
                }
                vectorDb.drop_table(tableName, "Geometry");
                throw importVectorRuntimeException;
            } finally {
                // A dorvoza.Exception from close is also converted to SQLException below.
                vectorDb.close();
            }
        } catch (dorvoza.Exception importVectorException) {
            throw new SQLException(importVectorException);
        }
    }

    /**
     * Takes the column type for an attribute type and removes every occurrence of UNIQUE. For
     * example, a type string "TEXT UNIQUE" would become "TEXT ", with the trailing space kept.
     */
    private static String getSimpleAttributeDbType(LayerVectorAttributeType type) {
        String proposedDbType = LayerVectorAttributeValue.getAttributeDbType(type);
        return proposedDbType.replace("UNIQUE", "");
    }

    /**
     * Ensures every general attribute type has a column and an attribute row for the layer. Newly
     * added columns are then filled in for all existing rows.
     */
    private void addGenericMeasurementAttributes(MetaDatabaseHelper helper, VectorDatabase vectorDb,
                                                 LayerVector layer, List<LayerVectorAttribute> existingAttributes)
            throws dorvoza.Exception, SQLException {
        Log.i(TAG, "Checking for generic measurement attributes");
        List<LayerVectorAttributeType> missingGeneralAttributes =
                new ArrayList<>();
        // check which generic attributes are missing
        for(LayerVectorAttributeType genericType : LayerVectorAttributeType.getGeneralAttributes()) {
            boolean genericExists = false;
            for(LayerVectorAttribute genericExisting : existingAttributes) {
                // Types are matched by enum value, not column name. An existing attribute of a
                // general type under another column name counts as present.
                if(genericType.equals(genericExisting.getTypeEnum())) {
                    genericExists = true;
                    break;
                }
            }
            if(!genericExists) {
                missingGeneralAttributes.add(genericType);
                // Adds the table column before creating the attribute row, which takes the next
                // attribute order key for this layer.
                vectorDb.add_column_to_table(layer.getDataTableName(), genericType.defaultName, getSimpleAttributeDbType(genericType));

                LayerVectorAttribute newAttribute = new LayerVectorAttribute();
                newAttribute.setColumnName(genericType.defaultName);
                newAttribute.setLayerVector(layer);
                newAttribute.setName(genericType.name());
                newAttribute.setVisible(genericType.visible);
                newAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(helper, layer.getId()));
                newAttribute.setType(genericType.toString());
                Dao<LayerVectorAttribute, Integer> attributeDao = helper.getDaoFor(LayerVectorAttribute.class);
                attributeDao.create(newAttribute);
            }
        }
        if(!missingGeneralAttributes.isEmpty()) {
            Log.i(TAG, "Some generic attributes are empty, creating them and filling in the data");
            // fill in data
            String timeStamp = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.CREATE_DATE, null);
            String modDate = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.MOD_DATE, null);
            String username = LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.USER, null);

            StringBuilder updateQueryBuilder = new StringBuilder();
            updateQueryBuilder.append("UPDATE ").append(layer.getDataTableName()).append(" SET ");
            int i;
            // Builds one placeholder per missing column and puts the primary key last. For
            // example, with missing MOD_DATE and USER the statement is "UPDATE t SET <mod col> =
            // ?, <user col> = ? WHERE PK_UID = ?", with parameters 1, 2 and 3.
            for(i=0; i<missingGeneralAttributes.size(); i++) {
                if(i > 0) updateQueryBuilder.append(", ");
                updateQueryBuilder.append(missingGeneralAttributes.get(i).defaultName).append(" = ?");
            }
            updateQueryBuilder.append(" WHERE PK_UID = ?");

            Stmt updateStmt = vectorDb.prepare(updateQueryBuilder.toString());
            Stmt getPkUidValues = vectorDb.prepare("SELECT PK_UID FROM " + layer.getDataTableName());
            try {
                int pkUid;
                while (getPkUidValues.step()) {
                    pkUid = getPkUidValues.column_int(0);
                    // Parameter index is i+1 because the statement's placeholders are numbered
                    // from 1.
                    for(i=0; i<missingGeneralAttributes.size(); i++) {
                        if(missingGeneralAttributes.get(i).equals(LayerVectorAttributeType.UUID)) {
                            updateStmt.bind(i+1,
                                    LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
                        } else if(missingGeneralAttributes.get(i).equals(LayerVectorAttributeType.CREATE_DATE)) {
                            updateStmt.bind(i+1, timeStamp);
                        } else if(missingGeneralAttributes.get(i).equals(LayerVectorAttributeType.MOD_DATE)) {
                            updateStmt.bind(i+1, modDate);
                        } else if(missingGeneralAttributes.get(i).equals(LayerVectorAttributeType.USER)) {
                            updateStmt.bind(i+1, username);
                        }
                    }
                    // After the loop, i equals the number of missing columns, so i+1 is the PK_UID
                    // placeholder. In the two-column example this is parameter 3.
                    updateStmt.bind(i+1, pkUid);
                    updateStmt.step();
                    // Reset lets the single prepared UPDATE be run again for the next PK_UID row.
                    updateStmt.reset();
                }
            } finally {
                getPkUidValues.close();
                updateStmt.close();
            }
        }
    }

    /**
     * Returns the type of the first attribute whose column is exactly Geometry, compared
     * case-sensitively. That type becomes the layer type used for style generation.
     */
    private static String getLayerGeometryType(String tableName, List<LayerVectorAttribute> extractedAttributes) {
        for(LayerVectorAttribute attr : extractedAttributes) {
            if("Geometry".equals(attr.getColumnName())) {
                return attr.getType();
            }
        }
        throw new IllegalArgumentException("Layer " + tableName +
                " needs to have Geometry column");
    }

    /**
     * Each error broadcast uses the IMPORT_FINISHED action with success false, plus one flag
     * naming the cause.
     */
    private void onUnsupportedCompression() {
        Intent onUnsupportedCompression = new Intent(ImporterService.IMPORT_FINISHED);
        onUnsupportedCompression.putExtra(ImporterService.IMPORT_SUCCESSFUL_KEY, false);
        onUnsupportedCompression.putExtra(IMPORT_ERROR_UNSUPPORTED_COMPRESSION_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(onUnsupportedCompression);
    }

    private void onInvalidFormat() {
        Intent onInvalidFormat = new Intent(ImporterService.IMPORT_FINISHED);
        onInvalidFormat.putExtra(ImporterService.IMPORT_SUCCESSFUL_KEY, false);
        onInvalidFormat.putExtra(IMPORT_ERROR_INVALID_FORMAT_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(onInvalidFormat);
    }

    private void onEncodingError() {
        Intent onUnsupportedEncoding = new Intent(ImporterService.IMPORT_FINISHED);
        onUnsupportedEncoding.putExtra(ImporterService.IMPORT_SUCCESSFUL_KEY, false);
        onUnsupportedEncoding.putExtra(IMPORT_ERROR_ENCODING_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(onUnsupportedEncoding);
    }

    private void onInvalidShapeError() {
        Intent onInvalidShape = new Intent(ImporterService.IMPORT_FINISHED);
        onInvalidShape.putExtra(ImporterService.IMPORT_SUCCESSFUL_KEY, false);
        onInvalidShape.putExtra(IMPORT_ERROR_SHAPE_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(onInvalidShape);
    }

    /**
     * Carries only the success flag with no error flag. Receivers cannot tell a generic failure
     * apart from other causes.
     */
    private void onImportFinished(boolean successful) {
        Intent importFinished = new Intent(ImporterService.IMPORT_FINISHED);
        importFinished.putExtra(ImporterService.IMPORT_SUCCESSFUL_KEY, successful);
        LocalBroadcastManager.getInstance(this).sendBroadcast(importFinished);
    }

    /**
     * Uses its own action rather than IMPORT_FINISHED, so receivers must register for TABLE_EXISTS
     * separately to learn that an import was refused.
     */
    private void onTableExists(String tableName) {
        Intent tableExists = new Intent(TABLE_EXISTS);
        tableExists.putExtra(TABLE_NAME_KEY, tableName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(tableExists);
    }
}
