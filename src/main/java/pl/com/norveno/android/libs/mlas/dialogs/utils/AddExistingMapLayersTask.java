/*
 * Adds layers already stored in the database to the current map on a background thread, each as a
 * new map-layer row. doInBackground locks screen orientation, shows progress through the handler
 * and reads the forest-number resources. It then builds a MapLayer for each requested layer id
 * through prepareCommonMapLayer. Vector layers also get a fresh Style row, taken from a matching
 * default style if there is one, otherwise copied from the newest map layer of the same layer,
 * otherwise generated. onPostExecute hides progress, unlocks orientation and passes the layer type
 * string to the handler only on success.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ScreenOrientationHelper;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

public class AddExistingMapLayersTask extends AsyncTask<ExistingLayersParam, Void, String> {

	private static final String TAG = AddExistingMapLayersTask.class.getSimpleName();
	
	/**
	 * Supplies the activity context, the database helper and the progress callbacks;
	 * doInBackground and onPostExecute both call it.
	 */
	private final AddExistingMapLayersHandler handler;

	public AddExistingMapLayersTask(AddExistingMapLayersHandler handler) {
		this.handler = handler;
	}

	public interface AddExistingMapLayersHandler {
		Activity getContext();

		MetaDatabaseHelper getHelper();

		void hideProgress();

		void onLayerListUpdated(String title);

		void showProgress(String msg);
	}

	/**
	 * Loads the Layer by id and builds an unsaved MapLayer carrying its name and the given map;
	 * the order key is computed from the selected map id in AppProperties and the layer type
	 * string, not from the map argument.
	 */
	private MapLayer prepareCommonMapLayer(Integer layerId,
										   LayerType layerType, Map map, MetaDatabaseHelper helper)
			throws SQLException {
		Layer layer = helper.getDaoFor(Layer.class).queryForId(layerId);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setName(layer.getName());
		mapLayer.setMap(map);
		mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper,
				AppProperties.getInstance().getSelectedMapId(),
				layerType.toString()));
		return mapLayer;
	}

	private void createNonVectorMapLayer(Integer layerId, LayerType layerType,
										 Map map, MetaDatabaseHelper helper) throws SQLException {
		MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, map, helper);
		// WMS and raster layers start fully opaque and carry no style.
		mapLayer.setOpacity(100);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	private void createVectorMapLayer(Integer layerId, LayerType layerType,
									  List<String> forestNumLayers,
									  String defaultForestNumLayerStyle, Map map, MetaDatabaseHelper helper)
			throws SQLException {
		MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, map, helper);
		// Loads the layer's data so getData returns it; the cast on the next line expects vector
		// data for any layer passed here.
		QueryHelper.getLayerData(helper, mapLayer.getLayer());
		LayerVector layerData = (LayerVector) mapLayer.getLayer().getData();

		Style defaultLayerStyle = null;
		// The forest-number style is tried only when the data table name is in the resource list;
		// if no DefaultStyle row matches, it returns null and the random style below is used
		// instead.
		if (forestNumLayers.contains(layerData.getDataTableName())) {
			defaultLayerStyle = prepareForestNumLayerStyle(mapLayer.getLayer().getName(), defaultForestNumLayerStyle, helper);
		}
		if (defaultLayerStyle == null) {
			defaultLayerStyle = prepareRandomLayerStyle(layerId, layerData.getType(), helper);
		}
		mapLayer.setStyle(defaultLayerStyle);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	/**
	 * Looks up a DefaultStyle by layer name and description and, if one exists, stores a new Style
	 * copied from it, so the map layer gets its own Style row; returns null when nothing matches.
	 */
	private Style prepareForestNumLayerStyle(String layerName, String layerDesc, MetaDatabaseHelper helper) throws SQLException {
		Dao<DefaultStyle, Integer> styleDao = helper
				.getDaoFor(DefaultStyle.class);
		Style style = null;

		DefaultStyle defaultLayerStyle = styleDao.queryBuilder().where().eq("layer_name", layerName).and().eq("description", layerDesc).queryForFirst();
		if (defaultLayerStyle != null) {
			style = new Style();
			style.setName(defaultLayerStyle.getName());
			style.setSldXml(defaultLayerStyle.getSldXml());
			helper.getDaoFor(Style.class).create(style);
		}
		return style;
	}

	private Style prepareRandomLayerStyle(Integer layerId, String layerVectorType, MetaDatabaseHelper helper) throws SQLException {
		Style style;
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		// Newest map layer (highest id) for the same layer id; its style is copied into a new
		// Style row rather than shared.
		MapLayer existing = mapLayerDao.queryBuilder().orderBy("id", false).where().eq("layer_id", layerId).queryForFirst();
		if (existing != null) {
			// Copy random style
			Log.d(TAG, "Copying style from existing layer");
			Style existingStyle = existing.getStyle();
			style = new Style();
			style.setName(existingStyle.getName());
			style.setSldXml(existingStyle.getSldXml());
			helper.getDaoFor(Style.class).create(style);
		} else {
			Log.d(TAG, "No similar existing layer found, generating a new style");
			// Generate new random style
			LayerVectorType mappedType = LayerVectorType.fromGeneralLayerType(layerVectorType);
			try {
				style = SldHelper.createStyleForLayer(handler.getContext(), mappedType, helper);
			} catch (IOException e) {
				Log.e(TAG, "Unable to generate style: " + e.getMessage());
				// Wrapping as SQLException lets the single catch in doInBackground handle
				// generation failures too.
				throw new SQLException(e);
			}
		}
		return style;
	}

	@Override
	protected void onPostExecute(String result) {
		handler.hideProgress();
		// Pairs with the lock taken at the start of doInBackground; it runs even when the task
		// failed.
		ScreenOrientationHelper.unlockScreenOrientation(handler.getContext());
		if (result != null) {
			handler.onLayerListUpdated(result);
		}
	}

	@Override
	protected String doInBackground(ExistingLayersParam... params) {
		ScreenOrientationHelper.lockScreenOrientation(handler.getContext());
		// Orientation is already locked here, so returning null still reaches the unlock in
		// onPostExecute.
		if (params == null || params.length != 1) {
			return null;
		}

		ExistingLayersParam param = params[0];
		handler.showProgress(handler.getContext().getString(R.string.add_existing_progress));
		String[] forestNumLayersArray = handler.getContext().getResources().getStringArray(R.array.forest_num_layers);
		String defaultForestNumLayerStyle = handler.getContext().getString(R.string.forest_num_layer_default_style);
		List<String> forestNumLayers = Arrays.asList(forestNumLayersArray);

		MetaDatabaseHelper helper = handler.getHelper();
		try {
			Map map = QueryHelper.getCurrentMap(helper);
			// WMS and RASTER share the non-vector path; any other type creates nothing yet still
			// returns its type string.
			if (LayerType.WMS.equals(param.getLayerType())) {
				for (Integer layerId : param.getLayerIds()) {
					createNonVectorMapLayer(layerId, param.getLayerType(), map, helper);
				}
			} else if (LayerType.RASTER.equals(param.getLayerType())) {
				for (Integer layerId : param.getLayerIds()) {
					createNonVectorMapLayer(layerId, param.getLayerType(), map, helper);
				}
			} else if (LayerType.VECTOR.equals(param.getLayerType())) {
				for (Integer layerId : param.getLayerIds()) {
					createVectorMapLayer(layerId, param.getLayerType(),
							forestNumLayers, defaultForestNumLayerStyle, map,
							helper);
				}
			}
		} catch (SQLException e) {
			// A failure partway through the loop leaves map layers created earlier stored, and
			// null is returned so no update is reported.
			Log.e(TAG, e.getMessage());
			return null;
		}

		return param.getLayerType().toString();
	}
}
