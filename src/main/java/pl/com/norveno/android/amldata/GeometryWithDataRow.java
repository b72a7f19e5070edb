package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.LinkedHashMap;

/**
 * A feature read from a vector table: its geometry, row id and column values as text.
 */
public class GeometryWithDataRow {
	public final Geometry geometry;
	public final long rowId;
	public final String tableName;
	private final LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

	public GeometryWithDataRow(Geometry geometry, long rowId, String tableName) {
		this.geometry = geometry;
		this.rowId = rowId;
		this.tableName = tableName;
	}

	public void addColumn(String name, String value) {
		columns.put(name, value);
	}

	/**
	 * Null when the row has no such column or its value is NULL.
	 */
	public String getColumnValue(String name) {
		return columns.get(name);
	}
}
