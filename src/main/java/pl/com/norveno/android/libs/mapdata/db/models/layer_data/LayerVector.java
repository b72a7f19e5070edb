/*
 * ORMLite entity for layer_vector, the vector kind of LayerData. It stores the CRS code, the data
 * table name, the geometry type as text, an editable flag, a measure group and average geometry
 * size and point counts. ORMLite fills attributes with the LayerVectorAttribute rows whose foreign
 * key points at this layer, so the attribute list comes from the database rather than from
 * setters. The nested LayerVectorType folds the many geometry type names into three kinds.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerVector.TABLE_NAME)
public class LayerVector extends LayerData {
    public static final String TABLE_NAME = "layer_vector";
    public static final String CRS = "crs";
    public static final String DATA_TABLE_NAME = "data_table_name";
    public static final String TYPE = "type";
    public static final String EDITABLE = "editable";
    public static final String MEASURE_GROUP = "measure_group";
    public static final String AVG_GEOMETRY_SIZE = "avg_geometry_size";
    public static final String AVG_GEOMETRY_POINTS = "avg_geometry_points";

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    @DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false, width = 20)
    private String dataTableName;

    /**
     * Stored as free text with width 10; LayerVectorType.fromGeneralLayerType is the way to read
     * it as a geometry kind.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false, width = 10)
    private String type;

    /**
     * defaultValue "0" becomes the column default in the generated schema, so rows written without
     * this column read back as not editable.
     */
    @DatabaseField(columnName = EDITABLE, canBeNull = false, defaultValue = "0")
    private boolean editable;

    @DatabaseField(columnName = MEASURE_GROUP)
    private String measureGroup;

    /**
     * Neither average is declared non-null, but as primitive doubles they read 0.0 in Java until
     * set.
     */
    @DatabaseField(columnName = AVG_GEOMETRY_SIZE)
    private double avgGeometrySize;

    @DatabaseField(columnName = AVG_GEOMETRY_POINTS)
    private double avgGeometryPoints;

    /**
     * orderColumnName makes ORMLite return the attributes sorted by their order_key column. The
     * link goes through the LayerVector foreign field in LayerVectorAttribute.
     */
    @ForeignCollectionField(orderColumnName = LayerVectorAttribute.ORDER_KEY)
    private ForeignCollection<LayerVectorAttribute> attributes;

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getMeasureGroup() {
        return measureGroup;
    }

    public void setMeasureGroup(String measureGroup) {
        this.measureGroup = measureGroup;
    }

    public ForeignCollection<LayerVectorAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(ForeignCollection<LayerVectorAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.VECTOR;
    }

    public double getAvgGeometryPoints() {
        return avgGeometryPoints;
    }

    public void setAvgGeometryPoints(double avgGeometryPoints) {
        this.avgGeometryPoints = avgGeometryPoints;
    }

    public double getAvgGeometrySize() {
        return avgGeometrySize;
    }

    public void setAvgGeometrySize(double avgGeometrySize) {
        this.avgGeometrySize = avgGeometrySize;
    }

    public enum LayerVectorType {
        POINT,
        LINE,
        POLYGON;

        /**
         * Matching ignores case, so "MultiPolygon" gives POLYGON and "linestring" gives LINE. A
         * null input matches nothing, because equalsIgnoreCase(null) is false, and falls through
         * to null.
         */
        public static LayerVectorType fromGeneralLayerType(String layerType) {
            if ("POINT".equalsIgnoreCase(layerType) || "MULTIPOINT".equalsIgnoreCase(layerType))
                return POINT;
            else if ("LINE".equalsIgnoreCase(layerType) ||
                     "LINESTRING".equalsIgnoreCase(layerType) ||
                     "MULTILINESTRING".equalsIgnoreCase(layerType))
                return LINE;
            else if ("POLYGON".equalsIgnoreCase(layerType) ||
                     "MULTIPOLYGON".equalsIgnoreCase(layerType))
                return POLYGON;
            // Unknown names also return null, so callers must check for it before switching on the
            // result.
            return null;
        }
    }
}
