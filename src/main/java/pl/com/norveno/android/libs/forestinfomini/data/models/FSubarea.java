/*
 * Maps one f_subarea row through ORMLite: site, soil and stand codes, area and rotation age, keyed
 * like the arod it describes. The three lists are not database fields, so ORMLite leaves them
 * alone. They stay empty until they are set through their setters.
 */
package pl.com.norveno.android.libs.forestinfomini.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Subarea and habitat description of an arod; shares the arod's arodes_int_num.
 */
@DatabaseTable(tableName = "f_subarea")
public class FSubarea {

	/**
	 * id = true makes this column the primary key, so an FSubarea Dao can load an arod's subarea
	 * directly by its arodes_int_num.
	 */
	@DatabaseField(id = true, columnName = "arodes_int_num")
	private Integer id;
	@DatabaseField(columnName = "area_type_cd")
	private String areaTypeCd;
	@DatabaseField(columnName = "stand_struct_cd")
	private String standStructCd;
	@DatabaseField(columnName = "silviculture_cd")
	private String silvicultureCd;
	/**
	 * Boxed types let a NULL column come through as null instead of 0.
	 */
	@DatabaseField(columnName = "rotation_age")
	private Integer rotationAge;
	@DatabaseField(columnName = "sub_area")
	private Double subArea;
	@DatabaseField(columnName = "site_type_cd")
	private String siteTypeCd;
	@DatabaseField(columnName = "moisture_cd")
	private String moistureCd;
	@DatabaseField(columnName = "degradation_cd")
	private String degradationCd;
	@DatabaseField(columnName = "veg_cover_cd")
	private String vegCoverCd;
	@DatabaseField(columnName = "soil_kind_cd")
	private String soilKindCd;
	@DatabaseField(columnName = "soil_subtype_cd")
	private String soilSubtypeCd;

	/**
	 * Starting with empty lists means the getters return null only if a setter was given null.
	 */
	private List<FArodCategory> arodCategories = new ArrayList<FArodCategory>();
	private List<FArodStandPec> arodStandPecs = new ArrayList<FArodStandPec>();
	private List<FArodGoal> arodGoals = new ArrayList<FArodGoal>();

	public String getAreaTypeCd() {
		return areaTypeCd;
	}

	public String getStandStructCd() {
		return standStructCd;
	}

	public String getSilvicultureCd() {
		return silvicultureCd;
	}

	public Integer getRotationAge() {
		return rotationAge;
	}

	public Double getSubArea() {
		return subArea;
	}

	public String getSiteTypeCd() {
		return siteTypeCd;
	}

	public String getMoistureCd() {
		return moistureCd;
	}

	public String getDegradationCd() {
		return degradationCd;
	}

	public String getVegCoverCd() {
		return vegCoverCd;
	}

	public String getSoilKindCd() {
		return soilKindCd;
	}

	public String getSoilSubtypeCd() {
		return soilSubtypeCd;
	}

	public List<FArodCategory> getArodCategories() {
		// The list itself is returned, so changes the caller makes change this object.
		return arodCategories;
	}

	public void setArodCategories(List<FArodCategory> arodCategories) {
		// The given list is kept as it is, not copied.
		this.arodCategories = arodCategories;
	}

	public List<FArodStandPec> getArodStandPecs() {
		return arodStandPecs;
	}

	public void setArodStandPecs(List<FArodStandPec> arodStandPecs) {
		this.arodStandPecs = arodStandPecs;
	}

	public List<FArodGoal> getArodGoals() {
		return arodGoals;
	}

	public void setArodGoals(List<FArodGoal> arodGoals) {
		this.arodGoals = arodGoals;
	}
}
