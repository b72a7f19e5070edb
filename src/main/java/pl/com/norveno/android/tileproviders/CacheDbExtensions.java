package pl.com.norveno.android.tileproviders;

/**
 * File name endings of the tile cache databases, each appended to the cache path.
 */
public enum CacheDbExtensions {
	AML("_aml.sqlite"),
	ARS("_ars.sqlite"),
	OSM("_osm.sqlite"),
	WMS("_wms.sqlite");

	public final String dbExtension;

	CacheDbExtensions(String dbExtension) {
		this.dbExtension = dbExtension;
	}
}
