/*
 * Maps the map table with ORMLite: a named, ordered map with an integer reference system, an
 * optional description and attribution, and an alterable flag that has no setter.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A map: a named set of layers (MapLayer rows) shown in one reference system.
 */
@DatabaseTable(tableName = Map.TABLE_NAME)
public class Map implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "map";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String CRS = "crs";
    public static final String ATTRIBUTION = "attribution";
    public static final String ORDER_KEY = "order_key";
    public static final String ALTERABLE = "alterable";

    /**
     * The database assigns the id on create, unless a nonzero id is already set, which
     * allowGeneratedIdInsert then inserts as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = DESCRIPTION)
    private String description;

    /**
     * Stored as a plain int and NOT NULL, so a map saved without setCrs stores 0.
     */
    @DatabaseField(columnName = CRS, canBeNull = false)
    private int crs;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    /**
     * Also NOT NULL with a Java default of 0, so maps created without setOrderKey all share order
     * 0 and their relative order is left to whatever sorts them.
     */
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    /**
     * Has no setter, so every Map built in code stays alterable when saved.
     */
    @DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
    private boolean alterable = true;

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

    public String getDescription() {
        return description;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isAlterable() {
        return alterable;
    }
}
