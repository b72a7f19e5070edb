/*
 * Lists the outcomes of a data import or update and maps each one to the string resource that
 * describes it.
 */
package pl.com.norveno.android.amldata.dataimport;

import pl.com.norveno.android.libs.mlas.R;

public enum AMLDatabaseImportResult {
	SUCCESS,
	CANCELLED,
	FAILED_ON_INITIALIZATION,
	FAILED_ON_SILP_DATA_DUPLICATES_CHECK,
	FAILED_ON_REMOVE_EXISTING_DATA,
	FAILED_ON_GEOMETRY,
	FAILED_ON_SILP_DATA,
	FAILED_ON_SILP_DATA_NO_DB,
	FAILED_ON_SILP_DATA_PRIMARY_KEY,
	FAILED_ON_SILP_DATA_MALFORMED_DB,
	FAILED_ON_UPDATING_PROJECT,
	PROJECT_UPDATE_UNNECESSARY,
	FAILED_ON_UPDATE_AREA_INCOMPATIBLE,
	FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE,
	FAILED_ON_UPDATE_NO_DATA_ON_DEVICE,
	FAILED_ON_UNPACK,
	MEASUREMENT_ATTRIBUTES_TRIMMED;

	/**
	 * Resolves a result to its message resource id by switching on the constant; a null argument
	 * fails with NullPointerException as soon as the switch reads it.
	 */
	public static int getInfoResourceId(AMLDatabaseImportResult result) {
		final int resourceId;

		switch (result) {
		case SUCCESS:
			resourceId = R.string.data_import_result_success;
			break;
		case CANCELLED:
			resourceId = R.string.data_import_result_cancelled;
			break;
		case FAILED_ON_INITIALIZATION:
			resourceId = R.string.data_import_result_failed_on_initialization;
			break;
		case FAILED_ON_SILP_DATA_NO_DB:
			resourceId = R.string.data_import_no_mlas_files;
			break;
		case FAILED_ON_SILP_DATA_DUPLICATES_CHECK:
			resourceId = R.string.data_import_result_failed_on_silp_data_duplicates_check;
			break;
		case FAILED_ON_REMOVE_EXISTING_DATA:
			resourceId = R.string.data_import_result_failed_on_remove_existing_data;
			break;
		case FAILED_ON_GEOMETRY:
			resourceId = R.string.data_import_result_failed_on_geometry;
			break;
		case FAILED_ON_SILP_DATA:
			resourceId = R.string.data_import_result_failed_on_silp_data;
			break;
		case FAILED_ON_SILP_DATA_PRIMARY_KEY:
			resourceId = R.string.data_import_result_failed_on_silp_data_primary_key;
			break;
		case FAILED_ON_SILP_DATA_MALFORMED_DB:
			resourceId = R.string.data_import_result_failed_on_silp_data_malformed_db;
			break;
		case FAILED_ON_UPDATING_PROJECT:
			resourceId = R.string.data_update_result_failed_on_updating_project;
			break;
		case FAILED_ON_UPDATE_AREA_INCOMPATIBLE:
			resourceId = R.string.data_update_result_failed_on_area_incompatible;
			break;
		case FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE:
			resourceId = R.string.data_update_result_failed_on_remote_empty_check;
			break;
		case FAILED_ON_UPDATE_NO_DATA_ON_DEVICE:
			resourceId = R.string.data_update_result_failed_on_local_empty_check;
			break;
		case FAILED_ON_UNPACK:
			resourceId = R.string.import_data_service_unzip_failed;
			break;
		case MEASUREMENT_ATTRIBUTES_TRIMMED:
			resourceId = R.string.data_import_result_mesaure_attrs_trimmed;
			break;
		// Reached by any constant without its own case, such as PROJECT_UPDATE_UNNECESSARY, so
		// callers must not pass it here; the exception message names the constant.
		default:
			throw new IllegalArgumentException(String.format("Unexpected result code: %s", result));
		}

		return resourceId;
	}
}
