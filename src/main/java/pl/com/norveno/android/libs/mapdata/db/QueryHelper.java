/*
 * Static queries over the DAOs of the given MetaDatabaseHelper. The current map's id comes from
 * AppProperties. A layer's type-specific data is not loaded with the layer: getLayerData fetches
 * it on demand, and the methods that need it call it for each layer. The order-key methods each
 * run a raw MAX query through nextKey, which adds one so that a new row is drawn after the
 * existing ones.
 */
package pl.com.norveno.android.libs.mapdata.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Queries on the meta database shared by the screens and tile providers. Map layers come in
 * drawing order (order_key); measurement layers are the map layers that belong to no map.
 */
public class QueryHelper {

	private static final String TAG = QueryHelper.class.getSimpleName();

	public static Map getCurrentMap(MetaDatabaseHelper helper) throws SQLException {
		// ORMLite's queryForId gives null when no map has the selected id.
		return helper.getDaoFor(Map.class).queryForId(AppProperties.getInstance().getSelectedMapId());
	}

	/**
	 * Loads the layer's type-specific row into layer.getData().
	 */
	public static void getLayerData(MetaDatabaseHelper helper, Layer layer) throws SQLException {
		Class<? extends LayerData> dataClass;
		// Enum valueOf throws IllegalArgumentException when the stored type is no constant name.
		// RASTER and any type without its own case read their data from LayerRaster.
		switch (Layer.LayerType.valueOf(layer.getType())) {
		case TMS:
			dataClass = LayerTms.class;
			break;
		case WMS:
			dataClass = LayerWms.class;
			break;
		case WMTS:
			dataClass = LayerWmts.class;
			break;
		case VECTOR:
			dataClass = LayerVector.class;
			break;
		default:
			dataClass = LayerRaster.class;
			break;
		}
		// The data row is looked up by layerDataId in the table of the chosen class; when no row
		// has that id, the layer's data is set to null.
		layer.setData(helper.getDaoFor(dataClass).queryForId(layer.getLayerDataId()));
	}

	public static List<MapLayer> getAllMapLayersWithLayers(MetaDatabaseHelper helper, int mapId) throws SQLException {
		return helper.getDaoFor(MapLayer.class).queryBuilder().orderBy(MapLayer.ORDER_KEY, true)
				.where().eq(MapLayer.MAP_ID, mapId).query();
	}

	public static List<MapLayer> getVisibleMapLayersByType(MetaDatabaseHelper helper, int mapId, Layer.LayerType type)
			throws SQLException {
		QueryBuilder<Layer, Integer> layers = helper.getDaoFor(Layer.class).queryBuilder();
		layers.where().eq(Layer.TYPE, type.toString());
		QueryBuilder<MapLayer, Integer> mapLayers = helper.getDaoFor(MapLayer.class).queryBuilder();
		// Rows come back in ascending order_key, limited to visible layers of this map; the join
		// below keeps only those whose layer has the given type.
		mapLayers.orderBy(MapLayer.ORDER_KEY, true).where().eq(MapLayer.MAP_ID, mapId).and().eq(MapLayer.VISIBLE, true);
		return mapLayers.join(layers).query();
	}

	/**
	 * Visible TMS, WMS and WMTS layers of the current map: the ones that tiles can be fetched for.
	 */
	public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper helper) throws SQLException {
		int mapId = AppProperties.getInstance().getSelectedMapId();
		List<MapLayer> result = new ArrayList<MapLayer>();
		for (MapLayer mapLayer : getAllMapLayersWithLayers(helper, mapId)) {
			String type = mapLayer.getLayer().getType();
			// Types are compared as strings, so any type other than VECTOR and RASTER passes, not
			// only TMS, WMS and WMTS.
			if (mapLayer.isVisible() && !Layer.LayerType.VECTOR.toString().equals(type)
					&& !Layer.LayerType.RASTER.toString().equals(type)) {
				result.add(mapLayer);
			}
		}
		return result;
	}

	/**
	 * The attribution of the map's first layer of the type that has one (TMS and WMTS data carry
	 * one), null if none.
	 */
	public static String getAttributionOfFirstLayerByType(MetaDatabaseHelper helper, Integer mapId, Layer.LayerType type)
			throws SQLException {
		// Stops at the first layer whose data is TMS or WMTS. For type WMS every layer gets its
		// data loaded, none matches, and the result is null.
		for (MapLayer mapLayer : getVisibleMapLayersByType(helper, mapId, type)) {
			getLayerData(helper, mapLayer.getLayer());
			LayerData data = mapLayer.getLayer().getData();
			if (data instanceof LayerTms) {
				return ((LayerTms) data).getAttribution();
			} else if (data instanceof LayerWmts) {
				return ((LayerWmts) data).getAttribution();
			}
		}
		return null;
	}

	/**
	 * @param visibleOnly only the layers shown
	 * @param withData also load each layer's data
	 */
	public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper, boolean visibleOnly, boolean withData)
			throws SQLException {
		QueryBuilder<MapLayer, Integer> query = helper.getDaoFor(MapLayer.class).queryBuilder();
		query.orderBy(MapLayer.ORDER_KEY, true);
		if (visibleOnly) {
			// A null map id is what marks a measurement layer.
			query.where().isNull(MapLayer.MAP_ID).and().eq(MapLayer.VISIBLE, true);
		} else {
			query.where().isNull(MapLayer.MAP_ID);
		}
		List<MapLayer> mapLayers = query.query();
		if (withData) {
			for (MapLayer mapLayer : mapLayers) {
				// One more query for each layer.
				getLayerData(helper, mapLayer.getLayer());
			}
		}
		return mapLayers;
	}

	public static List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException {
		List<Layer> layers = new ArrayList<Layer>();
		// Hidden layers are included, since visibleOnly is false.
		for (MapLayer mapLayer : getMeasurementMapLayers(helper, false, true)) {
			layers.add(mapLayer.getLayer());
		}
		return layers;
	}

	public static List<LayerVectorAttribute> getAttributesForVectorLayer(MetaDatabaseHelper helper, String tableName)
			throws SQLException {
		// The join keeps only the attributes of the vector layer stored in tableName, ordered by
		// their own order_key.
		QueryBuilder<LayerVector, Integer> vectors = helper.getDaoFor(LayerVector.class).queryBuilder();
		vectors.where().eq(LayerVector.DATA_TABLE_NAME, tableName);
		return helper.getDaoFor(LayerVectorAttribute.class).queryBuilder()
				.orderBy(LayerVectorAttribute.ORDER_KEY, true).join(vectors).query();
	}

	/**
	 * The reference system of the vector layer kept in tableName, -1 if there is none.
	 */
	public static int getVectorLayerSrid(MetaDatabaseHelper helper, String tableName) {
		try {
			LayerVector layerVector = helper.getDaoFor(LayerVector.class).queryBuilder()
					.where().eq(LayerVector.DATA_TABLE_NAME, tableName).queryForFirst();
			// Unlike the other methods, failures here are logged and not thrown, so -1 means
			// either no matching row or a failed query.
			return layerVector != null ? layerVector.getCrs() : -1;
		} catch (SQLException e) {
			android.util.Log.e(TAG, "Cannot read srid of " + tableName + ": " + e.getMessage());
			return -1;
		}
	}

	public static int getNextMapOrderKey(MetaDatabaseHelper helper) throws SQLException {
		// Taken over all maps, so every new map goes after the existing ones.
		return nextKey(helper.getDaoFor(Map.class), "SELECT MAX(" + Map.ORDER_KEY + ") FROM " + Map.TABLE_NAME);
	}

	/**
	 * Next order key among the map's layers of the given type.
	 */
	public static int getNextOrderKey(MetaDatabaseHelper helper, int mapId, String layerType) throws SQLException {
		// The map id and layer type are bound as parameters. The maximum is taken only among this
		// map's layers of one type, so layers of different types can share key values.
		return nextKey(helper.getDaoFor(MapLayer.class), "SELECT MAX(ml." + MapLayer.ORDER_KEY + ") FROM "
				+ MapLayer.TABLE_NAME + " ml JOIN " + Layer.TABLE_NAME + " l ON l.id = ml." + MapLayer.LAYER_ID
				+ " WHERE ml." + MapLayer.MAP_ID + " = ? AND l." + Layer.TYPE + " = ?", String.valueOf(mapId), layerType);
	}

	public static int getNextMeasurementOrderKey(MetaDatabaseHelper helper) throws SQLException {
		// Counts only the measurement layers, those with a null map id.
		return nextKey(helper.getDaoFor(MapLayer.class), "SELECT MAX(" + MapLayer.ORDER_KEY + ") FROM "
				+ MapLayer.TABLE_NAME + " WHERE " + MapLayer.MAP_ID + " IS NULL");
	}

	public static int getNextAttributeOrderKey(MetaDatabaseHelper helper, Integer layerVectorId) throws SQLException {
		return nextKey(helper.getDaoFor(LayerVectorAttribute.class), "SELECT MAX(" + LayerVectorAttribute.ORDER_KEY
				+ ") FROM " + LayerVectorAttribute.TABLE_NAME + " WHERE " + LayerVectorAttribute.LAYER_VECTOR_ID + " = ?",
				String.valueOf(layerVectorId));
	}

	/**
	 * One more than the MAX that sql selects; 1 when there is no row yet.
	 */
	private static int nextKey(Dao<?, Integer> dao, String sql, String... args) throws SQLException {
		// MAX over no rows still returns one row, holding NULL, which gives 1. A maximum of 7
		// gives 8.
		String[] row = dao.queryRaw(sql, args).getFirstResult();
		return row == null || row[0] == null ? 1 : Integer.parseInt(row[0]) + 1;
	}
}
