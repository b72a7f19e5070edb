/*
 * Maps wms_server with ORMLite: the server's name, URL and abstract, plus two foreign collections
 * of its layers and reference systems. Each collection is found through the wmsServer field of its
 * child rows.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * A WMS server as its GetCapabilities describes it, with its layers and reference systems.
 */
@DatabaseTable(tableName = WmsServer.TABLE_NAME)
public class WmsServer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "wms_server";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String ABSTRACT_STRING = "abstract_string";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = URL, canBeNull = false)
    private String url;

    /**
     * Optional, and set only through setAbstractString.
     */
    @DatabaseField(columnName = ABSTRACT_STRING)
    private String abstractString;

    /**
     * foreignFieldName must match the field name in WmsServerLayer, not its column name. ORMLite
     * fills this collection when the server is read through its DAO, and it stays null on a server
     * made with new.
     */
    @ForeignCollectionField(foreignFieldName = "wmsServer")
    private ForeignCollection<WmsServerLayer> wmsLayers;

    /**
     * Linked the same way, through the wmsServer field of WmsServerCrs.
     */
    @ForeignCollectionField(foreignFieldName = "wmsServer")
    private ForeignCollection<WmsServerCrs> crsList;

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAbstractString(String abstractString) {
        this.abstractString = abstractString;
    }

    public ForeignCollection<WmsServerLayer> getWmsLayers() {
        return wmsLayers;
    }

    public ForeignCollection<WmsServerCrs> getCrsList() {
        return crsList;
    }
}
