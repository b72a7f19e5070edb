/*
 * Lists data actions (import, a configuration dialog, project transfer) in a dialog whose entries
 * subclasses switch on by overriding visibility hooks. onCreateDialog builds the adapter, fills it
 * through loadItems and wires the list to the listener from getOnclickListener. A project URI
 * supplied beforehand through setProjectUri makes creation immediately launch ImportDataActivity
 * for that file. In this class every is…Visible hook returns false, so only the transfer entry is
 * listed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AppDataLocationPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowSilpConfigurationDialogCommand;

public class DataDialog extends DialogFragment {

    /**
     * The listener switches on these ids rather than on list positions, because hidden entries
     * shift the positions.
     */
    protected static class DataDialogAdapterItemId {
        public final static int IMPORT_DATA = 0;
        public final static int SILP_CONFIG = 1;
        public final static int TRANSFER_PROJECTS = 2;
        public final static int MEASURE_IMPORT = 3;
    }

    /**
     * Per-row cache attached as the view tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public TextView title;
        public TextView description;
    }

    /**
     * Immutable entry pairing a DataDialogAdapterItemId value with its display texts.
     */
    protected class Item {
        private final int itemId;

        private final String title;

        private final String description;

        public int getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Item(int itemId, String title, String description) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    private class DataOptionsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<Item> items = new ArrayList<Item>();

        public DataOptionsAdapter() {
            // Needs an attached activity; the adapter is only built in onCreateDialog.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Item item) {
            this.items.add(item);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the action id lives on the Item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            Item item = this.items.get(position);

            // New rows are inflated and tagged; recycled rows reuse the holder, and both paths
            // rebind the text for the current position.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.data_dialog_list_row, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.data_dialog_list_row_title);
                holder.description = (TextView) convertView.findViewById(R.id.data_dialog_list_row_description);

                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
            }

            return convertView;
        }

    }

    public final static String TAG = DataDialog.class.getSimpleName();

    /**
     * Passed to startActivityForResult on the host activity, so the host's onActivityResult
     * receives this code, not the fragment.
     */
    public static final int TRANSFER_DB_REQUEST_CODE = 21122;

    public static final int IMPORT_DATA_TASK_CODE = 31339;

    private DataOptionsAdapter dataOptionsAdapter;

    /**
     * Filled by setProjectUri before the dialog is shown; read once in onCreateDialog.
     */
    private boolean isUpdate = false;

    private String projectUri;

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Item item = (Item) dataOptionsAdapter.getItem(position);

            switch (item.getItemId()) {
                // The import path dismisses inside showImportDataDialog; the other cases dismiss
                // here after starting their action.
                case DataDialogAdapterItemId.IMPORT_DATA:
                    showImportDataDialog();
                    break;
                case DataDialogAdapterItemId.TRANSFER_PROJECTS:
                    showProjectTransfer();
                    DataDialog.this.getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.SILP_CONFIG:
                    showSilpConfigDialog();
                    DataDialog.this.getDialog().dismiss();
                    break;
            }
        }

    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.data);
        dataOptionsAdapter = new DataOptionsAdapter();
        loadItems();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.data_dialog, null);
        ListView settingsList = (ListView) view.findViewById(R.id.data_dialog_list);
        // Taken through an overridable getter so subclasses can replace the dispatch.
        settingsList.setOnItemClickListener(getOnclickListener());
        settingsList.setAdapter(dataOptionsAdapter);
        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // With a URI set, the import activity is launched from within dialog creation, and the
        // dialog is dismissed there.
        if (!StringUtils.isNullOrEmpty(projectUri)) {
            showImportDialogWithProject(projectUri, isUpdate);
        }
        return dialog;
    }

    /**
     * Valid only after onCreateDialog has built the adapter; the position indexes the list in its
     * insertion order.
     */
    public Item getItemDataOptionsAdapter(int item) {
        return (Item) dataOptionsAdapter.getItem(item);
    }

    public void addItemDataOptionsAdapter(Item item) {
        dataOptionsAdapter.addItem(item);
    }

    public void setProjectUri(String projectUri, boolean isUpdate) {
        this.projectUri = projectUri;
        this.isUpdate = isUpdate;
    }

    /**
     * Insertion order is display order; the transfer entry is always added, and always last.
     */
    protected void loadItems() {
        if (isImportOptionVisible()) {
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.IMPORT_DATA,
                    getString(R.string.data_import_title), getString(R.string.data_import_description)));
        }
        if (isSilpConfigVisible()) {
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.SILP_CONFIG, getString(R.string.silp_config_dialog_title),
                    getString(R.string.silp_config_dialog_description)));
        }
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.TRANSFER_PROJECTS,
                getString(R.string.data_dialog_move_projects), getString(R.string.data_dialog_move_projects_description)));
    }

    /**
     * Visibility hooks default to false in this class; subclasses override them to add entries in
     * loadItems.
     */
    protected boolean isImportOptionVisible() {
        return false;
    }

    protected boolean isExportOptionVisible() {
        return false;
    }

    protected boolean isSilpConfigVisible() {
        return false;
    }

    protected boolean isRemoveMeasurementsVisible() {
        return false;
    }

    protected AdapterView.OnItemClickListener getOnclickListener() {
        return clickListener;
    }

    protected void showProjectTransfer() {
        // Requires the host to be a SettingsActivity, otherwise the cast throws
        // ClassCastException.
        Intent intent = new Intent(getActivity(), AppDataLocationPickerActivity.class);
        ((SettingsActivity) getActivity()).startActivityForResult(intent, TRANSFER_DB_REQUEST_CODE);
    }

    protected void showRemoveMeasurementsDialog() {
        FragmentManager fm = getActivity().getFragmentManager();
        RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
        removeMeasurementsDialog.show(fm, RemoveMeasurementsDialog.TAG);
    }

    protected void showSilpConfigDialog() {
        new ShowSilpConfigurationDialogCommand(getActivity().getFragmentManager()).executeCommand();
    }

    protected void showExportDataDialog() {
        FragmentManager fm = getActivity().getFragmentManager();
        MeasurementExportDialog measurementExportDialog = new MeasurementExportDialog();
        measurementExportDialog.show(fm, "EXPORT DATA");
    }

    protected void showImportDataDialog() {
        getActivity().startActivityForResult(new Intent(getActivity(), ImportDataActivity.class),
                IMPORT_DATA_TASK_CODE);
        // Adds a keep-screen-on flag to the host window; nothing in this class clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getDialog().dismiss();
    }

    protected void showImportDialogWithProject(String uri, boolean onlyUpdate) {
        Intent importIntent = new Intent(getActivity(), ImportDataActivity.class);
        // The import activity reads these extras: whether only an update is wanted, and the file
        // URI.
        importIntent.putExtra("onlyUpdate", onlyUpdate);
        importIntent.putExtra("selectedFile", uri);
        getActivity().startActivityForResult(importIntent, IMPORT_DATA_TASK_CODE);
        dismiss();
    }

}
