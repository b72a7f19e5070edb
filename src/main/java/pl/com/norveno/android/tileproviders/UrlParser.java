package pl.com.norveno.android.tileproviders;

/**
 * The zoom and column/row of a tile, read from its address "TYPE/zoom/x/y" (e.g. "MAP/3/5/7") or
 * given with the provider type.
 */
public class UrlParser {

	private final long zoom;

	private final long tileX;

	private final long tileY;

	public UrlParser(String urlMapType, int zoom, int tileX, int tileY) {
		this.zoom = zoom;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/**
	 * Reads the last three parts, so any prefix before them is allowed.
	 */
	public UrlParser(String url) {
		String[] parts = url.split("/");
		if (parts.length < 3) {
			throw new IllegalArgumentException("Not a tile url: " + url);
		}
		zoom = Long.parseLong(parts[parts.length - 3]);
		tileX = Long.parseLong(parts[parts.length - 2]);
		tileY = Long.parseLong(parts[parts.length - 1]);
	}

	public long getZoom() {
		return zoom;
	}

	public long getTileX() {
		return tileX;
	}

	public long getTileY() {
		return tileY;
	}
}
