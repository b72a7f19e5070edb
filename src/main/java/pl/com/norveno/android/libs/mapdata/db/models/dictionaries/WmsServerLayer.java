/*
 * Maps wms_server_layer with ORMLite: one layer offered by a server, with its name and an optional
 * title and abstract, linked back to the server by wms_server_id.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * One layer that a WmsServer offers.
 */
@DatabaseTable(tableName = WmsServerLayer.TABLE_NAME)
public class WmsServerLayer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_server_layer";
    public static final String ID = "id";
    public static final String WMS_SERVER_ID = "wms_server_id";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String ABSTRACT_STRING = "abstract_string";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    /**
     * Without foreignAutoRefresh, a layer read from the database gets a WmsServer with only its id
     * filled. setWmsServer has to be called before create so that the row joins that server's
     * wmsLayers collection.
     */
    @DatabaseField(columnName = WMS_SERVER_ID, foreign = true)
    private WmsServer wmsServer;

    /**
     * The name is required, while title and abstract may be NULL.
     */
    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = TITLE)
    private String title;

    @DatabaseField(columnName = ABSTRACT_STRING)
    private String abstractString;

    @Override
    public Integer getId() {
        return id;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAbstractString(String abstractString) {
        this.abstractString = abstractString;
    }
}
