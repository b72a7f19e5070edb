/*
 * Lists the spatial reference systems the map code knows, each with its SRID, unit and full
 * extent, and looks one up by SRID.
 */
package pl.com.norveno.android.geo;

public enum SpatialReferenceSystem {

    /**
     * This extent is 1228800 wide and 860032 - 40832 = 819200 high, a 3:2 rectangle starting at
     * the origin.
     */
    PL1992(2180, SpatialUnit.METER, new MapExtent(
            0, 0, 1228800, 860032 - 40832)),
    OpenStreetMap(3857, SpatialUnit.METER, new MapExtent(
            -20037508.34, -20037508.34, 20037508.34, 20037508.34)),
    /**
     * Same extent as OpenStreetMap; SRSTransformation also maps 900913 to 3857.
     */
    Google(900913, SpatialUnit.METER, new MapExtent(
            -20037508.34, -20037508.34, 20037508.34, 20037508.34)),
    WGS84(4326, SpatialUnit.DEGREE, new MapExtent(
                    -180.0, -90.0, 180.0, 90.0)),
    ETRS89_5(2176, SpatialUnit.METER, new MapExtent(
            5438667.1168, 5568580.0317, 5606974.4722, 6042141.2701)),
    ETRS89_6(2177, SpatialUnit.METER, new MapExtent(
            6390979.5111, 5466989.5093, 6609020.4889, 6078869.0066)),
    ETRS89_7(2178, SpatialUnit.METER, new MapExtent(
            7390450.4069, 5440301.5811, 7609549.5931, 6042141.2701)),
    ETRS89_8(2179, SpatialUnit.METER, new MapExtent(
            8390318.4332, 5432557.9291, 8511699.5509, 6036576.6253)),
    ;

    public final int srid;
    private SpatialUnit unit;
    private MapExtent fullExtent;

    private SpatialReferenceSystem(int srid, SpatialUnit unit, MapExtent fullExtent) {
        this.srid = srid;
        this.unit = unit;
        this.fullExtent = fullExtent;
    }

    public int getSRID() {
        return srid;
    }

    public MapExtent getFullExtent() {
        return this.fullExtent;
    }

    public SpatialUnit getUnit() {
        return unit;
    }

    /**
     * Linear search over all constants; it returns null for an SRID not listed here, e.g. 0 or -1,
     * so callers must check for null before calling getFullExtent.
     */
    public static SpatialReferenceSystem findBySRID(final int srid) {
        for (SpatialReferenceSystem srs : SpatialReferenceSystem.values()) {
            if (srs.srid == srid)
                return srs;
        }
        return null;
    }
}
