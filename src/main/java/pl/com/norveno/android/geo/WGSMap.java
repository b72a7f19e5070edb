/*
 * Describes a WGS84, degree-based map with a fixed full extent, a narrower default map extent and
 * a resolution table with one entry per zoom level from 0 to maxZoomLevel, filled once in the
 * constructor.
 */
package pl.com.norveno.android.geo;

public class WGSMap implements MapReferenceSystem {

    private static final int MIN_SCALE_DRAWING = 5;

    /**
     * Resolution at zoom 0 is 90 / 64 = 1.40625, in the degree units of WGS84.
     */
    private static final double zeroScale = 90.0d / 64.0d;

    private static final MapExtent FULL_EXTENT =
            new ImmutableMapExtent(-180.0, -90.0, 180.0, 90.0);
    private static final MapExtent MAP_EXTENT =
            new ImmutableMapExtent(14.14, 49.03, 24.16, 55.95);
    private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.WGS84;

    private int maxZoomLevel;
    private final double[] scaleResolutions;

    public WGSMap(int maxZoomLevel) {

        this.maxZoomLevel = maxZoomLevel;
        this.scaleResolutions = initResolutions(this.maxZoomLevel);
    }

    /**
     * Each level halves the previous one; with maxZoomLevel 2 the table is {1.40625, 0.703125,
     * 0.3515625}. A maxZoomLevel below -1 gives a negative array size, so the constructor throws.
     */
    private double[] initResolutions(int maxZoomLevel) {
        double[] resolutions = new double[maxZoomLevel + 1];

        for (int zoom = 0; zoom <= maxZoomLevel; zoom++) {
            resolutions[zoom] = zeroScale / Math.pow(2.0, zoom);
        }
        return resolutions;
    }

    @Override
    public MapExtent getFullExtent() {
        return FULL_EXTENT;
    }

    @Override
    public MapExtent getMapExtent() {
        return MAP_EXTENT;
    }

    @Override
    public int getMaxScaleIndex() {
        return maxZoomLevel;
    }

    @Override
    public int getMinScaleDrawing() {
        return MIN_SCALE_DRAWING;
    }

    @Override
    public double getScaleResolution(int scaleIndex) {
        // Indexes outside 0..maxZoomLevel fail with a message naming the upper bound rather than
        // an array index error.
        if (scaleIndex < 0 || scaleIndex > getMaxScaleIndex()) {
            throw new IllegalArgumentException(String.format(
                    "Scale index must be between 0 and %d.", getMaxScaleIndex()));
        }
        return scaleResolutions[scaleIndex];
    }

    @Override
    public int getSRID() {
        return SRS.getSRID();
    }

    @Override
    public SpatialReferenceSystem getSRS() {
        return SRS;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
        return true;
    }
}
