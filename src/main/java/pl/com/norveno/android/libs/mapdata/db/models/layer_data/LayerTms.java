/*
 * Maps layer_tms with ORMLite and answers what a tile loader asks of it. It gives the request
 * headers to send, and tells whether a zoom level is served directly, cut from zoom_max or out of
 * range.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedHashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * A tile service layer: a URL template with {z}, {x} and {y}. Type 2 counts rows from the bottom
 * (TMS), other types from the top (XYZ). Zoom levels above zoom_max, up to virtual_levels more,
 * are cut from tiles of zoom_max.
 */
@DatabaseTable(tableName = LayerTms.TABLE_NAME)
public class LayerTms extends LayerData {
    public static final String TABLE_NAME = "layer_tms";
    public static final String URL = "url";
    public static final String CRS = "crs";
    public static final String TYPE = "type";
    public static final String ZOOM_MIN = "zoom_min";
    public static final String ZOOM_MAX = "zoom_max";
    public static final String EXTRA_HEADERS = "extra_headers";
    public static final String ATTRIBUTION = "attribution";
    public static final String VIRTUAL_LEVELS = "virtual_levels";

    /**
     * An HTTP header sent with each tile request.
     */
    public static class TmsExtraHeader {
        private final String headerName;
        private final String headerValue;

        public TmsExtraHeader(String headerName, String headerValue) {
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }
    }

    @DatabaseField(columnName = URL, canBeNull = false)
    private String url;

    @DatabaseField(columnName = CRS, canBeNull = false)
    private int crs;

    /**
     * Declared Integer but NOT NULL, so a null type makes the save fail instead of storing a
     * default.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false)
    private Integer type;

    @DatabaseField(columnName = ZOOM_MIN, canBeNull = false)
    private int zoomMin;

    @DatabaseField(columnName = ZOOM_MAX, canBeNull = false)
    private int zoomMax;

    /**
     * One "Name: value" header a line.
     */
    @DatabaseField(columnName = EXTRA_HEADERS)
    private String extraHeaders;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    @DatabaseField(columnName = VIRTUAL_LEVELS, canBeNull = false, defaultValue = "0")
    private int virtualLevels;

    public String getUrl() {
        return url;
    }

    public int getCrs() {
        return crs;
    }

    public Integer getType() {
        return type;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public String getAttribution() {
        return attribution;
    }

    /**
     * The LinkedHashSet keeps header order. TmsExtraHeader has no equals, so repeated lines stay
     * as separate entries.
     */
    public Set<TmsExtraHeader> getExtraHeadersAsSet() {
        Set<TmsExtraHeader> headers = new LinkedHashSet<TmsExtraHeader>();
        if (extraHeaders != null) {
            for (String line : extraHeaders.split("\n")) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines with no colon or an empty name. Only the first colon
                // splits, so "X-Key: a:b" gives name "X-Key" and value "a:b", and trim also drops
                // a trailing carriage return.
                if (colon > 0) {
                    headers.add(new TmsExtraHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
        }
        return headers;
    }

    public boolean isVirtualLevel(int zoom) {
        // With zoom_max 18 and virtual_levels 2, zooms 19 and 20 are virtual, 18 is served
        // directly, and 21 is neither.
        return zoom > zoomMax && zoom <= zoomMax + virtualLevels;
    }

    public boolean zoomLevelExeedsRange(int zoom) {
        // With zoom_min 3, zoom_max 18 and virtual_levels 2, zooms below 3 or above 20 are out of
        // range. With no virtual levels the range is zoom_min to zoom_max.
        return zoom < zoomMin || zoom > zoomMax + virtualLevels;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.TMS;
    }
}
