package pl.com.norveno.android.wms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An OnlineResource element: its xlink:href is the address of the server.
 */
@Root(name = "OnlineResource", strict = false)
public class OnlineResource {
	@Attribute(name = "href", required = false)
	private String dataUrl;

	public String getDataUrl() {
		return dataUrl;
	}
}
