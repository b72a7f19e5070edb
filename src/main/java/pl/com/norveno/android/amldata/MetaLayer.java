package pl.com.norveno.android.amldata;

import java.util.List;

/**
 * A layer as the meta database (table layer) describes it, with its attributes.
 */
public class MetaLayer {
	public final String layerName;
	public final String layerType;
	public final String description;
	/**
	 * "EPSG:nnnn".
	 */
	public final String crs;
	private final List<MetaAttribute> attributes;

	public MetaLayer(String layerName, String layerType, String description, String crs, List<MetaAttribute> attributes) {
		this.layerName = layerName;
		this.layerType = layerType;
		this.description = description;
		this.crs = crs;
		this.attributes = attributes;
	}

	public List<MetaAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * The attribute of that name, null if the layer has none.
	 */
	public MetaAttribute findAttribute(String attrName, boolean ignoreCase) {
		for (MetaAttribute attribute : attributes) {
			if (ignoreCase ? attribute.attrName.equalsIgnoreCase(attrName) : attribute.attrName.equals(attrName)) {
				return attribute;
			}
		}
		return null;
	}
}
