package pl.com.norveno.android.libs.mapdata.tiles;

/**
 * Address of one map tile: zoom (scale index) and column/row in that zoom's grid. Tiles order by
 * zoom, then row, then column.
 */
public class TileUrl implements Comparable<TileUrl> {

	private static final int COORD_BITS = 28;

	private final int zoom;

	private final int tileX;

	private final int tileY;

	public TileUrl(int zoom, int tileX, int tileY) {
		this.zoom = zoom;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public int getZoom() {
		return zoom;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	/**
	 * One number for the tile, unique while column and row stay below 2^28.
	 */
	public Long getTileId() {
		return ((long) zoom << (2 * COORD_BITS)) | ((long) tileY << COORD_BITS) | tileX;
	}

	@Override
	public int compareTo(TileUrl other) {
		return getTileId().compareTo(other.getTileId());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TileUrl)) {
			return false;
		}
		TileUrl other = (TileUrl) o;
		return zoom == other.zoom && tileX == other.tileX && tileY == other.tileY;
	}

	@Override
	public int hashCode() {
		return getTileId().hashCode();
	}

	@Override
	public String toString() {
		return zoom + "/" + tileX + "/" + tileY;
	}
}
