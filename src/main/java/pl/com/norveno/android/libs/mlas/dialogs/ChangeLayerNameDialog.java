/*
 * Renames one map layer stored in the database. The layer id comes from the arguments, or from the
 * saved state after recreation, and onSaveInstanceState writes it back so it survives. The host
 * activity must implement OnLayerNameChangeListener. It supplies the database helper used to load
 * the current name into the field and to update the row on OK, and it is told after an update that
 * did not throw.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class ChangeLayerNameDialog  extends DialogFragment implements OnClickListener{

    private static final String TAG = ChangeLayerNameDialog.class.getSimpleName();
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
    /**
     * An id absent from the bundle reads as this value, and the dialog then dismisses itself.
     */
    private static final int INVALID_MAP_LAYER_ID = -1;
    private int mapLayerId;
    private OnLayerNameChangeListener activity;
    private EditText layerNameEdit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Fails at attach time with a clear message if the host does not implement the
            // listener.
            this.activity = (OnLayerNameChangeListener ) activity;
        }catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to "
                    + OnLayerNameChangeListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_layer_name_title);
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Saved state takes precedence over the arguments so a recreated dialog keeps the same id.
        Bundle configurationInfo = savedInstanceState == null ? getArguments() : savedInstanceState;
        mapLayerId = configurationInfo.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_LAYER_ID);

        if(INVALID_MAP_LAYER_ID == mapLayerId) {
            // Returning null leaves the dialog without content while it dismisses.
            dismiss();
            return null;
        }

        View view = inflater.inflate(R.layout.dialog_change_layer_name, container, false);

        // ok/cancel button
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        layerNameEdit = (EditText) view.findViewById(R.id.layer_name);
        try {
            Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
            MapLayer layer = mapLayerDao.queryForId(mapLayerId);
            layerNameEdit.setText(layer.getName());
            // Puts the cursor after the last character so typing appends to the current name.
            layerNameEdit.setSelection(layer.getName().length());
        } catch (SQLException e) {
            Log.e(TAG, "Error loading map layer: " + mapLayerId);
            // On a load error the dialog closes instead of showing an empty field.
            dismiss();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // cancel button
        if (v.getId() == R.id.cancel) {
            dismiss();

            // ok button
        } else if (v.getId() == R.id.ok) {
            try {
                Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
                // Loads the row again and changes only its name; the host is notified only if the
                // update does not throw, but the dialog closes either way.
                MapLayer layer = mapLayerDao.queryForId(mapLayerId);
                layer.setName(layerNameEdit.getText().toString());
                mapLayerDao.update(layer);
                activity.onLayerNameChanged();
            } catch (SQLException e) {
                Log.e(TAG, "Error updating map layer name");
            }
            dismiss();
        }
    }

    /**
     * Host contract: a notification after renaming, and the helper that provides the MapLayer Dao.
     */
    public static interface OnLayerNameChangeListener{
        void onLayerNameChanged();
        MetaDatabaseHelper getHelper();
    }
}
