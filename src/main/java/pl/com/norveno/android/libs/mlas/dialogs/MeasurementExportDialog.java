/*
 * Lets the user pick measurement layers and export their data tables, optionally with multimedia
 * files. An AsyncTask loads the layers that have data, each with its geometry count from
 * AMLDatabase. The adapter pre-ticks the layers with at least one object and records ticks and
 * unticks as table names in selectedItems. The positive button passes those names to
 * ExportMeasurement. The metadata database helper is taken from OpenHelperManager on first use and
 * released in onDestroyView.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementExportDialog extends DialogFragment {
    public static final String TAG = MeasurementExportDialog.class
            .getSimpleName();

    private MeasurementExportAdapter measurementExportAdapter;
    private ProgressBar loadingProgressBar;
    private MetaDatabaseHelper metaDatabaseHelper;
    private CheckBox attachMultimediaCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.measurement_export_dialog, null);


        //adapter
        measurementExportAdapter = new MeasurementExportAdapter();

        // The load starts before the progress bar field is assigned. onPostExecute runs on the
        // main thread only after this method has returned, so the field is already set when it is
        // used.
        loadLayers();

        //lista warstw do wyeksportowania
        ListView list = (ListView) view.findViewById(R.id.measurement_export_dialog_layersList);
        attachMultimediaCheckBox = (CheckBox) view.findViewById(R.id.measurement_export_attach_checkBox);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.measurement_export_dialog_layers_loading);
        list.setAdapter(measurementExportAdapter);

        //create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.measurement_export_settings_title);
        builder.setView(view);
        //wyeksportuj warstwy
        builder.setPositiveButton(
                R.string.measurement_export_settings_export, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty selection shows a toast instead of starting the export, and the dialog
                // still closes, as with any AlertDialog button.
                if (measurementExportAdapter.getSelectedItems().size() > 0) {
                    exportTables(measurementExportAdapter.getSelectedItems());
                } else {
                    Toast.makeText(getActivity(), R.string.measurement_export_settings_nothing_to_export, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null); // nothing to do



        return builder.create();
    }

    /**
     * Gets the helper lazily so that OpenHelperManager is asked for it at most once per dialog,
     * matching the single release in onDestroyView.
     */
    private MetaDatabaseHelper getHelper() {
        if(metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is released only if it was acquired, which keeps OpenHelperManager's acquire
        // and release calls balanced.
        if(metaDatabaseHelper != null)
            OpenHelperManager.releaseHelper();
    }


    private void loadLayers() {
        // Taken here, while the dialog is attached; the load may end after it has closed.
        final MetaDatabaseHelper helper = getHelper();
        AsyncTask<Void, Void, List<MeasurementExportItem>> loadLayersTask = new AsyncTask<Void, Void, List<MeasurementExportItem>>() {

            @Override
            protected List<MeasurementExportItem> doInBackground(Void... voids) {
                // If an SQLException happens partway through the loop, the layers already
                // collected are still returned.
                List<MeasurementExportItem> itemsList = new ArrayList<>();
                try {
                    List<Layer> measurementLayers = QueryHelper.getMeasurementLayersWithData(helper);
                    for (Layer layer : measurementLayers) {
                        // The cast assumes every measurement layer holds LayerVector data. Its
                        // data table name is both the export key and the table whose geometries
                        // are counted.
                        MeasurementExportItem item = new MeasurementExportItem(((LayerVector) layer.getData()).getDataTableName(),
                                layer.getName(), AMLDatabase.getInstance().getNumberOfGeometries(((LayerVector) layer.getData()).getDataTableName()));
                        itemsList.add(item);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "Cannot retrieve measurement layers: " + e.getMessage() + ", skipping");
                }
                return itemsList;
            }

            @Override
            protected void onPostExecute(List<MeasurementExportItem> measurementExportItems) {
                // The dialog may have been closed while loading. In that case nothing is touched.
                if (getActivity() == null) {
                    return;
                }
                loadingProgressBar.setVisibility(View.GONE);
                // With no layers there is nothing to offer, so a toast explains this and the
                // dialog closes. dismissAllowingStateLoss avoids an exception if state was already
                // saved.
                if (measurementExportItems == null || measurementExportItems.size() == 0) {
                    Toast.makeText(getActivity(), R.string.measurement_export_settings_no_measurement_layers, Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                } else {
                    measurementExportAdapter.setExportItemsList(measurementExportItems);
                    measurementExportAdapter.notifyDataSetChanged();
                }
            }
        };

        // From Honeycomb on, a plain execute() runs tasks one by one on a shared serial executor.
        // The thread pool lets this load run without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadLayersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadLayersTask.execute();
        }
    }

    protected boolean attachMultimedia() {
        return attachMultimediaCheckBox.isChecked();
    }

    protected void exportTables(List<String> tableNames) {
        // Multimedia files are looked up in the multimedia directory under the application's base
        // file path.
        ExportMeasurement exportMeasurement = new ExportMeasurement(getActivity(), new File(AppProperties.getInstance().getBaseFilePath(), getActivity().getString(R.string.multimedia_dir)));
        exportMeasurement.export(tableNames, attachMultimedia());
        dismiss();
    }

    private class ViewHolder {
        public CheckBox layerName;
        public TextView objectsCounter;
    }


    /**
     * Holds the loaded layers and, separately, the table names currently ticked. Each checkbox's
     * state is rebuilt from selectedItems on every bind, so ticks survive row recycling.
     */
    private class MeasurementExportAdapter extends BaseAdapter {
        private List<MeasurementExportItem> itemsList = new ArrayList<>();
        private LayoutInflater mInflater;
        private List<String> selectedItems = new ArrayList<>();

        public MeasurementExportAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Activity
                    .LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Pre-ticking adds to selectedItems without clearing it first. For example, layers with
         * counts 5 and 0 tick only the first table.
         */
        public void setExportItemsList(List<MeasurementExportItem> itemsList) {
            this.itemsList = itemsList;
            // zaznacz domyślnie wszystkie warstwy z obiektami
            for (MeasurementExportItem item : itemsList) {
                if (item.objectsCounter > 0) {
                    selectedItems.add(item.getTableName());
                }
            }

        }

        public List<String> getSelectedItems() {
            return selectedItems;
        }


        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return itemsList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            final MeasurementExportItem item = itemsList.get(position);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.measurement_export_list_row, null);
                holder.layerName = (CheckBox) convertView
                        .findViewById(R.id.measurement_export_row_layer_name);
                // The checked state comes from selectedItems, never from the reused view, so a
                // recycled checkbox does not show the tick of another layer.
                prepareCheckBox(position, holder, item);
                holder.objectsCounter = (TextView) convertView
                        .findViewById(R.id.measurement_export_row_items_counter);
                holder.layerName.setText(itemsList.get(position).getTableDescription());
                holder.objectsCounter.setText(String.valueOf(itemsList.get(position).getObjectsCounter()));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.layerName.setText(itemsList.get(position).getTableDescription());
                holder.objectsCounter.setText(String.valueOf(itemsList.get(position).getObjectsCounter()));
                prepareCheckBox(position, holder, item);
            }
            // The listener is replaced on every bind, so it captures the item now shown at this
            // position.
            holder.layerName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox currCeck = (CheckBox) v;
                    // A CheckBox toggles before its click listener runs, so isChecked() already
                    // holds the new state.
                    if (currCeck.isChecked()) {
                        addSelectedItem(item.getTableName());
                    } else {
                        removeSelectedItem(item.getTableName());
                    }
                }
            });

            return convertView;
        }

        private void prepareCheckBox(int position, ViewHolder holder, MeasurementExportItem item) {
            if (selectedItems.contains(item.getTableName())) {
                holder.layerName.setChecked(true);
            } else {
                holder.layerName.setChecked(false);
            }
        }

        private void addSelectedItem(String item) {
            // Adding a table only when it is absent keeps each name at most once, and
            // remove(Object) then drops that single entry.
            if (selectedItems.indexOf(item) == -1) {
                selectedItems.add(item);
            }
        }

        private void removeSelectedItem(String item) {
            if (selectedItems.indexOf(item) != -1) {
                selectedItems.remove(item);
            }
        }
    }

    /**
     * One row of the list: the data table name used as the export key, the layer name shown as the
     * checkbox label, and the geometry count shown beside it and used for pre-ticking.
     */
    private class MeasurementExportItem {
        private final String tableName;
        private final String tableDescription;
        private final int objectsCounter;

        public String getTableName() {
            return tableName;
        }

        public String getTableDescription() {
            return tableDescription;
        }

        public int getObjectsCounter() {
            return objectsCounter;
        }

        public MeasurementExportItem(String tableName, String description, int counter) {
            this.tableName = tableName;
            this.tableDescription = description;
            this.objectsCounter = counter;
        }
    }
}
