/*
 * Loads one map layer by id and offers its actions: move up or down among layers of its type, zoom
 * to its extent, rename, restyle and delete. onCreate reads the id and the delete-panel flag from
 * the arguments or the saved state. onCreateDialog loads the MapLayer through the host
 * MapLayerConfigActivity's helper and hides buttons the layer does not support. onClick dispatches
 * each button: reordering and zooming query the database synchronously and report to the activity
 * through its LayerListChangedListener callbacks, while renaming and restyling open further
 * dialogs or LayerStyleActivity. Deletion first swaps in a second panel of choices, then runs
 * RemoveLayerTask in the background.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.ScreenOrientationHelper;

/**
 * Dialog fragment with options like up, down, zoom to etc.
 * Requires integer parameter {@value MAP_LAYER_ID_PARAM} with map layer id
 * @see LayerOptionsDialogFragment.LayerListChangedListener
 */
public class LayerOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = LayerOptionsDialogFragment.class.getSimpleName();

    /** Tag of the dialogs shown from this fragment */
    private static final String DIALOG_TAG = "dialog";

    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

    private static final String SHOWING_DELETE_OPTS_PARAM = "showingDeleteOpts";

    /**
     * Primary key of the MapLayer row; it survives recreation through the saved state, unlike
     * mapLayer.
     */
    private int mapLayerId;

    /**
     * Loaded in onCreateDialog and read by every action, so no action runs before the dialog is
     * built.
     */
    private MapLayer mapLayer;

    /**
     * The host activity, used as the database helper source, the fragment manager owner and the
     * receiver of every listener callback.
     */
    private MapLayerConfigActivity mapLayerConfigActivity;

    /**
     * True while the delete-choice panel is visible; it is saved so that a recreated dialog
     * reopens that panel.
     */
    private boolean showingDeleteOptions;

    private View mainLayerOptionsView;

    private View deleteLayerOptionsView;

    public interface LayerListChangedListener {

        /**
         * Handle change of the layer order
         */
        public void onLayerListUpdated(String layerType);

        /**
         * Handle map layer being deleted. Note that the method is called before
         * the actual deletion has finished
         */
        public void onDeletingLayer(MapLayer mapLayer);

        /**
         * Handle event when layer has been deleted
         */
        public void onLayerDeleted(String layerType, boolean success);

        /**
         * Handle map zooming to layer
         */
        public void onZoomToLayer(MapExtent extent);

    }

    /**
     * Requires the activity to be a MapLayerConfigActivity; any other activity makes this throw
     * IllegalStateException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* catching activity that implements LayerListChangedListener */
        try {
            mapLayerConfigActivity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement "
                    + LayerOptionsDialogFragment.LayerListChangedListener.class.getSimpleName());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments are mandatory; if the id key is absent, Bundle.getInt
        // falls back to 0.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                throw new IllegalStateException(
                        "Map layer id must be provided for this fragment");
            } else {
                mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM);
                showingDeleteOptions = false;
            }
        } else {
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
            showingDeleteOptions = savedInstanceState.getBoolean(SHOWING_DELETE_OPTS_PARAM, false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        outState.putBoolean(SHOWING_DELETE_OPTS_PARAM, showingDeleteOptions);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_layer_options, null, false);
        dialogView.findViewById(R.id.move_layer_up_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.move_layer_down_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.zoom_to_layer_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.edit_style_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.delete_layer_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.delete_map_layer_btn).setOnClickListener(this);
        dialogView.findViewById(R.id.delete_total_btn).setOnClickListener(this);

        mainLayerOptionsView = dialogView.findViewById(R.id.layer_main_options_frame);
        deleteLayerOptionsView = dialogView.findViewById(R.id.layer_delete_options_frame);

        // A database error aborts dialog creation, since every option depends on mapLayer.
        try {
            Dao<MapLayer,Integer> mapLayerDao =
                    mapLayerConfigActivity.getHelper()
                    .getDaoFor(MapLayer.class);
            mapLayer = mapLayerDao.queryForId(mapLayerId);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot retrieve map layer with id "
                    + mapLayerId + ": " + e.getMessage());
            throw new IllegalStateException("Cannot initialize dialog without map layer");
        }

        builder.setTitle(mapLayer.getName());

        // Layer extent can be retrieved for vector and raster layers
        if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())
                || !mapLayer.isVisible()) {
            dialogView.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }

        Button styleStepBtn = (Button) dialogView.findViewById(R.id.edit_style_btn);

        // Non-alterable layers lose the style button; vector layers get the style editor and all
        // other types get the opacity editor, matching showStylerDialog.
        if (!mapLayer.isAlterable()) {
            styleStepBtn.setVisibility(View.GONE);
        } else if (Layer.LayerType.VECTOR.toString()
                .equals(mapLayer.getLayer().getType())) {
            styleStepBtn.setText(R.string.edit_layer_style);
        } else {
            styleStepBtn.setText(R.string.edit_layer_opacity);
        }

        if (!mapLayer.isAlterable()) {
            dialogView.findViewById(R.id.delete_layer_btn).setVisibility(View.GONE);
        }

        // Name can be edited only for alterable layers
        if (!mapLayer.isAlterable()) {
            dialogView.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
        }

        // Restores the delete panel after recreation; this must come after both frames have been
        // looked up.
        if (showingDeleteOptions) {
            showDeleteOptions();
        }

        builder.setView(dialogView);
        builder.setNeutralButton(R.string.cancel, null);

        return builder.create();

    }

    /**
     * Hides the main frame and shows the delete frame. Total removal depends on the underlying
     * Layer being alterable, not on the MapLayer flag checked in onCreateDialog.
     */
    private void showDeleteOptions() {
        mainLayerOptionsView.setVisibility(View.GONE);
        deleteLayerOptionsView.setVisibility(View.VISIBLE);

        // total removal is offered only for alterable layers
        if (!mapLayer.getLayer().isAlterable()) {
            deleteLayerOptionsView.findViewById(R.id.delete_total_btn).setVisibility(View.GONE);
        }
    }

    /**
     * Every branch except delete_layer_btn closes the dialog; that one keeps it open to show the
     * second panel and records the flag for saving.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.move_layer_up_btn) {
            moveLayerUp();
            dismiss();
        } else if (clickedView.getId() == R.id.move_layer_down_btn) {
            moveLayerDown();
            dismiss();
        } else if (clickedView.getId() == R.id.zoom_to_layer_btn) {
            zoomToLayer();
            dismiss();
        } else if (clickedView.getId() == R.id.edit_name_btn) {
            showEditLayerNameDialog();
            dismiss();
        } else if (clickedView.getId() == R.id.delete_layer_btn) {
            showingDeleteOptions = true;
            showDeleteOptions();
        } else if (clickedView.getId() == R.id.delete_map_layer_btn
                || clickedView.getId() == R.id.delete_total_btn) {
            // The activity is told before the task starts, as the interface documents, because
            // removal finishes later on a background thread.
            mapLayerConfigActivity.onDeletingLayer(mapLayer);
            // The flag is true only for delete_total_btn and becomes removeFromDatabase for
            // LayerRemover; delete_map_layer_btn passes false.
            new RemoveLayerTask(mapLayerConfigActivity,
                    // delete total is pressed
                    clickedView.getId() == R.id.delete_total_btn)
                    .execute(new RemoveLayerParams(getActivity(), mapLayer));
            dismiss();
        } else if (clickedView.getId() == R.id.edit_style_btn) {
            showStylerDialog();
            dismiss();
        }
    }

    private void showStylerDialog() {
        if (Layer.LayerType.VECTOR.toString()
                .equals(mapLayer.getLayer().getType())) {
            Intent editStyleIntent = new Intent(getActivity(), LayerStyleActivity.class);
            editStyleIntent.putExtra(MAP_LAYER_ID_PARAM, mapLayerId);
            // Started from the activity, so the result arrives in the activity's onActivityResult
            // rather than in this fragment, which is dismissed right away.
            getActivity().startActivityForResult(editStyleIntent, LayerStyleActivity.LAYER_STYLE_ACTIVITY_REQUEST);
        } else {
            DialogFragment dialog = new ChangeLayerOpacity();
            Bundle bundle = new Bundle();
            bundle.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
            dialog.setArguments(bundle);
            dialog.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
        }
    }

    private void showEditLayerNameDialog() {
        DialogFragment dialog = new ChangeLayerNameDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(LayerOptionsDialogFragment.MAP_LAYER_ID_PARAM, mapLayerId);
        dialog.setArguments(bundle);
        dialog.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
    }

    /**
     * A null extent shows the empty-extent toast, an invalid one shows the invalid-extent toast,
     * and only a usable extent is passed to the activity; a query error shows a third toast.
     */
    private void zoomToLayer() {
        try {
            MapExtent extent =
                    LayerUtils.getLayerExtent(mapLayerConfigActivity.getHelper(), mapLayer);
            if (extent == null) {
                Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
            } else if (extent.isInvalid()) {
                Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
            } else {
                mapLayerConfigActivity.onZoomToLayer(extent);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
            Toast.makeText(getActivity(),
                    R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps order keys with the nearest layer of the same type on the same map that has a smaller
     * key. For example, keys 5 and 4 become 4 and 5. The new key is the old one minus one rather
     * than the neighbour's key, so this is an exact swap only when those keys are consecutive.
     */
    private void moveLayerUp() {
        try {
            String layerType = mapLayer.getLayer().getType();
            /* building query to find layers of the same type as selected layer */
            QueryBuilder<Layer,Integer> layersWithTypeQuery =
                    mapLayerConfigActivity.getHelper()
                    .getDaoFor(Layer.class).queryBuilder();
            layersWithTypeQuery.where().eq("type", layerType);

            /* finding the nearest layer with a lower order key */
            Dao<MapLayer,Integer> mapLayerDao =
                    mapLayerConfigActivity.getHelper()
                                .getDaoFor(MapLayer.class);
            // The join with the Layer query limits results to the same layer type, map_id limits
            // them to this map, and descending order with queryForFirst picks the closest smaller
            // key.
            MapLayer layerWithHigherOrderKey = mapLayerDao.queryBuilder()
                    .join(layersWithTypeQuery)
                    .orderBy("order_key", false)
                    .where().eq("map_id", mapLayer.getMap().getId())
                    .and().lt("order_key", mapLayer.getOrderKey())
                    .queryForFirst();
            // Null means the layer already has the smallest key of its type, so nothing changes
            // and no callback fires.
            if (layerWithHigherOrderKey != null) {
                layerWithHigherOrderKey.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() - 1);
                mapLayerDao.update(layerWithHigherOrderKey);
                mapLayerDao.update(mapLayer);
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
        }
    }

    /**
     * Mirror of moveLayerUp: swaps with the nearest same-type layer that has a larger key, so keys
     * 5 and 6 become 6 and 5, giving the layer its old key plus one.
     */
    private void moveLayerDown() {
        try {
            String layerType = mapLayer.getLayer().getType();
            /* building query to find layers of the same type as selected layer */
            QueryBuilder<Layer,Integer> layersWithTypeQuery =
                    mapLayerConfigActivity.getHelper()
                    .getDaoFor(Layer.class).queryBuilder();
            layersWithTypeQuery.where().eq("type", layerType);

            /* finding the nearest layer with a higher order key */
            Dao<MapLayer,Integer> mapLayerDao =
                    mapLayerConfigActivity.getHelper()
                                .getDaoFor(MapLayer.class);
            MapLayer layerWithLowerOrderKey = mapLayerDao.queryBuilder()
                    .join(layersWithTypeQuery)
                    .orderBy("order_key", true)
                    .where().eq("map_id", mapLayer.getMap().getId())
                    .and().gt("order_key", mapLayer.getOrderKey())
                    .queryForFirst();
            if (layerWithLowerOrderKey != null) {
                layerWithLowerOrderKey.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);
                mapLayerDao.update(layerWithLowerOrderKey);
                mapLayerDao.update(mapLayer);
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer down due to error: " + e.getMessage());
        }
    }

    /**
     * Carries the activity, used for locking the orientation, and the layer into the background
     * task.
     */
    private static class RemoveLayerParams {

        private Activity context;

        private MapLayer mapLayer;

        public RemoveLayerParams(Activity context, MapLayer mapLayer) {
            this.context = context;
            this.mapLayer = mapLayer;
        }

    }

    /**
     * Helper class for removing layer
     */
    private static class RemoveLayerTask
            extends AsyncTask<RemoveLayerParams, Void, Boolean> {

        private final MapLayerConfigActivity listener;

        private final boolean removeFromDatabase;

        /**
         * Set in doInBackground and read in onPostExecute, so the callback reports the type of the
         * removed layer.
         */
        private String layerType;

        public RemoveLayerTask(MapLayerConfigActivity listener,
                boolean removeFromDatabase) {
            this.listener = listener;
            this.removeFromDatabase = removeFromDatabase;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            listener.onLayerDeleted(layerType, result);
        }

        @Override
        protected Boolean doInBackground(RemoveLayerParams... params) {

            RemoveLayerParams removeLayerParams = params[0];

            // Screen orientation stays locked during removal; the finally block unlocks it whether
            // removal succeeds or throws.
            ScreenOrientationHelper.lockScreenOrientation(removeLayerParams.context);

            MapLayer mapLayer = removeLayerParams.mapLayer;
            Layer layer = mapLayer.getLayer();

            LayerRemover layerRemover = new LayerRemover();
            layerType = layer.getType();

            // A type that matches none of the three branches removes nothing but still reports
            // true.
            try {
                if (Layer.LayerType.RASTER.toString().equals(layer.getType())) {
                    layerRemover.removeRasterLayer(listener.getHelper(), mapLayer,
                            removeFromDatabase);
                } else if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
                    layerRemover.removeVectorLayer(listener.getHelper(), mapLayer,
                            removeFromDatabase);
                } else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
                    layerRemover.removeWMSLayer(listener.getHelper(), mapLayer,
                            removeFromDatabase);
                }
                return true;
            } catch (SQLException e) {
                Log.e(TAG, "Error performing remove layer task: " + e.getMessage());
                return false;
            } finally {
                ScreenOrientationHelper.unlockScreenOrientation(removeLayerParams.context);
            }
        }

    }

}
