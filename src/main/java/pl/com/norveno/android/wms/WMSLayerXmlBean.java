/*
 * Maps the top Layer element of a capabilities document for Simple XML's Persister, and strict =
 * false lets child elements with no matching field be skipped without error. GetCapabilitiesParser
 * reads its title, name, abstract, child layers and CRS list.
 */
package pl.com.norveno.android.wms;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "Layer", strict = false)
public class WMSLayerXmlBean {
	/**
	 * Title is required, so a Layer without one makes the read fail, which the parser reports as
	 * an error.
	 */
	@Element(name = "Title")
	private String title;

	@Element(name = "Name", required = false)
	private String name;

	@Element(name = "Abstract", required = false)
	private String abstractString;

	/**
	 * Inline, so the direct child Layer elements are collected without a wrapper element. A top
	 * Layer without children keeps the empty list.
	 */
	@ElementList(inline = true, entry = "Layer", required = false)
	private List<WMSInnerLayerXmlBean> layers = new ArrayList<WMSInnerLayerXmlBean>();

	/**
	 * The union gathers CRS and SRS entries into one list, whichever form the document uses. With
	 * neither present the field stays null because it has no initializer.
	 */
	@ElementListUnion({ @ElementList(inline = true, required = false, name = "CRS", entry = "CRS", type = String.class),
			@ElementList(inline = true, required = false, name = "SRS", entry = "SRS", type = String.class) })
	private List<String> supportedCrs;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbstractString() {
		return abstractString;
	}

	public void setAbstractString(String abstractString) {
		this.abstractString = abstractString;
	}

	public List<WMSInnerLayerXmlBean> getLayers() {
		return layers;
	}

	public void setLayers(List<WMSInnerLayerXmlBean> layers) {
		this.layers = layers;
	}

	public List<String> getSupportedCrs() {
		return supportedCrs;
	}

	public void setSupportedCrs(List<String> supportedCrs) {
		this.supportedCrs = supportedCrs;
	}

}
