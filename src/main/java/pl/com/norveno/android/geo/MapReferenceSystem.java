package pl.com.norveno.android.geo;

/**
 * Tiling scheme of a map: its reference system, extents and the resolution of each scale index.
 */
public interface MapReferenceSystem {

	/** Extent of the whole tiling scheme, in map units. */
	MapExtent getFullExtent();

	/** Extent shown by default (the area of interest), in map units. */
	MapExtent getMapExtent();

	int getMaxScaleIndex();

	int getMinScaleDrawing();

	/** Map units per pixel at the given scale index. */
	double getScaleResolution(int scaleIndex);

	int getSRID();

	SpatialReferenceSystem getSRS();

	/** True when tile rows are counted from the bottom of the full extent. */
	boolean getVerticalTilesAlignment();
}
