/*
 * Hosts the map and layer configuration screen. It shows either a fragment that picks a base
 * TMS/WMTS layer or CRS for a new map, or a fragment that manages the selected map's layers.
 * Dialogs, fragments and a background task call back through the implemented listener interfaces.
 * The activity then writes Map and MapLayer rows through the ORMLite helper, records the selected
 * map in AppProperties and updates the isDirty and isNewMap flags. Those flags decide the result
 * returned on back or zoom. The shared progressDialog field is shown by onDeletingLayer or
 * showProgress and dismissed by onLayerDeleted or hideProgress.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapLayerConfigActivity extends OrmLiteBaseActivity<MetaDatabaseHelper>
		implements EPSGPickerDialog.OnEPSGPickedHandler,
		MapLayerConfigTmsWmtsFragment.MapLayerConfigTmsSelectedListener,
		LayerOptionsDialogFragment.LayerListChangedListener, AddExistingMapLayersTask.AddExistingMapLayersHandler,
		ChangeLayerNameDialog.OnLayerNameChangeListener {

	private static final String TAG = MapLayerConfigActivity.class.getSimpleName();
	/**
	 * Single tag for whichever fragment fills the content view, so every lookup by this tag finds
	 * the one currently shown.
	 */
	private static final String FRAGMENT_TAG = "fragment";
	/**
	 * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), telling the caller
	 * to read ZOOM_EXTENT from the returned intent.
	 */
	public static final int RESULT_ZOOM_TO_EXTENT = -44;
	public final static String ZOOM_EXTENT = "zoomExtent";
	public static final String ZOOM_WITH_REFRESH = "zoomWithRefresh";
	private static final String IS_DIRTY_PARAM = "isDirty";
	private static final String IS_NEW_MAP_PARAM = "isNewMap";
	public static final String NEW_MAP_REQUEST_PARAM = "newMapRequest";

	private ProgressDialog progressDialog;

	/**
	 * Set once the map or its layers change; it picks RESULT_OK over RESULT_CANCELED on back and
	 * is passed as ZOOM_WITH_REFRESH.
	 */
	protected boolean isDirty;
	/**
	 * Set only by createMap, so zoom-to-layer is refused for a map created in this activity.
	 */
	private boolean isNewMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it under FRAGMENT_TAG, so only the two flags are read back.
		if (savedInstanceState == null) {
			boolean newMapRequest =  getIntent().getBooleanExtra(NEW_MAP_REQUEST_PARAM, false);
			final Fragment mainFragment;
			if (newMapRequest) {
				// A new-map request counts as a change from the start, so leaving with back still
				// returns RESULT_OK.
				isDirty = true;
				mainFragment = new MapLayerConfigTmsWmtsFragment();
				setTitle(R.string.new_map_layer_config);
			} else {
				mainFragment = new MapLayerConfigUnderlaysFragment();
			}
			getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment, FRAGMENT_TAG).commit();
		} else {
			isDirty = savedInstanceState.getBoolean(IS_DIRTY_PARAM, false);
			isNewMap = savedInstanceState.getBoolean(IS_NEW_MAP_PARAM, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_DIRTY_PARAM, isDirty);
		outState.putBoolean(IS_NEW_MAP_PARAM, isNewMap);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (isDirty) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onEPSGPicked(int epsg) {
		// EPSG picks only apply to the base-layer fragment and are ignored when the underlays
		// fragment is showing.
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment instanceof MapLayerConfigTmsWmtsFragment) {
			final MapLayerConfigTmsWmtsFragment mapLayerConfigTmsFragment = (MapLayerConfigTmsWmtsFragment) fragment ;
			mapLayerConfigTmsFragment.onEpsgSelected(epsg);
		}
	}

	@Override
	public void onTmsOrWmtsSelected(final Layer selectedLayer, final String mapName) {
		try {
			// getData below is read after this call, and its CRS and attribution become the new
			// map's CRS and attribution.
			QueryHelper.getLayerData(getHelper(), selectedLayer);
			if (Layer.LayerType.TMS.toString().equals(selectedLayer.getType())) {
				final LayerTms layerTms = (LayerTms) selectedLayer.getData();
				createMap(layerTms.getCrs(), mapName, selectedLayer,
						layerTms.getAttribution());
			} else if (Layer.LayerType.WMTS.toString().equals(selectedLayer.getType())){
				final  LayerWmts layerWmts = (LayerWmts) selectedLayer.getData();
				createMap(layerWmts.getCrs(), mapName, selectedLayer,
						layerWmts.getAttribution());
			} else {
				throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
			}

			// Reached only after the map row exists; on SQLException the base-layer fragment stays
			// so the user can retry.
			final Fragment fragment = new MapLayerConfigUnderlaysFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} catch (SQLException e) {
			Log.e(TAG, "Error creating map: " + e.getMessage());
			Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNoTmsSelected(int epsg, String mapName) {
		try {
			createMap(epsg, mapName);
			final Fragment fragment = new MapLayerConfigUnderlaysFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} catch (SQLException e) {
			Log.e(TAG, "Error creating map: " + e.getMessage());
			Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
		}
	}

	private void createMap(int epsg, String name) throws SQLException {
		createMap(epsg, name, null, null);
	}

	/**
	 * The Map is inserted before the MapLayer because the layer's map link and its order key both
	 * use map.getId(), which ORMLite sets on create. A null or empty attribution leaves the map's
	 * attribution unset.
	 */
	private void createMap(int epsg, String name, Layer baseLayer, String attribution) throws SQLException {
		final Dao<Map, Integer> mapDao = getHelper().getDaoFor(Map.class);
		Map map = new Map();
		map.setCrs(epsg);
		map.setName(name);
		if (!TextUtils.isEmpty(attribution)) map.setAttribution(attribution);
		map.setOrderKey(QueryHelper.getNextMapOrderKey(getHelper()));
		mapDao.create(map);

		if (baseLayer != null) {
			MapLayer baseMapLayer = new MapLayer();
			baseMapLayer.setLayer(baseLayer);
			baseMapLayer.setName(baseLayer.getName());
			baseMapLayer.setVisible(true);
			baseMapLayer.setMap(map);
			baseMapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), map.getId(), baseLayer.getType()));
			final Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
			mapLayerDao.create(baseMapLayer);
		}
		
		// The new map becomes the selected one, so later cache clears and layer edits use its id
		// and CRS.
		AppProperties.getInstance().setSelectedMapId(map.getId());
		AppProperties.getInstance().setSelectedMapCrs(map.getCrs());
		isNewMap = true;
	}

	@Override
	public void onLayerListUpdated(String layerType) {
		// Only vector layer changes clear the selected map's vector cache; every layer type marks
		// the screen dirty and reloads the list.
		if (Layer.LayerType.VECTOR.toString().equals(layerType)) {
			Log.d(TAG, "Clearing vector cache for current map");
			CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
		}
		setDirty();
		reloadMapLayers();
	}

	public void setDirty() {
		isDirty = true;
	}

	@Override
	public void onZoomToLayer(MapExtent extent) {
		// For a new map the activity stays open and only shows a warning.
		if (isNewMap) {
			Toast.makeText(this, getString(R.string.warn_save_map_first), Toast.LENGTH_SHORT).show();
		} else {
			Intent resultData = new Intent();
			resultData.putExtra(ZOOM_EXTENT, extent);
			resultData.putExtra(ZOOM_WITH_REFRESH, isDirty);
			setResult(RESULT_ZOOM_TO_EXTENT, resultData);
			finish();
		}
	}

	@Override
	public void onDeletingLayer(MapLayer layer) {
		progressDialog = new ProgressDialog(this);
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append(getString(R.string.removing_layer_msg)).append(" ").append(layer.getName());
		progressDialog.setMessage(sbuilder.toString());
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Does nothing when no fragment is found. If the base-layer fragment is showing, the cast
	 * fails and an IllegalStateException is thrown instead.
	 */
	public void reloadMapLayers() {
		final Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			try {
				MapLayerConfigUnderlaysFragment underlaysFragment = (MapLayerConfigUnderlaysFragment) fragment;
				underlaysFragment.reloadLayers();
			} catch (ClassCastException e) {
				throw new IllegalStateException("Event called at wrong time!");
			}
		}
	}

	@Override
	public void onLayerDeleted(String layerType, boolean successfully) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Marked dirty even when deletion failed.
		setDirty();

		if (successfully) {
			reloadMapLayers();
		} else {
			Toast.makeText(this, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Got result for request: " + requestCode + " result code: " + resultCode);
		// Requests that add a layer
		if (requestCode == MapLayerConfigUnderlaysFragment.ADD_LAYER_REQUEST || requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == LayerStyleActivity.LAYER_STYLE_ACTIVITY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == LayerStyleActivity.LAYER_STYLE_ACTIVITY_REQUEST) {
					new CacheManager.ClearVectorCacheTask().execute();
				}
				setDirty();
				Log.i(TAG, "Added layer");
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Activity getContext() {
		return MapLayerConfigActivity.this;
	}

	@Override
	public void showProgress(final String message) {
		// The dialog is built on the UI thread, so callers on any thread can use it. Each call
		// assigns a new dialog to progressDialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(MapLayerConfigActivity.this);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	@Override
	public void hideProgress() {
		// The null check runs on the calling thread; dismiss runs later on the UI thread against
		// whatever progressDialog holds then.
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onLayerNameChanged() {
		reloadMapLayers();
	}
}
