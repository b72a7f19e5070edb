/*
 * Changes the opacity of one map layer. The layer is loaded through the host activity's database
 * helper when the dialog is built; the seek bar shows its current value, and a label beside it
 * follows the bar. On OK, the bar's value is written back to the row, and the activity is told
 * which layer type changed so it can refresh that list.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

/**
 * Sets the opacity (0-100) of a raster or WMS map layer given by its id in
 * {@value LayerOptionsDialogFragment#MAP_LAYER_ID_PARAM}. Shown from the layer options of
 * MapLayerConfigActivity, which is told of the change.
 */
public class ChangeLayerOpacity extends DialogFragment {

    private static final String TAG = ChangeLayerOpacity.class.getSimpleName();

    private MapLayerConfigActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Only MapLayerConfigActivity has the helper and the refresh callback used here, so
            // any other host is refused.
            this.activity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to MapLayerConfigActivity");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt gives 0 when the argument is missing.
        final int mapLayerId = getArguments().getInt(LayerOptionsDialogFragment.MAP_LAYER_ID_PARAM);
        final MapLayer mapLayer;
        try {
            // If the layer can't be loaded, the dialog is not built and the error surfaces as an
            // IllegalStateException.
            mapLayer = activity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot load map layer " + mapLayerId + ": " + e.getMessage());
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_change_layer_opacity, null, false);
        final TextView valueView = (TextView) view.findViewById(R.id.opacity_value);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.opacity_seek);
        // Attached before the starting value is set, so later moves of the bar keep the label in
        // step.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueView.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        seekBar.setProgress(mapLayer.getOpacity());
        // Set explicitly because setProgress does not call the listener when the value equals the
        // current progress: for a stored opacity of 0 the label would otherwise stay empty.
        valueView.setText(mapLayer.getOpacity() + "%");

        return new AlertDialog.Builder(activity).setTitle(R.string.edit_layer_opacity_title).setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the value on the object loaded above; update then writes that whole
                        // row back.
                        mapLayer.setOpacity(seekBar.getProgress());
                        try {
                            Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
                            mapLayerDao.update(mapLayer);
                            // Passes the layer's type, so the activity knows which layer list to
                            // refresh.
                            activity.onLayerListUpdated(mapLayer.getLayer().getType());
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot update opacity of " + mapLayer.getName() + ": " + e.getMessage());
                        }
                    }
                }).create();
    }
}
