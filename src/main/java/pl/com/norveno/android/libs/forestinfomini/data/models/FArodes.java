package pl.com.norveno.android.libs.forestinfomini.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A subarea (arod) of the forest description, keyed by arodes_int_num.
 */
@DatabaseTable(tableName = "f_arodes")
public class FArodes {

	@DatabaseField(id = true, columnName = "arodes_int_num")
	private Integer id;

	/** Fixed-width forest address: compartment at 11-16, subarea at 18-24. */
	@DatabaseField(columnName = "adress_forest")
	private String adressForest;

	public Integer getId() {
		return id;
	}

	/**
	 * Compartment and subarea, e.g. "123 a"; the whole address when it is shorter than that.
	 */
	public String getShortAddressForest() {
		if (adressForest == null || adressForest.length() < 25) {
			return adressForest;
		}
		return adressForest.substring(11, 17).trim() + " " + adressForest.substring(18, 25).trim();
	}
}
