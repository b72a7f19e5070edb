/*
 * Maps rows of f_arod_category through ORMLite. Each row ties an arod, by arodes_int_num, to a
 * protection category code and its rank, and only the code is exposed.
 */
package pl.com.norveno.android.libs.forestinfomini.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A protection category of an arod, ranked by prot_rank_order.
 */
@DatabaseTable(tableName = "f_arod_category")
public class FArodCategory {

	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;
	@DatabaseField(columnName = "prot_category_cd")
	private String protCategoryCd;
	@DatabaseField(columnName = "prot_rank_order")
	private Integer protRankOrder;

	public String getProtCategoryCd() {
		return protCategoryCd;
	}
}
