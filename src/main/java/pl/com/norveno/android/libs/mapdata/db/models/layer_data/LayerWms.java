/*
 * Maps layer_wms with ORMLite: the server, the comma separated names of its layers, and the
 * reference system to request them in.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

/**
 * A WMS layer: the comma separated layers of one server, requested in one reference system.
 */
@DatabaseTable(tableName = LayerWms.TABLE_NAME)
public class LayerWms extends LayerData {
    public static final String TABLE_NAME = "layer_wms";
    public static final String WMS_SERVER_ID = "wms_server_id";
    public static final String LAYER_LIST = "layer_list";
    public static final String CRS = "crs";

    /**
     * Required. With foreignAutoRefresh, each LayerWms read from the database also loads the full
     * WmsServer row, so getWmsServer gives its name and URL without another query.
     */
    @DatabaseField(columnName = WMS_SERVER_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private WmsServer wmsServer;

    /**
     * Kept as one string exactly as written, and this class does no splitting on commas.
     */
    @DatabaseField(columnName = LAYER_LIST, canBeNull = false)
    private String layerList;

    @DatabaseField(columnName = CRS, canBeNull = false)
    private int crs;

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public String getLayerList() {
        return layerList;
    }

    public void setLayerList(String layerList) {
        this.layerList = layerList;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.WMS;
    }
}
