/*
 * Lists the layers of the currently selected map and lets the user toggle the visibility of
 * non-editable vector layers, while a label names the map's TMS or WMTS base layer. Each resume
 * starts a background task that queries the map's layers off the UI thread and then fills the
 * adapter and label on the UI thread. A checkbox click comes back through the adapter's listener,
 * writes the flipped visibility with the activity's DAO and marks the activity dirty. onDestroy
 * cancels the running task and sets a flag so a late result leaves the views alone. The host must
 * be SimpleMapLayerConfigActivity, which supplies the database helper and handles zoom and back
 * requests.
 */
package pl.com.norveno.android.apps.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.apps.mlas.SimpleMapLayerConfigActivity;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SimpleMapLayerConfigFragment extends Fragment implements SimpleMapLayerListAdapter.SimpleMapLayerListEventListener, View.OnClickListener {

    private static final String TAG = SimpleMapLayerConfigFragment.class.getSimpleName();
    private SimpleMapLayerConfigActivity activity;
    private SimpleMapLayerListAdapter vectorAdapter;
    private TextView baseLayerView;
    private boolean isDestroyed = false;
    private LoadMapLayersTask loadLayersTask = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, so later calls to getHelper, setDirty and
            // onZoomToLayer can assume the host type.
            this.activity = (SimpleMapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to " + SimpleMapLayerConfigActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // cancel(true) cannot stop onPostExecute for a task whose background work has already
        // finished, which is why isDestroyed is also set and checked there.
        if (loadLayersTask != null) {
            loadLayersTask.cancel(true);
        }
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task on every resume reloads the list after returning from another screen, such
        // as the attribute table.
        loadLayersTask = new LoadMapLayersTask();
        loadLayersTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simple_map_layer_config, container, false);
        vectorAdapter = new SimpleMapLayerListAdapter(activity, this);
        ((ListView) v.findViewById(R.id.vectorsList)).setAdapter(vectorAdapter);
        v.findViewById(R.id.save).setOnClickListener(this);
        // base layer data
        baseLayerView = (TextView) v.findViewById(R.id.map_tms_layer);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // Saving only leaves the screen, since each toggle has already been written to the
                // database.
                activity.onBackPressed();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the attribute table's zoom result under request code 10258 is handled, and a result
        // without a zoomExtent extra is ignored.
        if (requestCode == 10258 && resultCode == AttributeTableActivity.RESULT_ZOOM_TO_EXTENT) {
            MapExtent zoomExtent = (MapExtent) data.getParcelableExtra("zoomExtent");
            if (zoomExtent != null) {
                activity.onZoomToLayer(zoomExtent);
            }
        }
    }

    @Override
    public void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType type) {
        // The flag is flipped in memory before the write, so if update throws, the SQLException is
        // only logged and the activity is still marked dirty.
        mapLayer.setVisible(!mapLayer.isVisible());
        try {
            Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
            mapLayerDao.update(mapLayer);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot update layer " + mapLayer.getName() + ": " + e.getMessage());
        }
        if (Layer.LayerType.VECTOR.equals(type)) {
            // Only vector toggles clear the vector cache; other types just mark the activity
            // dirty.
            new CacheManager.ClearVectorCacheTask().execute();
        }
        activity.setDirty();
    }

    private class LoadMapLayersTask extends AsyncTask<Void, Void, List<MapLayer>> {

        @Override
        protected List<MapLayer> doInBackground(Void... params) {
            List<MapLayer> layers = null;
            try {
                int mapId = AppProperties.getInstance().getSelectedMapId();
                layers = QueryHelper.getAllMapLayersWithLayers(activity.getHelper(), mapId);
            } catch (SQLException e) {
                Log.e(TAG, "Cannot retrieve map layer list for current map");
            }
            return layers;
        }

        @Override
        protected void onPostExecute(List<MapLayer> layers) {
            // A null list means the query failed, so the views keep whatever they showed before.
            if (!isDestroyed && layers != null) {
                vectorAdapter.clear();
                boolean hasBaseLayers = false;
                for (MapLayer l : layers) {
                    try {
                        // make sure data is there
                        QueryHelper.getLayerData(activity.getHelper(), l.getLayer());
                        if (Layer.LayerType.VECTOR.toString().equals(l.getLayer().getType())) {
                            LayerVector lv = (LayerVector) l.getLayer().getData();
                            // Editable vector layers are left out, so only read-only vectors get a
                            // visibility checkbox.
                            if (!lv.isEditable()) {
                                vectorAdapter.add(l);
                            }
                        } else if (Layer.LayerType.TMS.toString().equals(l.getLayer().getType())) {
                            // Every base layer overwrites the label, so with several TMS or WMTS
                            // layers the last one in the list is shown.
                            baseLayerView.setText(getString(R.string.current_tms_prefix) + " " + l.getName());
                            hasBaseLayers = true;
                        } else if (Layer.LayerType.WMTS.toString().equals(l.getLayer().getType())) {
                            baseLayerView.setText(getString(R.string.current_tms_prefix) + " " + l.getName());
                            hasBaseLayers = true;
                        }
                    } catch (SQLException e) {
                        Log.w(TAG, "Cannot retrieve layer data for " + l.getName() + ": " + e.getMessage() + ", skipping");
                    }
                }
                int selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();
                if (!hasBaseLayers) {
                    // With no base layer, the label shows the no-TMS text followed by the map's
                    // EPSG code, for example "(prefix 4326)".
                    baseLayerView.setText(getString(R.string.no_tms) + " (" + getString(R.string.current_epsg_prefix) + " " + selectedMapCrs + ")");
                }
                showUnsupportedRastersInfo(selectedMapCrs);
            }
            // Cleared after finishing, so onDestroy does not cancel a task that has already
            // completed.
            loadLayersTask = null;
        }

        private void showUnsupportedRastersInfo(int epsg) {
            // On a WGS84 map the raster add buttons are disabled, the raster list is hidden and a
            // notice is shown; for any other CRS the raster views stay as they are.
            boolean isWgs = epsg == SpatialReferenceSystem.WGS84.srid;
            if (isWgs) {
                getView().findViewById(R.id.rastersAdd).setEnabled(false);
                getView().findViewById(R.id.rastersAddExisting).setEnabled(false);
                getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
                getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);
            }

        }

    }

}
