package pl.com.norveno.android.wms;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A Layer inside the top Layer of the capabilities, with its own child layers if it groups them.
 */
@Root(name = "Layer", strict = false)
public class WMSInnerLayerXmlBean {
	@Element(name = "Title", required = false)
	private String title;

	@Element(name = "Name", required = false)
	private String name;

	@Element(name = "Abstract", required = false)
	private String abstractString;

	@ElementList(inline = true, entry = "Layer", required = false)
	private List<WMSInnerLayerXmlBean> sublayers;

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getAbstractString() {
		return abstractString;
	}

	public List<WMSInnerLayerXmlBean> getSublayers() {
		return sublayers;
	}
}
