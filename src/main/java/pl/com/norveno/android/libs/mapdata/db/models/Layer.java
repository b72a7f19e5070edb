/*
 * Maps the layer table with ORMLite. The type string and layer_data_id together point at the row
 * of type-specific data, which is held in the unsaved data field once loaded.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;

/**
 * A data source that maps show through MapLayer rows. Its type names the table of its data
 * (layer_tms, layer_vector, ...), layer_data_id the row there; QueryHelper.getLayerData loads it.
 */
@DatabaseTable(tableName = Layer.TABLE_NAME)
public class Layer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "layer";
    public static final String ID = "id";
    public static final String LAYER_DATA_ID = "layer_data_id";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String ALTERABLE = "alterable";

    /**
     * LayerData.createCorespondingLayer stores the constant's name, such as "TMS", in the type
     * column, so renaming a constant breaks the link to existing rows.
     */
    public enum LayerType {
        RASTER,
        TMS,
        VECTOR,
        WMS,
        WMTS
    }

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = LAYER_DATA_ID, canBeNull = false)
    private int layerDataId;

    /**
     * A width of 10 makes ORMLite declare a ten-character string column, which fits each constant
     * name of LayerType.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false, width = 10)
    private String type;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    /**
     * The column default and the field initializer agree, so both rows inserted without this
     * column and new objects start alterable.
     */
    @DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
    private boolean alterable = true;

    /**
     * Has no DatabaseField, so ORMLite neither saves nor loads it, and a Layer that arrives
     * through a MapLayer's foreign refresh has this null.
     */
    private LayerData data;

    @Override
    public Integer getId() {
        return id;
    }

    public int getLayerDataId() {
        return layerDataId;
    }

    public void setLayerDataId(int layerDataId) {
        this.layerDataId = layerDataId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }

    /**
     * Null until QueryHelper.getLayerData has loaded it.
     */
    public LayerData getData() {
        return data;
    }

    public void setData(LayerData data) {
        this.data = data;
    }
}
