/*
 * Named string constants for map server type codes, such as RWS, the value the loader compares a
 * server's type against.
 */
package pl.com.norveno.android.mapschema;

public final class MapServerType
{
	public final static String WMS_UNTILED = "WMS_UNTILED";

	public final static String WMS = "WMS";

	public final static String ARS = "ARS";

	public final static String RWS = "RWS";

	public final static String RWS_MEASURE = "RWS_MEASURE";

	public final static String OSM = "OSM";
}
