/*
 * Lists the SILP import data options. Each option has a code string and three flags: whether it
 * starts selected, whether it is shown, and whether it needs a date range. getVisible and
 * getSelected filter values() in declaration order into new lists.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

public enum SilpImportOptions {
	/**
	 * The only constant with an empty code. It and NEWVERSION are the only options selected by
	 * default.
	 */
	TAKSACYJNY("", true, true, false),
	EWIDENCJA("ewidencja", false, true, false),
	PLANY("plany", false, true, true),
	POZYSKANIE("pozyskanie", false, true, true),
	MAGAZYN("magazyn", false ,true, true),
	PLANYPROJ("planyProj", false ,true, false),
	CZYNNOSCI("czynnosci", false, true, true),
	SZACUNKI("szacunki", false, true, true),
	ZLECENIA("zlecenia", false, true, true),
	ZESTAWIENIA("zestawienia", false, true, true),
	/**
	 * Selected by default but not visible, so getSelected includes it while getVisible leaves it
	 * out.
	 */
	NEWVERSION("newVersion", true, false, false);
	
	public final String code;
	public final boolean selected;
	public final boolean visible;
	public final boolean dateNeeded;

	private SilpImportOptions (String code, boolean selected, boolean visible, boolean dateNeeded ) {
		this.code = code;
		this.selected = selected;
		this.visible = visible;
		this.dateNeeded = dateNeeded;
	}
	
	/**
	 * Builds a new list on each call, so changing the returned list does not affect later calls.
	 */
	public static ArrayList<SilpImportOptions> getVisible() {
		ArrayList<SilpImportOptions> selectedValues = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions importOption : SilpImportOptions.values()) {
			if(importOption.visible) {
				selectedValues.add(importOption);
			}
		}
		
		return selectedValues;
	}
	
	public static ArrayList<SilpImportOptions> getSelected() {
		ArrayList<SilpImportOptions> selectedValues = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions importOption : SilpImportOptions.values()) {
			if(importOption.selected) {
				selectedValues.add(importOption);
			}
		}
		
		return selectedValues;
	}
}
