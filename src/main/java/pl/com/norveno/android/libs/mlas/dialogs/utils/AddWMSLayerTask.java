/*
 * Creates a new WMS layer and adds it to the current map on a background thread. It stores a
 * LayerWms with the server, the selected layer list and the selected map's CRS, then its
 * corresponding Layer, then a fully opaque MapLayer with the next WMS order key. The new MapLayer
 * id goes to onPostExecute, which hides progress and shows a failure toast on null or otherwise
 * notifies the activity.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AddWMSLayerTask extends AsyncTask<WMSLayerParams, Void, Integer> {

	private static final String TAG = AddWMSLayerTask.class.getSimpleName();
	
	private final AddWMSActivity activity;

	public AddWMSLayerTask(AddWMSActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(Integer insertedMapLayerId) {
		activity.hideProgress();
		if (insertedMapLayerId == null) {
			Toast.makeText(activity, R.string.wms_layer_save_failed,
					Toast.LENGTH_SHORT).show();
		} else {
			activity.onLayerAdded();
		}
	}

	@Override
	protected Integer doInBackground(WMSLayerParams... params) {
		// Null here leads to the failure toast in onPostExecute.
		if (params == null || params.length != 1) {
			return null;
		}

		activity.showProgress(activity.getString(R.string.add_layer_progress));
		WMSLayerParams layerParams = params[0];
		LayerWms layerWms = new LayerWms();
		layerWms.setWmsServer(layerParams.getWmsServer());
		layerWms.setLayerList(layerParams.getSelectedLayers());
		Integer insertedMapLayerId = null;
		try {
			layerWms.setCrs(AppProperties.getInstance().getSelectedMapCrs());
			// Each step writes a row; an exception partway leaves the rows written before it and
			// returns null.
			activity.getHelper().getDaoFor(LayerWms.class).create(layerWms);
			Layer corespondingLayer = layerWms.createCorespondingLayer(
					activity.getHelper(), layerParams.getLayerName());

			Map map = QueryHelper.getCurrentMap(activity.getHelper());

			MapLayer mapLayer = new MapLayer();
			mapLayer.setMap(map);
			mapLayer.setLayer(corespondingLayer);
			mapLayer.setName(corespondingLayer.getName());
			mapLayer.setOpacity(100);
			mapLayer.setOrderKey(QueryHelper.getNextOrderKey(
					activity.getHelper(), AppProperties.getInstance()
							.getSelectedMapId(), Layer.LayerType.WMS.toString()));

			activity.getHelper().getDaoFor(MapLayer.class).create(mapLayer);
			// ORMLite create fills in the generated id, so it is read only after the insert.
			insertedMapLayerId = mapLayer.getId();
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Cannot save LayerWms: " + e.getMessage());
		}

		return insertedMapLayerId;
	}

}
