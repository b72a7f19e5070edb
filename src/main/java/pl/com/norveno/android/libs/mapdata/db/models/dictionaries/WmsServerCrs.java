/*
 * ORMLite entity for rows of wms_server_crses, each pairing one CRS code with a WmsServer through
 * the wms_server_id foreign key. Since foreignAutoRefresh is set, loading a row also loads its
 * WmsServer.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServerCrs.TABLE_NAME)
public class WmsServerCrs implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_server_crses";
    public static final String LAYER_WMS_ID = "wms_server_id";
    public static final String ID = "id";
    public static final String CRS = "crs";

    /**
     * allowGeneratedIdInsert lets a caller insert a row with an explicit id; otherwise the
     * database assigns one.
     */
    @DatabaseField(generatedId = true, columnName = ID, canBeNull = false, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField(columnName = LAYER_WMS_ID, foreign = true, foreignAutoRefresh = true)
    private WmsServer wmsServer;

    /**
     * Non-null in the schema, so crs must be set before the row is created.
     */
    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }
}
