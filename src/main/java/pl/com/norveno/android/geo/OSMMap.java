/*
 * Describes a map reference system with zoom levels 0 to maxZoomLevel, each level halving the
 * previous level's resolution, plus fixed full and map extents. The constructor precomputes the
 * resolutions once, and getScaleResolution looks them up by index.
 */
package pl.com.norveno.android.geo;

public final class OSMMap implements MapReferenceSystem {
    // Resolution (map units per pixel) at zoom level 0.
    private final static double zeroScale = 156543.0339;
    private final static MapExtent FULL_EXTENT = new ImmutableMapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34);
    private final static MapExtent MAP_EXTENT = new ImmutableMapExtent(1563079, 6274193, 2680894, 7377332);
    private final static int MIN_SCALE_DRAWING = 5;
    private final SpatialReferenceSystem srs;
    private int maxZoomLevel;
    private final double[] scaleResolutions;

    public OSMMap(SpatialReferenceSystem srs, int maxZoomLevel) {
        this.srs = srs;
        this.maxZoomLevel = maxZoomLevel;
        scaleResolutions = initResolutions(this.maxZoomLevel);
    }

    private double[] initResolutions(int maxZoomLevel) {
        // One entry per zoom level, level 0 included. Example: level 1 gives 156543.0339 / 2 =
        // 78271.51695 and level 2 gives 39135.758475 units per pixel.
        double[] resolutions = new double[maxZoomLevel + 1];

        for (int i = 0; i <= maxZoomLevel; i++) {
            resolutions[i] = zeroScale / Math.pow(2, i);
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
        // Indices outside 0..maxZoomLevel throw instead of reading past the precomputed array.
        if (scaleIndex < 0
                || scaleIndex > maxZoomLevel) {
            throw new IndexOutOfBoundsException(
                    String.format("Scale index must be between 0 and %d.",
                            maxZoomLevel));
        } else {
            return scaleResolutions[scaleIndex];
        }
    }

    @Override
    public int getSRID() {
        return srs.getSRID();
    }

    @Override
    public SpatialReferenceSystem getSRS() {
        return srs;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
        return false;
    }
}
