/*
 * Maps the style table with ORMLite: a named SLD document that MapLayer rows refer to by style_id,
 * with both text columns required and the id generated on create.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An SLD document styling one map layer.
 */
@DatabaseTable(tableName = Style.TABLE_NAME)
public class Style implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "style";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SLD_XML = "sld_xml";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    /**
     * NOT NULL, so a Style must have its SLD set before it is created, or the insert fails.
     */
    @DatabaseField(columnName = SLD_XML, canBeNull = false)
    private String sldXml;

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

    public String getSldXml() {
        return sldXml;
    }

    public void setSldXml(String sldXml) {
        this.sldXml = sldXml;
    }
}
