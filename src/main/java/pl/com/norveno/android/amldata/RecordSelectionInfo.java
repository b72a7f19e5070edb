/*
 * Immutable value object: the constructor copies its nine arguments into public final fields
 * describing one record selection, as exchanged through RecordSelectionService, without
 * validation.
 */
package pl.com.norveno.android.amldata;

import java.util.Date;

public class RecordSelectionInfo {

	public final Long selectionId;
	public final String referencedTable;
	public final String referencedColumn;
	public final int referencedCrs;
	public final Date selectionTimestamp;
	public final String description;
	public final Integer itemsCount;
	public final String searchType;
	public final String searchFilters;

	public RecordSelectionInfo(Long selectionId, String referencedTable, String referencedColumn, Integer referencedCrs, Date selectionTimestamp, String description,
			Integer itemsCount, String searchType, String searchFilters) {
		this.selectionId = selectionId;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		// Unboxing means a null referencedCrs argument throws NullPointerException.
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}
}
