package pl.com.norveno.android.amldata;

/**
 * A map as the meta database (table map) describes it.
 */
public class MetaMapData {
	public final int mapId;
	public final String mapName;
	public final String description;
	public final String attribution;

	public MetaMapData(int mapId, String mapName, String description, String attribution) {
		this.mapId = mapId;
		this.mapName = mapName;
		this.description = description;
		this.attribution = attribution;
	}
}
