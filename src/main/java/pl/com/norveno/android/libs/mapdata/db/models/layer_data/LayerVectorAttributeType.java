/*
 * Catalog of the kinds of column a vector layer can hold. Each constant carries a numeric index, a
 * default column name, and flags for editability, general (automatically filled) columns,
 * multimedia and visibility. Static lookups find a constant by index, by default name or by
 * constant name, and classify constants as general, multimedia or geometry.
 * LayerVectorAttributeValue maps the same constants to values, SQL types and lengths.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.Locale;

public enum LayerVectorAttributeType {
    /**
     * Flag order follows the constructor: canBeEdited, generalAttribute, multimedia, visible. For
     * example, PHOTO is editable, not general, multimedia and visible.
     */
    UUID        (1, "guid", false, true, false, false),
    STRING      (2, "string", true, false, false, true),
    INTEGER     (3, "integer", true, false, false, true),
    DOUBLE      (4, "double", true, false, false, true),
    PHOTO       (5, "photo", true, false, true, true),
    MOVIE       (6, "movie", true, false, true, true),
    RECORD      (7, "record", true, false, true, true),
    CREATE_DATE (8, "add_date", false, true, false, false),
    MOD_DATE    (9, "mod_date", true, true, false, false),
    USER        (10, "user_name", false, true, false, false),
    /**
     * All five geometry constants share GEOMETRY_ATTRIBUTE as their default name, so default-name
     * lookups cannot tell them apart.
     */
    POINT       (11, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    MULTIPOLYGON(12, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    MULTILINESTRING(13, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    POLYGON     (14, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    LINESTRING  (15, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    DATE        (16, "date", true, false, false, true);

    public final String defaultName;
    public final boolean canBeEdited;
    public final boolean isMultimedia;
    public final boolean generealAttribute;
    public final boolean visible;
    public final int index;

    /**
     * The parameter order differs from the field declaration order, so new constants must follow
     * this signature, not the field list.
     */
    LayerVectorAttributeType(int index, String defaultName, boolean canBeEdited, boolean generalAttribute, boolean multimedia, boolean visible) {
        this.canBeEdited = canBeEdited;
        this.isMultimedia = multimedia;
        this.defaultName = defaultName;
        this.index = index;
        this.generealAttribute = generalAttribute;
        this.visible = visible;
    }

    /**
     * Linear scan over the constants: index 16 gives DATE, while 0 or 17 throws
     * IllegalArgumentException.
     */
    public static final LayerVectorAttributeType getAttibuteType(int index) {
        for (LayerVectorAttributeType lvat : values()) {
            if (lvat.index == index) {
                return lvat;
            }
        }
        throw new IllegalArgumentException("No such attribute with index: "+String.valueOf(index));
    }

    public static final LayerVectorAttributeType getByDefaultName(String name) {
        // geometry types all share one default name, so they are skipped
        for (LayerVectorAttributeType lvat : values()) {
            // Matching ignores case, so "ADD_DATE" finds CREATE_DATE. A null name matches nothing
            // and yields null.
            if (!lvat.defaultName.equals(LayerVectorAttribute.GEOMETRY_ATTRIBUTE) && lvat.defaultName.equalsIgnoreCase(name))
                return lvat;
        }
        return null;
    }

    /**
     * Compares the column name with every default name, including geometry names and non-general
     * types. So a column named "Geometry" or "string" also returns true, and a null column name
     * returns false.
     */
    public static final boolean isGeneralAttribute(LayerVectorAttribute attribute) {
        for (LayerVectorAttributeType lvat : values()) {
            if (lvat.defaultName.equalsIgnoreCase(attribute.getColumnName()))
                return true;
        }
        return false;
    }

    /**
     * Builds a new list each call, in declaration order; with the current flags it holds UUID,
     * CREATE_DATE, MOD_DATE and USER.
     */
    public static final ArrayList<LayerVectorAttributeType> getGeneralAttributes() {
        ArrayList<LayerVectorAttributeType> generealAttributes = new ArrayList<LayerVectorAttributeType>();
        for (LayerVectorAttributeType lvat : values()) {
            if (lvat.generealAttribute)
                generealAttributes.add(lvat);
        }
        return generealAttributes;
    }

    /**
     * Lists the same three constants whose isMultimedia flag is true; adding a multimedia type
     * means updating both.
     */
    public static final boolean isMultimediaAttribute(LayerVectorAttributeType attribute) {
        return attribute.equals(PHOTO) || attribute.equals(MOVIE) || attribute.equals(RECORD);
    }

    /**
     * Covers exactly the five constants whose default name is GEOMETRY_ATTRIBUTE.
     */
    public static final boolean isGeometryAttribute(LayerVectorAttributeType attribute) {
        return attribute.equals(POINT) || attribute.equals(LINESTRING) || attribute.equals(POLYGON) ||
                attribute.equals(MULTILINESTRING) || attribute.equals(MULTIPOLYGON);
    }

    /**
     * Matches the constant name after uppercasing with Locale.ENGLISH, so "multipolygon" gives
     * MULTIPOLYGON whatever the device locale is. A null name throws NullPointerException and an
     * unknown name throws IllegalArgumentException.
     */
    public static final LayerVectorAttributeType getAttr(String name) {
        for (LayerVectorAttributeType type : LayerVectorAttributeType.values()) {
            if (type.toString().equals(name.toUpperCase(Locale.ENGLISH)))
                return type;
        }
        throw new IllegalArgumentException("No such attribute type: " +name);
    }
}
