/*
 * ORMLite entity for layer_raster, the raster kind of LayerData, holding the CRS code, the name of
 * the table with the raster data and the data extent. All three are non-null columns. getLayerType
 * always reports RASTER, which is how callers holding a LayerData tell it apart from LayerVector.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerRaster.TABLE_NAME)
public class LayerRaster extends LayerData {
    public static final String TABLE_NAME = "layer_raster";
    public static final String CRS = "crs";
    public static final String DATA_TABLE_NAME = "data_table_name";
    public static final String DATA_EXTENT = "data_extent";

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    /**
     * width = 20 caps the column at 20 characters in the schema ORMLite generates.
     */
    @DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false, width = 20)
    private String dataTableName;

    /**
     * The extent is kept as a plain string; nothing here parses it.
     */
    @DatabaseField(columnName = DATA_EXTENT, canBeNull = false)
    private String dataExtent;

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

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.RASTER;
    }

    public String getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(String dataExtent) {
        this.dataExtent = dataExtent;
    }
}
