/*
 * Maps style_resource with ORMLite: a file keyed by its name and stored as a BLOB.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named file (e.g. a point symbol image) that styles refer to by name.
 */
@DatabaseTable(tableName = StyleResource.TABLE_NAME)
public class StyleResource implements IdentifiableDbObject<String> {
    public static final String TABLE_NAME = "style_resource";
    public static final String NAME = "name";
    public static final String DATA = "data";

    /**
     * id=true makes the name itself the primary key, so the caller supplies it and a second create
     * with the same name fails.
     */
    @DatabaseField(id = true, columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = DATA, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    @Override
    public String getId() {
        return name;
    }
}
