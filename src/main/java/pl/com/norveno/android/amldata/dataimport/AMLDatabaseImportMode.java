package pl.com.norveno.android.amldata.dataimport;

/**
 * How a data package meets the data on the device: into an empty project, as a full update, or as
 * an update of the wood data only (checked against the device's dates, or forced).
 */
public enum AMLDatabaseImportMode {
	EMPTY_MODE,
	UPDATE_MODE,
	UPDATE_WOOD_MODE,
	UPDATE_WOOD_MODE_FORCED
}
