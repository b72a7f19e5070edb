package pl.com.norveno.android.amldata;

import java.util.List;

/**
 * An attribute of a layer as the meta database (table attribute) describes it.
 */
public class MetaAttribute {
	public final String attrName;
	public final String description;
	public final String attrType;
	/**
	 * "true" when the column may hold NULL.
	 */
	public final String nillable;
	/**
	 * Allowed values, null when any value is allowed.
	 */
	public final List<String> dictionaryValues;
	public final boolean nonEditable;

	public MetaAttribute(String attrName, String description, String attrType, String nillable,
			List<String> dictionaryValues, boolean nonEditable) {
		this.attrName = attrName;
		this.description = description;
		this.attrType = attrType;
		this.nillable = nillable;
		this.dictionaryValues = dictionaryValues;
		this.nonEditable = nonEditable;
	}
}
