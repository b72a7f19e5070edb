/* Stand-in for dorvoza.TileImageType of the JNI SQLite wrapper: the image format of raster tiles. */
package dorvoza;

public enum TileImageType {
	PNG(0),
	JPEG(1);

	private final int underlayingType;

	TileImageType(int underlayingType) {
		this.underlayingType = underlayingType;
	}

	public int getUnderlayingType() {
		return underlayingType;
	}
}
