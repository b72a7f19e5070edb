/*
 * ORMLite entity for layer_vector_attribute, where each row describes one column of a vector
 * layer's data table: its column name, display name, type, length, position and visibility. Each
 * row links back to its LayerVector and can own a collection of LayerVectorAttributeDict entries.
 * type holds a LayerVectorAttributeType constant name, which getTypeEnum turns back into the enum.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = LayerVectorAttribute.TABLE_NAME)
public class LayerVectorAttribute implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "layer_vector_attribute";
    public static final String ID = "id";
    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    public static final String COLUMN_NAME = "column_name";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String LENGTH = "length";
    public static final String ORDER_KEY = "order_key";
    public static final String VISIBLE = "visible";
    /**
     * Fixed column names for a data table's primary key and geometry. GEOMETRY_ATTRIBUTE is also
     * the default name shared by all geometry types in LayerVectorAttributeType.
     */
    public static final String PKEY_ATTRIBUTE = "PK_UID";
    public static final String GEOMETRY_ATTRIBUTE = "Geometry";
    /**
     * Default length for text-like types in LayerVectorAttributeValue.getAttributeDefaultLength.
     */
    public static final int MAX_STRING_LENGTH = 254;

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVector layerVector;

    @DatabaseField(columnName = COLUMN_NAME, canBeNull = false, width = 20)
    private String columnName;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = TYPE, canBeNull = false, width = 20)
    private String type;

    @DatabaseField(columnName = LENGTH)
    private int length;

    /**
     * Sort key used by LayerVector.attributes, so it sets the order in which a layer's columns are
     * listed.
     */
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    /**
     * New objects start visible; DataType.BOOLEAN fixes how ORMLite persists the flag.
     */
    @DatabaseField(columnName = VISIBLE, dataType = DataType.BOOLEAN)
    private boolean visible = true;

    /**
     * foreignFieldName must equal the name of the field in LayerVectorAttributeDict that
     * references this class; renaming that field breaks loading of the collection.
     */
    @ForeignCollectionField(foreignFieldName = "layerVectorAttribute")
    private ForeignCollection<LayerVectorAttributeDict> dictionary;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getType() {
        return type;
    }

    /**
     * Enum.valueOf is exact and case-sensitive: "STRING" works, "string" throws
     * IllegalArgumentException and a null type throws NullPointerException.
     * LayerVectorAttributeType.getAttr uppercases first.
     */
    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.valueOf(getType());
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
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

    public ForeignCollection<LayerVectorAttributeDict> getDictionary() {
        return dictionary;
    }

    public void setDictionary(ForeignCollection<LayerVectorAttributeDict> dictionary) {
        this.dictionary = dictionary;
    }
}
