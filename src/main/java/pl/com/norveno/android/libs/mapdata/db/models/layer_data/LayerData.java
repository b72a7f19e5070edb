package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * The type-specific data of a Layer, one table per layer type; the Layer row points at it by
 * type and layer_data_id.
 */
public abstract class LayerData implements IdentifiableDbObject<Integer> {
    public static final String ID = "id";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @Override
    public Integer getId() {
        return id;
    }

    public abstract Layer.LayerType getLayerType();

    /**
     * Stores a Layer of this data's type pointing at this (already stored) row.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper helper, String name) throws SQLException {
        Layer layer = new Layer();
        layer.setLayerDataId(id);
        layer.setType(getLayerType().toString());
        layer.setName(name);
        layer.setData(this);
        helper.getDaoFor(Layer.class).create(layer);
        return layer;
    }
}
