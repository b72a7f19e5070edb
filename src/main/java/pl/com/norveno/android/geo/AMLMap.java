package pl.com.norveno.android.geo;

/**
 * Tiling scheme of EPSG:2180 (PL-1992) maps: the full extent is 3 x 2 tiles of 256 pixels at
 * scale index 0 and each index halves the resolution of the previous one.
 */
public class AMLMap implements MapReferenceSystem {

	private static final int MIN_SCALE_DRAWING = 5;
	/** Resolution (metres per pixel) at scale index 0: 1600 * 256 * 3 = 1228800. */
	private static final double zeroScale = 1600.0;
	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.PL1992;
	private static final MapExtent FULL_EXTENT = new ImmutableMapExtent(0, 0, 1228800, 819200);
	/** Poland. */
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(140000, 120000, 880000, 790000);

	private final int maxZoomLevel;
	private final double[] scaleResolutions;

	public AMLMap(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
		scaleResolutions = new double[maxZoomLevel + 1];
		for (int i = 0; i <= maxZoomLevel; i++) {
			scaleResolutions[i] = zeroScale / Math.pow(2, i);
		}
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
		if (scaleIndex < 0 || scaleIndex > maxZoomLevel) {
			throw new IndexOutOfBoundsException(String.format(
					"Scale index must be between 0 and %d.", maxZoomLevel));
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
