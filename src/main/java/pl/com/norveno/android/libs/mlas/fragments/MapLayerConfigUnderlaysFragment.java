/*
 * Lists the layers of the currently selected map in three tabs (rasters, vectors, WMS), with a
 * label naming the active base layer, and lets the user add new or existing layers, toggle
 * visibility, open layer options or open a vector layer's attribute table. Each onResume or
 * reloadLayers call starts a LoadMapLayersTask, which queries the database off the main thread and
 * then sorts the rows into the three adapters and the base-layer label. The fragment must be
 * attached to MapLayerConfigActivity, which supplies the database helper, zooming and the dirty
 * flag. The selected tab is kept in the saved-state bundle across recreation and stored through
 * LastLayerTabPersister when the fragment stops.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddRasterActivity;
import pl.com.norveno.android.libs.mlas.activities.AddShapefileActivity;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.fragments.utils.LastLayerTabPersister;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapLayerConfigUnderlaysFragment extends Fragment implements View.OnClickListener,
		MapLayerListAdapter.MapLayerListEventListener {
	private static final String TAG = MapLayerConfigUnderlaysFragment.class.getSimpleName();
	
	/**
	 * Raster and WMS adds share ADD_LAYER_REQUEST, which onActivityResult only logs, while
	 * ADD_VECTOR_LAYER_REQUEST also clears the vector caches on success.
	 */
	public static final int ADD_LAYER_REQUEST = 1337;
	public static final int ADD_VECTOR_LAYER_REQUEST = 1339;
	private static final String DIALOG_TAG = "dialog";
	
	private static final String KEY_CURRENT_TAB = "currentTab";
	
	/**
	 * Typed host reference, set in onAttach and nulled in onDetach; the load task and the event
	 * callbacks read the database helper through it.
	 */
	private MapLayerConfigActivity activity;
	private MapLayerListAdapter rasterAdapter;
	private MapLayerListAdapter vectorAdapter;
	private MapLayerListAdapter wmsAdapter;
	
	/**
	 * Set in onDestroy so a load that still delivers its result afterwards does not touch the
	 * adapters or views.
	 */
	private boolean isDestroyed = false;
	/**
	 * Holds the running load, or null when none runs; onPostExecute resets it to null.
	 */
	private LoadMapLayersTask loadLayersTask = null;
	private TextView baseLayerView;
	private TabHost tabHost;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast becomes an IllegalStateException, so a wrong host fails at attach time and
		// not later at the first use of the helper.
		try {
			this.activity = (MapLayerConfigActivity) activity;
		}
		catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " may only be attached to MapLayerConfigActivity");
		}
	}
	
	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_layer_config_underlays, container, false);
        view.findViewById(R.id.save).setOnClickListener(this);
        // Raster and WMS adapters get a third argument of false, while the vector adapter uses the
        // two-argument constructor; all three send their row events back to this fragment.
        rasterAdapter = new MapLayerListAdapter(getActivity(), this, false);
        ListView rasterListView = (ListView) view.findViewById(R.id.rastersList);
        rasterListView.setAdapter(rasterAdapter);
        view.findViewById(R.id.rastersAdd).setOnClickListener(this);
        view.findViewById(R.id.rastersAddExisting).setOnClickListener(this);

        vectorAdapter = new MapLayerListAdapter(getActivity(), this);
        ListView vectorListView = (ListView) view.findViewById(R.id.vectorsList);
        vectorListView.setAdapter(vectorAdapter);
        view.findViewById(R.id.vectorsAdd).setOnClickListener(this);
        view.findViewById(R.id.vectorsAddExisting).setOnClickListener(this);

        wmsAdapter = new MapLayerListAdapter(getActivity(), this, false);
        ListView wmsListView = (ListView) view.findViewById(R.id.wmsList);
        wmsListView.setAdapter(wmsAdapter);
        view.findViewById(R.id.wmsAdd).setOnClickListener(this);
        view.findViewById(R.id.wmsAddExisting).setOnClickListener(this);

        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when a TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("rastersTab");
        spec.setIndicator(getString(R.string.map_menu_rasters));
        spec.setContent(R.id.rastersTab);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("vectorsTab");
        spec.setIndicator(getString(R.string.map_menu_vectors));
        spec.setContent(R.id.vectorsTab);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("wmsTab");
        spec.setIndicator(getString(R.string.map_menu_wms));
        spec.setContent(R.id.wmsTab);
        tabHost.addTab(spec);

        // Saved state wins over the persisted tab, so recreation restores the tab that was
        // showing, while a fresh open uses the tab stored by onStop.
        if (savedInstanceState != null ) {
            tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
        }
        else {
        	tabHost.setCurrentTab(LastLayerTabPersister.getLastTab(getActivity()));
        }

        baseLayerView = (TextView) view.findViewById(R.id.map_tms_layer);
        // hide keyboard
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        return view;
    }
    
    @Override
    public void onDestroy() {
    	// Cancelling keeps onPostExecute from running for that task; isDestroyed covers a result
    	// that is delivered anyway.
    	if (loadLayersTask != null) {
    		loadLayersTask.cancel(true);
    	}
    	isDestroyed = true;
    	super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	// save current tab position
        if (tabHost != null) {
            // tabHost stays null if no view was created, so nothing is written and onCreateView
            // would then read the default 0, the rasters tab.
            bundle.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
        }
    	super.onSaveInstanceState(bundle);
    }

    @Override
    public void onClick(View v) {
        // The add buttons start activities through the host activity with a request code, the
        // add-existing buttons open AddExistingLayerToMapDialog with a "layerType" argument
        // holding the enum's string, and save behaves like a back press.
        if (v.getId() == R.id.rastersAdd) {
            Intent addRasterIntent=new Intent(getActivity(),AddRasterActivity.class);
            getActivity().startActivityForResult(addRasterIntent, ADD_LAYER_REQUEST);
        }
        else if (v.getId() == R.id.rastersAddExisting) {
        	AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();
			Bundle argBundle = new Bundle();
			argBundle.putString("layerType", Layer.LayerType.RASTER.toString());
        	addExistingLayerToMapDialog.setArguments(argBundle);
			addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        }
        else if (v.getId() == R.id.vectorsAdd) {
        	Intent addShapefileIntent = new Intent(getActivity(), AddShapefileActivity.class);
        	getActivity().startActivityForResult(addShapefileIntent, ADD_VECTOR_LAYER_REQUEST);
        }
        else if (v.getId() == R.id.vectorsAddExisting) {
        	AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();
			Bundle argBundle = new Bundle();
			argBundle.putString("layerType", Layer.LayerType.VECTOR.toString());
        	addExistingLayerToMapDialog.setArguments(argBundle);
			addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        }
        else if (v.getId() == R.id.wmsAdd) {
            Intent addWmsIntent=new Intent(getActivity(), AddWMSActivity.class);
            getActivity().startActivityForResult(addWmsIntent, ADD_LAYER_REQUEST);
        }
        else if (v.getId() == R.id.wmsAddExisting) {
        	AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();
			Bundle argBundle = new Bundle();
			argBundle.putString("layerType", Layer.LayerType.WMS.toString());
        	addExistingLayerToMapDialog.setArguments(argBundle);
			addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        }
        else if (v.getId() == R.id.save) {
        	getActivity().onBackPressed();
        }
    }

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Starting a load on every resume refreshes the lists after returning from the add
		// activities or dialogs.
		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}
	
	@Override
	public void onStop() {
		// save last opened tab
		if (tabHost != null && getActivity() != null) {
			// Stores the tab so the next fresh onCreateView opens on it.
			LastLayerTabPersister.saveLastTab(getActivity(), tabHost.getCurrentTab());
		}
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "Got result for request: " + requestCode + " result code: " + resultCode);
		if (requestCode == ADD_LAYER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "Added layer");
			}
		}
		else if (requestCode == ADD_VECTOR_LAYER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// data changed - clean vector caches
				new CacheManager.ClearVectorCacheTask().execute();
			}
		}
		else if (requestCode == 10258) {
			if (resultCode == AttributeTableActivity.RESULT_ZOOM_TO_EXTENT) {
				MapExtent zoomExtent = data.getParcelableExtra("zoomExtent");
				if(zoomExtent != null){
					// zoom to extent
					activity.onZoomToLayer(zoomExtent);
				}
			}
		}
	}

    public void reloadLayers() {
    	// Cancelling first means an older load cannot deliver its list after the new one has
    	// started.
    	if (loadLayersTask != null) {
    		loadLayersTask.cancel(true);
    	}
    	
		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}

	@Override
	public void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType layerType) {
		// The flag is flipped in memory before it is written; on SQLException only a log entry is
		// made, so the object stays flipped while the stored row does not.
		mapLayer.setVisible(!mapLayer.isVisible());
		try {
			Dao<MapLayer, Integer> d = activity.getHelper().getDaoFor(MapLayer.class);
			d.update(mapLayer);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot update layer " + mapLayer.getName() + ": " + e.getMessage());
		}
		
		// Only vector visibility changes clear the vector caches; raster and WMS toggles just mark
		// the host dirty.
		if (Layer.LayerType.VECTOR.equals(layerType)) {
			// data changed - clean vector caches
			new CacheManager.ClearVectorCacheTask().execute();
		}

		((MapLayerConfigActivity)getActivity()).setDirty();
	}
	
	@Override
	public void onMapLayerOptionsClicked(MapLayer mapLayer) {
		Bundle argBundle = new Bundle();
		// The dialog receives only the id under "mapLayerId", not the MapLayer object.
		argBundle.putInt("mapLayerId", mapLayer.getId());
		DialogFragment layerOptionsFragment = new LayerOptionsDialogFragment();
		layerOptionsFragment.setArguments(argBundle);
		layerOptionsFragment.show(getFragmentManager(), DIALOG_TAG);		
	}
	
	@Override
	public void onMapLayerEditClicked(MapLayer mapLayer) {
		Intent attrTableIntent = new Intent(getActivity(),AttributeTableActivity.class);
        attrTableIntent.putExtra("attr_table_title",mapLayer.getLayer().getName());
        // The cast relies on getData returning a LayerVector; onPostExecute loads layer data
        // before a vector layer is added to the list, and only vector rows are built with the
        // two-argument adapter.
        attrTableIntent.putExtra("attr_table_name",((LayerVector)mapLayer.getLayer().getData()).getDataTableName());
        // Started from the fragment, not the activity, so the result reaches this fragment's
        // onActivityResult with code 10258.
        startActivityForResult(attrTableIntent,10258);
	}

	
	private class LoadMapLayersTask extends AsyncTask<Void, Void, List<MapLayer>> {

		@Override
		protected List<MapLayer> doInBackground(Void... params) {
			List<MapLayer> mapLayers = null;
			try {
				// Reads the map id when the task runs, so a selection changed before execution is
				// picked up.
				int currentMapId = AppProperties.getInstance().getSelectedMapId();
				mapLayers = QueryHelper.getAllMapLayersWithLayers(activity.getHelper(), currentMapId);
			} catch (SQLException e) {
				// On failure null is returned, and onPostExecute then leaves the lists as they
				// were.
				Log.e(TAG, "Cannot retrieve map layer list for current map");
			}
			return mapLayers;
		}
		
		@Override
		protected void onPostExecute(List<MapLayer> result) {
			if (!isDestroyed && result != null) {
				// All three lists are emptied before refilling so repeated loads do not duplicate
				// rows.
				rasterAdapter.clear();
				vectorAdapter.clear();
				wmsAdapter.clear();
				boolean baseLayerPresent = false;
				for (MapLayer mapLayer : result) {
					try {
						// load layer data
						QueryHelper.getLayerData(activity.getHelper(), mapLayer.getLayer());
						if (Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
							rasterAdapter.add(mapLayer);
						}
						else if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())){
							LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
							// Editable vector layers are left out of the list; only non-editable
							// ones appear.
							if(!layerVector.isEditable()) {
								vectorAdapter.add(mapLayer);
							}
						}
						else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
							wmsAdapter.add(mapLayer);
						}
                        // if it is a basemap
                        else if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
                            baseLayerView.setText(getString(R.string.current_tms_prefix) + " " + mapLayer.getName());
                            baseLayerPresent = true;
                        }				// if it is a base map
                        else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                            baseLayerView.setText(getString(R.string.current_tms_prefix) + " " + mapLayer.getName());
                            baseLayerPresent = true;
                        }
					} catch (SQLException e) {
						Log.w(TAG, "Cannot retrieve layer data for " + mapLayer.getName() + ": " + e.getMessage() + ", skipping");
					}
				}
                int currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
                // With no TMS or WMTS layer the label shows the no-base-layer text followed by the
                // map's EPSG code in parentheses.
                if (!baseLayerPresent) {
                    baseLayerView.setText(getString(R.string.no_tms) + " (" + getString(R.string.current_epsg_prefix) + " " + currentEpsg + ")");
                }
                // Runs only after a successful load, since it reads the same selected CRS.
                showUnsupportedRastersInfo(currentEpsg);
			}
			// Reset even when the result was dropped, so reloadLayers later sees no running task.
			loadLayersTask = null;
		}

        private void showUnsupportedRastersInfo(int epsg) {
            // For the WGS84 srid the raster add buttons are disabled and the list is swapped for
            // the unsupported-info text; nothing in this fragment re-enables them for another CRS.
            if (epsg == SpatialReferenceSystem.WGS84.srid) {
                // disable buttons
                getView().findViewById(R.id.rastersAdd).setEnabled(false);
                getView().findViewById(R.id.rastersAddExisting).setEnabled(false);

                // replace list with information text
                getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
                getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);
            }
        }
	}

}
