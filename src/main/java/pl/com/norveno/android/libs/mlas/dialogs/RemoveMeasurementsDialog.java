/*
 * Shows the measurement layers that hold data, each with its record count and a delete button.
 * Confirming a delete removes that layer's table rows and deletes the multimedia files that no
 * other listed layer refers to. loadLayers reads, on a background thread, every attribute row of
 * each layer's data table, collects the multimedia file names and fills the adapter. clearLayer
 * reads the adapter's list to decide which files are still shared, shows a progress fragment while
 * it works, then removes that fragment and reloads the list. The database helper is taken lazily
 * from OpenHelperManager and released in onDestroyView.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RemoveMeasurementsDialog extends DialogFragment {
   public static final String TAG = RemoveMeasurementsDialog.class.getSimpleName();

   /**
    * Its list is replaced on each load, and clearLayer later reads it to find shared files, so the
    * list must come from a finished load.
    */
   private MeasureLayersAdapter measureLayersAdapter;
   private ListView listView;

   /**
    * Stays null until getHelper is first called, and onDestroyView uses that to decide whether a
    * release is owed.
    */
   private MetaDatabaseHelper metaDatabaseHelper;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      measureLayersAdapter = new MeasureLayersAdapter();
      // The load runs in the background and fills the adapter later on the main thread, so the
      // list starts empty.
      loadLayers();

      listView = new ListView(getActivity());
      listView.setAdapter(measureLayersAdapter);

      // A null listener means Close just dismisses the dialog.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.close, null)
               .setView(listView);

      return builder.create();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // The helper is released only if getHelper acquired one, so OpenHelperManager's acquire and
      // release calls stay paired.
      if (metaDatabaseHelper != null) {
         OpenHelperManager.releaseHelper();
      }
   }

   /**
    * Acquires the helper once and returns the cached instance on later calls.
    */
   private MetaDatabaseHelper getHelper() {
      if (metaDatabaseHelper == null) {
         metaDatabaseHelper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
      }
      return metaDatabaseHelper;
   }

   private void loadLayers() {
      // The helper is fetched on the main thread and captured for use by the background work.
      final MetaDatabaseHelper helper = getHelper();
      AsyncTask<Void, Void, List<MeasurementLayerItem>> asyncTask = new AsyncTask<Void, Void, List<MeasurementLayerItem>>() {

         @Override
         protected List<MeasurementLayerItem> doInBackground(Void... arg0) {
            List<MeasurementLayerItem> exportItems = new ArrayList<MeasurementLayerItem>();
            ArrayList<Layer> layers = new ArrayList<Layer>();
            try {
               // If this query fails, layers stays empty, the result is an empty list, and
               // onPostExecute shows the no-layers toast.
               layers = new ArrayList<Layer>(QueryHelper.getMeasurementLayersWithData(helper));
            } catch (SQLException e1) {
               e1.printStackTrace();
            }
            
            ArrayList<String> multimediaItems;
            for (Layer l : layers) {
            	// Each layer gets a fresh list, so every item owns its own file names.
            	multimediaItems = new ArrayList<String>();
               List<AttributeTableItem> items;
               try {
                  // Any failure reading one layer aborts the whole load with null, which
                  // onPostExecute handles the same way as finding no layers.
                  items = AMLDatabase.getInstance().getAttributeTableItems(helper, ((LayerVector) l.getData()).getDataTableName(), null, 0, -1);
               } catch (SQLException e) {
                  e.printStackTrace();
                  return null;
               } catch (Exception e) {
                  e.printStackTrace();
                  return null;
               }
               for (AttributeTableItem attributeTableItem : items) {
                  // Types and values are parallel lists indexed by column, and each multimedia
                  // value is split on ';' into file names, so one cell can add several files.
                  for (int i = 0; i < attributeTableItem.getTypes().size(); i++) {
                     if (LayerVectorAttributeType.isMultimediaAttribute((attributeTableItem.getTypes().get(i)))) {
                        multimediaItems.addAll(StringUtils.splitStringByChar(attributeTableItem.getValues().get(i), ';'));
                     }
                  }
               }
               // objectsCounter is the number of attribute rows; the same file name found in
               // several rows is added once for each row.
               MeasurementLayerItem item = new MeasurementLayerItem(((LayerVector) l.getData()).getDataTableName(), l.getName(), multimediaItems,
                        items.size());
               exportItems.add(item);
            }
            return exportItems;
         }

         @Override
         protected void onPostExecute(List<MeasurementLayerItem> exportItems) {
            // The fragment may be detached by the time the task finishes, so UI work is skipped
            // then.
            if (getActivity() == null) {
               return;
            }
            // A null result (error) or an empty one closes this dialog after showing a toast.
            if (exportItems == null || exportItems.size() == 0) {
               Toast.makeText(getActivity(), R.string.measurement_export_settings_no_measurement_layers, Toast.LENGTH_SHORT).show();
               dismissAllowingStateLoss();
            } else {
               measureLayersAdapter.setLayersItemsList(exportItems);
               measureLayersAdapter.notifyDataSetChanged();
            }
         }
      };

      asyncTask.execute();
   }

   /**
    * layerName is the data table name passed to clearLayer; layerDescription only fills the
    * confirmation text.
    */
   private void removeItemsDialog(final String layerName, String layerDescription) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning)
               .setTitle(R.string.layerMeasurementTool_settings_title)
               .setMessage(String.format(Locale.ENGLISH, getString(R.string.data_dialog_remove_measurements_confirm), layerDescription))
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int id) {
                     clearLayer(layerName);
                  }

               }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                  // Empty listener, so No only dismisses the confirmation.
                  public void onClick(DialogInterface dialog, int id) {
                  }
               });

      AlertDialog dialog = builder.create();
      dialog.show();
   }

   private void clearLayer(final String layerName) {
      // uruchamiamy usuwanie z bazy i usuwanie plików
      AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {

         @Override
         protected Void doInBackground(String... params) {
            // Copies the layer items from the last load, so a reload that swaps the adapter's list
            // cannot change what this loop sees.
            ArrayList<MeasurementLayerItem> layerItems = new ArrayList<MeasurementLayerItem>(measureLayersAdapter.getAllLayers());

            ArrayList<String> itemsToTest = new ArrayList<String>();
            ArrayList<String> itemsToRemove = new ArrayList<String>();

            // zbieramy pliki z tej tabeli
            for (MeasurementLayerItem item : layerItems) {
               // Only the first item whose table matches is used.
               if (item.tableName.equals(params[0])) {
                  itemsToTest.addAll(item.multimediaItems);
                  break;
               }
            }

            // przegladamy pozostale tabele i sprawdzamy czy plik nie jest gdzies uzywany
            // jesli nigdzie nie jest uzywany, dodajemy do listy do usuniecia
            for (String file : itemsToTest) {
               // For example, if the target layer A lists x.jpg and y.jpg and layer B lists y.jpg,
               // then x.jpg is removed and y.jpg is kept.
               boolean hasFile = false;
               for (MeasurementLayerItem item : layerItems) {
                  if (item.tableName.equals(params[0])) {
                     continue; // pomin testowana tabele
                  }
                  // The loop breaks as soon as this is true, so after the loop it tells whether
                  // any other layer uses the file.
                  hasFile = item.multimediaItems.contains(file);
                  if (hasFile) {
                     break; // jesli juz jest, nie ma co szukac dalej
                  }
               }
               if (!hasFile) {
                  itemsToRemove.add(file);
               }
            }

            // usuwamy wpisy z bazy
            AMLDatabase.getInstance().removeTableItems(layerName);
            // usuwamy pliki z listy zdjec
            File multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(), getString(R.string.multimedia_dir));

            // Names are resolved against the multimedia folder under the app's base path, and the
            // result of delete is not checked.
            for (String file : itemsToRemove) {
               new File(multimediaDir, file).delete();
            }

            return null;
         }

         @Override
         protected void onPostExecute(Void result) {
            // Removes the progress fragment found by its tag; the commit allows state loss because
            // this may run after the activity has saved its state.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            Fragment dlgFragment = fm.findFragmentByTag(RemovingObjectsProgressDialog.TAG);

            if (dlgFragment != null) {
               trans.remove(dlgFragment);
            }

            trans.commitAllowingStateLoss();

            // Reloading refreshes the counts, so a cleared layer shows zero and its button is
            // disabled.
            loadLayers();
            Toast.makeText(getActivity(), R.string.data_dialog_remove_success, Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
         }
      };

      // uruchamiamy progress dialoga w fragmencie
      FragmentManager fm = getFragmentManager();
      RemovingObjectsProgressDialog progressDialog = new RemovingObjectsProgressDialog();
      FragmentTransaction trans = fm.beginTransaction();
      // Any earlier progress fragment is removed first, so only one exists under this tag.
      Fragment dlgFragment = fm.findFragmentByTag(RemovingObjectsProgressDialog.TAG);

      if (dlgFragment != null) {
         trans.remove(dlgFragment);
      }
      trans.add(progressDialog, RemovingObjectsProgressDialog.TAG);
      trans.commitAllowingStateLoss();

      // uruchamiamy asynctaska
      asyncTask.execute(layerName);
   }

   /**
    * Each row shows a layer's description and object count, plus a button that opens the delete
    * confirmation.
    */
   private class MeasureLayersAdapter extends BaseAdapter {
      private List<MeasurementLayerItem> itemsList = new ArrayList<MeasurementLayerItem>();

      private LayoutInflater mInflater;

      public MeasureLayersAdapter() {
         // Built in onCreateDialog, where getActivity is available for the inflater.
         mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      }

      public void setLayersItemsList(List<MeasurementLayerItem> itemsList) {
         this.itemsList = itemsList;
      }

      public List<MeasurementLayerItem> getAllLayers() {
         return itemsList;
      }

      public int getCount() {
         return itemsList.size();
      }

      public Object getItem(int position) {
         return itemsList.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      /**
       * On a recycled row the click listener is set again, because each listener captures the item
       * for its own position.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
         final MeasurementLayerItem item = itemsList.get(position);

         if (convertView == null) {
            final ViewHolder holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.clear_cache_item_row, null);

            holder.layerName = (TextView) convertView.findViewById(R.id.clear_cache_item_name);

            holder.button = (ImageButton) convertView.findViewById(R.id.clear_cache_button);
            holder.button.setOnClickListener(new View.OnClickListener() {

               public void onClick(View v) {
                  removeItemsDialog(item.tableName, item.tableDescription);
               }
            });
            // Layers with no rows cannot be cleared.
            holder.button.setEnabled(item.objectsCounter > 0);

            holder.objectsCounter = (TextView) convertView.findViewById(R.id.clear_cache_item_size);

            holder.layerName.setText(item.tableDescription);
            holder.objectsCounter.setText(String.format(Locale.ENGLISH, getString(R.string.data_dialog_remove_number_of_objects),
                     String.valueOf(item.objectsCounter)));

            convertView.setTag(holder);
         } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.layerName.setText(item.tableDescription);
            holder.objectsCounter.setText(String.format(Locale.ENGLISH, getString(R.string.data_dialog_remove_number_of_objects),
                     String.valueOf(item.objectsCounter)));
            holder.button.setOnClickListener(new View.OnClickListener() {

               public void onClick(View v) {
                  removeItemsDialog(item.tableName, item.tableDescription);
               }
            });
            holder.button.setEnabled(item.objectsCounter > 0);
         }

         return convertView;
      }

   }

   private class ViewHolder {
      public TextView layerName;
      public ImageButton button;
      public TextView objectsCounter;
   }

   private class MeasurementLayerItem {
      public final String tableName;
      public final String tableDescription;
      /**
       * File names from multimedia attributes of all rows, possibly with duplicates.
       */
      public final ArrayList<String> multimediaItems;
      public final int objectsCounter;

      public MeasurementLayerItem(String tableName, String tableDescription, ArrayList<String> multimediaItems, int objectsCounter) {
         this.tableName = tableName;
         this.tableDescription = tableDescription;
         this.multimediaItems = multimediaItems;
         this.objectsCounter = objectsCounter;
      }
   }

}
