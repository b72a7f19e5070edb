/*
 * Maps the map_layer table, which joins a map, a layer and a style with per-map display settings.
 * The three foreign columns hold ids, and foreignAutoRefresh makes each query on this table also
 * load the referenced Map, Layer and Style rows.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A layer as one map shows it: its own name, drawing order, visibility, opacity and style.
 */
@DatabaseTable(tableName = MapLayer.TABLE_NAME)
public class MapLayer implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "map_layer";
    public static final String ID = "id";
    public static final String MAP_ID = "map_id";
    public static final String LAYER_ID = "layer_id";
    public static final String STYLE_ID = "style_id";
    public static final String NAME = "name";
    public static final String ORDER_KEY = "order_key";
    public static final String VISIBLE = "visible";
    public static final String OPACITY = "opacity";
    public static final String ALTERABLE = "alterable";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    /**
     * Null for a measurement layer, which belongs to no map.
     */
    @DatabaseField(columnName = MAP_ID, foreign = true, foreignAutoRefresh = true)
    private Map map;

    /**
     * Not declared canBeNull=false, so the schema allows a map layer without a layer, and code
     * reading getLayer has to handle null.
     */
    @DatabaseField(columnName = LAYER_ID, foreign = true, foreignAutoRefresh = true)
    private Layer layer;

    /**
     * Null when no style is set: a null field is saved as a NULL style_id and read back as null.
     */
    @DatabaseField(columnName = STYLE_ID, foreign = true, foreignAutoRefresh = true)
    private Style style;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    /**
     * Drawing order within the map. It is NOT NULL with a Java default of 0, so a layer keeps
     * order 0 unless setOrderKey places it among the others.
     */
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    /**
     * The column default and the initializer agree, so both new rows and new objects start
     * visible.
     */
    @DatabaseField(columnName = VISIBLE, canBeNull = false, defaultValue = "1")
    private boolean visible = true;

    /**
     * 0 (transparent) to 100 (opaque).
     */
    @DatabaseField(columnName = OPACITY, canBeNull = false, defaultValue = "100")
    private int opacity = 100;

    /**
     * Same default of true in the column and in Java, as for visibility.
     */
    @DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
    private boolean alterable = true;

    @Override
    public Integer getId() {
        return id;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOpacity() {
        return opacity;
    }

    /**
     * Stores the value unchecked, so keeping it within 0 to 100 is left to the caller.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }
}
