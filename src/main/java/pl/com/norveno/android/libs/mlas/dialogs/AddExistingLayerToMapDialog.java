/*
 * Offers layers that are already stored in the meta database but are not yet on the selected map.
 * onCreateDialog reads the layer type from the arguments and asks getLayersToAdd for the
 * candidates, sorted by name. It then shows them as a multiple-choice list that fills a shared
 * checked array. On OK, the ids of the ticked layers go in one AddExistingMapLayersTask, run with
 * the attached handler. If there are no candidates, only a message and Cancel are shown.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.ExistingLayersParam;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists the layers of the type given in the "layerType" argument that the meta database holds and
 * the current map lacks; the checked ones are added to the map by AddExistingMapLayersTask. The
 * host activity must implement AddExistingMapLayersTask.AddExistingMapLayersHandler.
 */
public class AddExistingLayerToMapDialog extends DialogFragment {

    private static final String TAG = AddExistingLayerToMapDialog.class.getSimpleName();
    public static final String LAYER_TYPE_PARAM = "layerType";

    private AddExistingMapLayersTask.AddExistingMapLayersHandler handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The handler supplies the database helper and receives the task's result, so the host
            // activity has to implement it.
            handler = (AddExistingMapLayersTask.AddExistingMapLayersHandler) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to an AddExistingMapLayersHandler");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument must be the exact name of a LayerType constant, or valueOf throws.
        final Layer.LayerType layerType = Layer.LayerType.valueOf(getArguments().getString(LAYER_TYPE_PARAM));
        final List<Layer> layers = getLayersToAdd(handler.getHelper(), layerType);
        // All entries start unticked; the array is shared by the tick listener and the OK
        // listener.
        final boolean[] checked = new boolean[layers.size()];
        String[] names = new String[layers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = layers.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_existing_title)
                .setNegativeButton(R.string.cancel, null);
        // A dialog shows either a message or a choice list, not both, so the empty case returns
        // early with only the message.
        if (layers.isEmpty()) {
            return builder.setMessage(R.string.add_existing_none).create();
        }
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Integer> layerIds = new ArrayList<Integer>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        layerIds.add(layers.get(i).getId());
                    }
                }
                // If nothing is ticked, no task starts and the dialog just closes.
                if (!layerIds.isEmpty()) {
                    new AddExistingMapLayersTask(handler).execute(new ExistingLayersParam(layerType, layerIds));
                }
            }
        });
        return builder.create();
    }

    /**
     * Layers of the type that are not on the current map yet; vector layers that are edited as
     * measurements are left out, as the layer editor does not list them.
     */
    private List<Layer> getLayersToAdd(MetaDatabaseHelper helper, Layer.LayerType layerType) {
        List<Layer> result = new ArrayList<Layer>();
        try {
            Set<Integer> onMap = new HashSet<Integer>();
            // Collects the ids of the layers already on the selected map, so they can be skipped
            // below.
            for (MapLayer mapLayer : QueryHelper.getAllMapLayersWithLayers(helper, AppProperties.getInstance().getSelectedMapId())) {
                onMap.add(mapLayer.getLayer().getId());
            }
            // Layers are matched on the stored type text, which must equal layerType.toString(),
            // and are sorted by name ascending.
            for (Layer layer : helper.getDaoFor(Layer.class).queryBuilder().orderBy(Layer.NAME, true)
                    .where().eq(Layer.TYPE, layerType.toString()).query()) {
                if (onMap.contains(layer.getId())) continue;
                if (Layer.LayerType.VECTOR.equals(layerType)) {
                    // Runs before the layer's data is cast below, for vector layers only.
                    QueryHelper.getLayerData(helper, layer);
                    if (((LayerVector) layer.getData()).isEditable()) continue;
                }
                result.add(layer);
            }
        } catch (SQLException e) {
            // On a database error, the layers gathered so far are still returned; if there are
            // none, the dialog shows the "none" message.
            Log.e(TAG, "Cannot list layers to add: " + e.getMessage());
        }
        return result;
    }
}
