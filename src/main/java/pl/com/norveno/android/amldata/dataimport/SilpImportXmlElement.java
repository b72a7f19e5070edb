/*
 * Names of the elements and attributes in the SILP table import XML. The import tasks read
 * attributes and match tags through these shared strings.
 */
package pl.com.norveno.android.amldata.dataimport;

public final class SilpImportXmlElement {

	public static final String silp_table_import_tag = "silp_table_import";
	public static final String full_copy_tag = "full_copy";
	public static final String copy_if_not_exists_tag = "copy_if_not_exists";
	/**
	 * The partial-copy task passes this name to require to check the closing tag.
	 */
	public static final String partial_copy_with_int_num_columns_tag = "partial_copy_with_int_num_columns";
	public static final String full_copy_with_int_num_columns_tag = "full_copy_with_int_num_columns";
	public static final String copy_with_int_num_columns_if_not_exists_tag = "copy_with_int_num_columns_if_not_exists";

	public static final String int_num_column_tag = "int_num_column";

	public static final String name_attribute = "name";
	public static final String table_name_attribute = "table_name";
	public static final String int_num_columns_attribute = "int_num_columns";
	public static final String first_column_name_attribute = "first_column_name";
	public static final String second_column_name_attribute = "second_column_name";
	/**
	 * The partial-copy task reads date_column, common_field, arodes_field, based_on and only_year.
	 * It substitutes the first four into its SQL template and reads only_year as a boolean.
	 */
	public static final String date_column_attribute = "date_column";
	public static final String children_count_attribute = "children_count";
	public static final String common_field_attribute = "common_field";
	public static final String arodes_field_attribute = "arodes_field";
	public static final String based_on_attribute = "based_on";
	public static final String only_year_attribute = "only_year";
	public static final String another_columns_attribute = "another_columns";
	public static final String group_by_columns_attribute = "group_by_columns";

}
