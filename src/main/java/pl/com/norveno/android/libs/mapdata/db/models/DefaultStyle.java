/*
 * Maps one row of default_style through ORMLite: a bundled SLD with a name, a description and the
 * layer name it is offered for. Getters are exposed only for the id, description, name and SLD.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A bundled style offered for layers of one name (the columns OneToTwoMetaDbConverter creates).
 */
@DatabaseTable(tableName = DefaultStyle.TABLE_NAME)
public class DefaultStyle implements IdentifiableDbObject<Integer> {
    public static final String TABLE_NAME = "default_style";
    public static final String ID = "id";
    public static final String DESCRIPTION = "description";
    public static final String REQUIRED_ATTRIBUTE = "required_attribute";
    public static final String LAYER_NAME = "layer_name";
    public static final String SLD_XML = "sld_xml";
    public static final String NAME = "name";

    /**
     * ORMLite lets the database assign the id on create, unless a nonzero id is already set, which
     * allowGeneratedIdInsert then inserts as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    private String description;

    /**
     * The one column of this table that may be NULL.
     */
    @DatabaseField(columnName = REQUIRED_ATTRIBUTE)
    private String requiredAttribute;

    @DatabaseField(columnName = LAYER_NAME, canBeNull = false)
    private String layerName;

    @DatabaseField(columnName = SLD_XML, canBeNull = false)
    private String sldXml;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @Override
    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getSldXml() {
        return sldXml;
    }
}
