/*
 * Maps layer_vector_attribute_dict with ORMLite: each row pairs one required value with the
 * LayerVectorAttribute it belongs to.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * One allowed value of a vector layer attribute.
 */
@DatabaseTable(tableName = LayerVectorAttributeDict.TABLE_NAME)
public class LayerVectorAttributeDict implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "layer_vector_attribute_dict";
    public static final String ID = "id";
    public static final String LAYER_VECTOR_ATTRIBUTE_ID = "layer_vector_attribute_id";
    public static final String VALUE = "value";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    /**
     * A NOT NULL foreign key without foreignAutoRefresh, so a row read from the database carries a
     * LayerVectorAttribute with only its id filled.
     */
    @DatabaseField(columnName = LAYER_VECTOR_ATTRIBUTE_ID, foreign = true, canBeNull = false)
    private LayerVectorAttribute layerVectorAttribute;

    /**
     * Required, so each row must carry a value when created.
     */
    @DatabaseField(columnName = VALUE, canBeNull = false)
    private String value;

    @Override
    public Integer getId() {
        return id;
    }
}
