package pl.com.norveno.android.apps.mlas;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;

/**
 * The app's data dialog: besides moving the projects, it offers the forest data import, the SILP
 * download and the measurements' export, removal and import.
 */
public class MLasMiniDataDialog extends DataDialog {

	private static final int EXPORT_MEASUREMENTS = 4;

	private static final int REMOVE_MEASUREMENTS = 5;

	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (getItemDataOptionsAdapter(position).getItemId()) {
			case EXPORT_MEASUREMENTS:
				showExportDataDialog();
				dismiss();
				break;
			case REMOVE_MEASUREMENTS:
				showRemoveMeasurementsDialog();
				dismiss();
				break;
			case DataDialogAdapterItemId.MEASURE_IMPORT:
				// the import screen hands the flag to the import service, which runs the measurement import
				getActivity().startActivityForResult(new Intent(getActivity(), ImportDataActivity.class)
						.putExtra(ImportDataActivity.MEASURE_IMPORT_KEY, true), IMPORT_DATA_TASK_CODE);
				dismiss();
				break;
			default:
				MLasMiniDataDialog.super.getOnclickListener().onItemClick(parent, view, position, id);
				break;
			}
		}
	};

	/**
	 * The measurement rows come first, as the base's rows end with moving the projects.
	 */
	@Override
	protected void loadItems() {
		if (isExportOptionVisible()) {
			addItemDataOptionsAdapter(new Item(EXPORT_MEASUREMENTS, getString(R.string.measurement_export_settings_title),
					getString(R.string.data_dialog_export_measurements_description)));
		}
		if (isRemoveMeasurementsVisible()) {
			addItemDataOptionsAdapter(new Item(REMOVE_MEASUREMENTS, getString(R.string.data_dialog_remove_measurements),
					getString(R.string.data_dialog_remove_measurements_description)));
		}
		addItemDataOptionsAdapter(new Item(DataDialogAdapterItemId.MEASURE_IMPORT, getString(R.string.data_dialog_import_measurements),
				getString(R.string.data_dialog_import_measurements_description)));
		super.loadItems();
	}

	@Override
	protected boolean isImportOptionVisible() {
		return true;
	}

	@Override
	protected boolean isExportOptionVisible() {
		return true;
	}

	@Override
	protected boolean isSilpConfigVisible() {
		return true;
	}

	@Override
	protected boolean isRemoveMeasurementsVisible() {
		return true;
	}

	@Override
	protected AdapterView.OnItemClickListener getOnclickListener() {
		return clickListener;
	}
}
