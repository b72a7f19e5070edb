/*
 * Maps layer_wmts with ORMLite as the WMTS kind of LayerData, read only through getters. It holds
 * the service address, layer names, tile matrix set and template, zoom range and reference system.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * A WMTS layer, with the columns that OneToTwoMetaDbConverter creates for layer_wmts.
 */
@DatabaseTable(tableName = LayerWmts.TABLE_NAME)
public class LayerWmts extends LayerData {
    public static final String TABLE_NAME = "layer_wmts";

    /**
     * Column names are written here as literals, so they have to be kept in step with the
     * layer_wmts schema by hand.
     */
    @DatabaseField(columnName = "base_url", canBeNull = false)
    private String baseUrl;

    @DatabaseField(columnName = "services", canBeNull = false)
    private String services;

    @DatabaseField(columnName = "wmts_layers", canBeNull = false)
    private String wmtsLayers;

    @DatabaseField(columnName = "layer_limit_resolutions", canBeNull = false)
    private String layerLimitResolutions;

    @DatabaseField(columnName = "crs", canBeNull = false)
    private int crs;

    /**
     * Every column here is NOT NULL except extra_headers and attribution. Saving a row therefore
     * needs each of the string fields set, while the int fields save 0 when left unset.
     */
    @DatabaseField(columnName = "type", canBeNull = false)
    private int type;

    @DatabaseField(columnName = "zoom_min", canBeNull = false)
    private int zoomMin;

    @DatabaseField(columnName = "zoom_max", canBeNull = false)
    private int zoomMax;

    @DatabaseField(columnName = "extra_headers")
    private String extraHeaders;

    @DatabaseField(columnName = "tile_matrix_set", canBeNull = false)
    private String tileMatrixSet;

    @DatabaseField(columnName = "tile_matrix_template", canBeNull = false)
    private String tileMatrixTemplate;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    /**
     * The column default of 0 means rows inserted without this column have no virtual levels.
     */
    @DatabaseField(columnName = "virtual_levels", canBeNull = false, defaultValue = "0")
    private int virtualLevels;

    public int getCrs() {
        return crs;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getWmtsLayers() {
        return wmtsLayers;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public String getTileMatrixTemplate() {
        return tileMatrixTemplate;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.WMTS;
    }
}
