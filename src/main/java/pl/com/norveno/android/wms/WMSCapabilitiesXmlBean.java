package pl.com.norveno.android.wms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root of a WMS 1.1.1 GetCapabilities response (WMT_MS_Capabilities): the Service that
 * describes the server and the Capability that holds its top Layer.
 */
@Root(name = "WMT_MS_Capabilities", strict = false)
public class WMSCapabilitiesXmlBean {
	@Element(name = "Service")
	private Service service;

	@Element(name = "Capability")
	private Capability capability;

	public Service getService() {
		return service;
	}

	public Capability getCapability() {
		return capability;
	}

	/**
	 * The Service element: the server's title, abstract and address.
	 */
	@Root(name = "Service", strict = false)
	public static class Service {
		@Element(name = "Title")
		private String title;

		@Element(name = "Abstract", required = false)
		private String abstractString;

		@Element(name = "OnlineResource", required = false)
		private OnlineResource onlineResource;

		public String getTitle() {
			return title;
		}

		public String getAbstractString() {
			return abstractString;
		}

		public OnlineResource getOnlineResource() {
			return onlineResource;
		}
	}

	/**
	 * The Capability element, of which only the top Layer is read.
	 */
	@Root(name = "Capability", strict = false)
	public static class Capability {
		@Element(name = "Layer")
		private WMSLayerXmlBean layer;

		public WMSLayerXmlBean getLayer() {
			return layer;
		}
	}
}
