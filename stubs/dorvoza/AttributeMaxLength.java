/* Stand-in for dorvoza.AttributeMaxLength of the JNI SQLite wrapper: the DBF width wanted for one column of a shapefile export. */
package dorvoza;

public class AttributeMaxLength {

	private final String columnName;

	private final int maxLength;

	public AttributeMaxLength(String columnName, int maxLength) {
		this.columnName = columnName;
		this.maxLength = maxLength;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
