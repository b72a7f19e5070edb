package pl.com.norveno.android.amldata;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * One row of a layer's attribute table: the values of its columns in column order, with their
 * types.
 */
public class AttributeTableItem {
	private final String tableName;
	private final long rowId;
	private final List<String> fields;
	private final List<String> values;
	private final List<LayerVectorAttributeType> types;

	public AttributeTableItem(String tableName, long rowId, List<String> fields, List<String> values,
			List<LayerVectorAttributeType> types) {
		this.tableName = tableName;
		this.rowId = rowId;
		this.fields = fields;
		this.values = values;
		this.types = types;
	}

	public long getRowId() {
		return rowId;
	}

	public List<String> getValues() {
		return values;
	}

	public List<LayerVectorAttributeType> getTypes() {
		return types;
	}
}
