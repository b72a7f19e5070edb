package pl.com.norveno.android.amldata;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeExtractor {

    private static final String TAG = LayerAttributeExtractor.class.getSimpleName();
    /**
     * Keys are matched exactly, case included, against the declared column type; the
     * multi-geometry types fold into their single-geometry attribute types.
     */
    private static Map<String, LayerVectorAttributeType> ATTRIBUTE_MAPPINGS = new HashMap<String, LayerVectorAttributeType>();
    private static LayerVectorAttributeType getLayerVectorAttributeType(String clazz) {
        return ATTRIBUTE_MAPPINGS.get(clazz);
    }

    static {
        ATTRIBUTE_MAPPINGS.put("INTEGER", LayerVectorAttributeType.INTEGER);
        ATTRIBUTE_MAPPINGS.put("TEXT", LayerVectorAttributeType.STRING);
        ATTRIBUTE_MAPPINGS.put("DOUBLE", LayerVectorAttributeType.DOUBLE);
        ATTRIBUTE_MAPPINGS.put("POINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("MULTIPOINT", LayerVectorAttributeType.POINT);
        ATTRIBUTE_MAPPINGS.put("LINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("MULTILINESTRING", LayerVectorAttributeType.LINESTRING);
        ATTRIBUTE_MAPPINGS.put("POLYGON", LayerVectorAttributeType.POLYGON);
        ATTRIBUTE_MAPPINGS.put("MULTIPOLYGON", LayerVectorAttributeType.POLYGON);
    }

    /**
     * Keeps the PK_UID column in the result.
     */
    public List<LayerVectorAttribute> getVectorLayerAttributes(
            String tableName, VectorDatabase db) throws SQLException {
        return getVectorLayerAttributes(tableName, db, true);
    }

    public List<LayerVectorAttribute> getVectorLayerAttributes(
            String tableName, VectorDatabase db, boolean includePkUid) throws SQLException {
        StringBuilder builder = new StringBuilder();
        Stmt stmt = null;

        builder.append("PRAGMA table_info('").append(tableName).append("');");
        List<LayerVectorAttribute> layerAttributes = new ArrayList<LayerVectorAttribute>();
        try {
            try {
                // Numbered from 1 and advanced only for kept columns, so skipping PK_UID leaves no
                // gap: with columns PK_UID, name, geom and includePkUid false, name gets 1 and
                // geom gets 2.
                int orderKey = 1;
                stmt = db.prepare(builder.toString());
                while (stmt.step()) {
                    String name = stmt.column_string(1);
                    String type = stmt.column_string(2);
                    if(!includePkUid && "PK_UID".equals(name)) {
                        continue;
                    }

                    LayerVectorAttributeType layerVectorAttributeType =  LayerVectorAttributeType.getByDefaultName(name);
                    if(layerVectorAttributeType == null) {
                        layerVectorAttributeType = getLayerVectorAttributeType(type);
                    }

                    if (layerVectorAttributeType == null) {
                        // One unknown type aborts the whole listing. It is thrown as
                        // dorvoza.Exception so the catch below turns it into SQLException.
                        throw new dorvoza.Exception("Invalid layer attribute data type encountered: " + type);
                    }
                    LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
                    layerVectorAttribute.setColumnName(name);
                    layerVectorAttribute.setName(name);
                    layerVectorAttribute.setType(layerVectorAttributeType
                            .toString());
                    layerVectorAttribute.setOrderKey(orderKey);
                    // PK_UID, when kept, is listed but marked not visible.
                    if("PK_UID".equals(name)) {
                        layerVectorAttribute.setVisible(false);
                    }

                    layerAttributes.add(layerVectorAttribute);
                    orderKey++;
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while retrieving attributes for table: " + e.getMessage());
            throw new SQLException(e);
        }
        return layerAttributes;
    }
}
