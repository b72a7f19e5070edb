package pl.com.norveno.android.libs.forestinfomini.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A goal species of an arod; goal_type_fl tells the kind of goal, goal_rank_order its rank.
 */
@DatabaseTable(tableName = "f_arod_goal")
public class FArodGoal {

	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;
	@DatabaseField(columnName = "species_cd")
	private String speciesCd;
	@DatabaseField(columnName = "goal_type_fl")
	private String goalTypeFl;
	@DatabaseField(columnName = "goal_rank_order")
	private Integer goalRankOrder;

	public String getSpeciesCd() {
		return speciesCd;
	}
}
