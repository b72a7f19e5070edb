/*
 * Static helpers keyed on LayerVectorAttributeType. They give the value written automatically into
 * a general column, the SQL column type used when the data table is created, and the default
 * column length. Any type a switch does not list gets an empty string or 0.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class LayerVectorAttributeValue {
    /**
     * Formatted timestamps are always 19 characters, such as 2000-01-31 23:59:59, which matches
     * the default length of 19 for the date types.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * uuid matters only for UUID, where a non-empty value is kept so an existing identifier
     * survives. STRING, DATE, the geometry types and the multimedia types all get "".
     */
    public static String getAttributeValue(LayerVectorAttributeType attributeType, String uuid) {
        String val;
        switch(attributeType) {
            case USER:
                val = "public";
                break;
            case MOD_DATE:
                // A new SimpleDateFormat on each call avoids sharing that non-thread-safe class.
                // The timestamp uses the device's current time in its default time zone.
                val = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
                break;
            case CREATE_DATE:
                val = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
                break;
            case UUID:
                // A null or empty uuid gets a random UUID string, which is 36 characters long.
                val = StringUtils.isNullOrEmpty(uuid) ? java.util.UUID.randomUUID().toString() : uuid;
                break;
            default:
                val = "";
        }
        return val;
    }

    /**
     * DATE is not listed, so it falls to the default and returns an empty type string.
     */
    public static String getAttributeDbType(LayerVectorAttributeType attributeType) {
        String type;
        switch (attributeType) {
            case CREATE_DATE:
            case MOD_DATE:
            case USER:
            case PHOTO:
            case MOVIE:
            case RECORD:
            case STRING:
                type = "TEXT";
                break;
            case INTEGER:
                type = "INTEGER";
                break;
            case DOUBLE:
                type = "REAL";
                break;
            case POINT:
                type = "POINT";
                break;
            case MULTIPOLYGON:
                type = "MULTIPOLYGON";
                break;
            // Single polygons and linestrings get the MULTI column types, so one column type holds
            // both single and multi geometries.
            case POLYGON:
                type = "MULTIPOLYGON";
                break;
            case LINESTRING:
                type = "MULTILINESTRING";
                break;
            case MULTILINESTRING:
                type = "MULTILINESTRING";
                break;
            case UUID:
                // UNIQUE makes the database reject a second row with the same uuid value.
                type = "TEXT UNIQUE";
                break;
            default:
                type = "";
        }
        return type;
    }

    /**
     * 19 fits the timestamp format, 36 fits a UUID string, and text types get MAX_STRING_LENGTH
     * (254). Geometry types and DATE fall to 0.
     */
    public static int getAttributeDefaultLength(LayerVectorAttributeType attributeType) {
        int length;
        switch (attributeType) {
            case CREATE_DATE:
            case MOD_DATE:
                length = 19;
                break;
            case USER:
            case PHOTO:
            case MOVIE:
            case RECORD:
            case STRING:
                length = LayerVectorAttribute.MAX_STRING_LENGTH;
                break;
            case INTEGER:
                length = 9;
                break;
            case DOUBLE:
                length = 13;
                break;
            case UUID:
                length = 36;
                break;
            default:
                length = 0;
        }
        return length;
    }
}
