/*
 * Maps rows of f_arod_stand_pec through ORMLite. Each row ties an arod, by arodes_int_num, to a
 * forest function code and its rank, and callers read only the code.
 */
package pl.com.norveno.android.libs.forestinfomini.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A forest function of an arod's stand, ranked by pec_rank_order.
 */
@DatabaseTable(tableName = "f_arod_stand_pec")
public class FArodStandPec {

	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;
	@DatabaseField(columnName = "forest_pec_cd")
	private String forestPecCd;
	@DatabaseField(columnName = "pec_rank_order")
	private Integer pecRankOrder;

	public String getForestPecCd() {
		return forestPecCd;
	}
}
