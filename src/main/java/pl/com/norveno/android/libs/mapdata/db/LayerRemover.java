/*
 * Deletes layers and maps from the meta database through MetaDatabaseHelper DAOs. For a full
 * removal, it also drops the layer's data table in the raster or vector dorvoza database and
 * clears related caches. Each layer method takes a MapLayer and a flag. False deletes only that
 * map-to-layer link. True loads the layer data through QueryHelper.getLayerData, drops the data
 * table first, then deletes the MapLayer rows for the layer, the Layer and its data row. No
 * transaction is opened here, so a failure part way leaves earlier deletions in place.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import dorvoza.RasterDatabase;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.MultimediaEnabledDatabase;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerRemover {

	private static final String TAG = LayerRemover.class.getSimpleName();

	/**
	 * The data table is dropped before any meta row is deleted. If the drop fails, the
	 * SQLException leaves the meta rows untouched.
	 */
	public void removeRasterLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeFromDatabase) throws SQLException {
		if (removeFromDatabase) {
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);
			// The cast throws ClassCastException unless the layer's data is a LayerRaster.
			LayerRaster layerRasterTaget = (LayerRaster) layer.getData();
			
			RasterDatabase rasterDb = new RasterDatabase();
			// The inner finally closes the database even when open or drop fails. The outer catch
			// turns a dorvoza.Exception from open, drop or close into SQLException.
			try {
				try {
					// 2 = open read-write
					rasterDb.open(AppProperties.getInstance().getRasterDbPath(), 2);
					rasterDb.drop_table(layerRasterTaget.getDataTableName());
				} finally {
					rasterDb.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Cannot remove raster layer due to error: " + e.getMessage());
				throw new SQLException(e);
			}
			Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
			DeleteBuilder<MapLayer, Integer> mapLayersForRemoveDeleteBuilder = mapLayerDao.deleteBuilder();
			// One bulk delete removes the layer's links from every map.
			mapLayersForRemoveDeleteBuilder.where().eq("layer_id", layer.getId());
			mapLayersForRemoveDeleteBuilder.delete();
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerRaster.class).delete(layerRasterTaget);
		} else {
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		}

	}

	/**
	 * Uses the vector database path from AppProperties.
	 */
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeFromDatabase) throws SQLException {
		removeVectorLayer(dbHelper, AppProperties.getInstance().getVectorDbPath(), mapLayer, removeFromDatabase);
	}
	
	/**
	 * vectorDbPath lets a caller drop the table from a vector database other than the default one.
	 */
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, String vectorDbPath, MapLayer mapLayer, boolean removeFromDatabase) throws SQLException {
		if(removeFromDatabase) {
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);
			LayerVector layerVector = (LayerVector) layer.getData();

			VectorDatabase vectorDb = new VectorDatabase();
			try {
				try {
					vectorDb.open(vectorDbPath, MultimediaEnabledDatabase.OPEN_MODE_READWRITE);
					vectorDb.drop_table(layerVector.getDataTableName(), "Geometry");
				} finally {
					vectorDb.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Cannot remove raster layer due to error: " + e.getMessage());
				throw new SQLException(e);
			}

			Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
			Dao<Style, Integer> styleDao = dbHelper.getDaoFor(Style.class);
			// The links are loaded as objects rather than bulk-deleted, so each one's Style row
			// and map cache can be handled before the link goes.
			List<MapLayer> mapLayersForRemove = mapLayerDao.queryBuilder().where().eq("layer_id", layer.getId()).query();
			for(MapLayer tmpMapLayer : mapLayersForRemove) {

				// A link without a map only skips the cache clear; its style and row are still
				// deleted.
				if(tmpMapLayer.getMap() != null) {
					VectorDatabaseCache.getInstance().clearCacheForMap(tmpMapLayer.getMap().getId());
				}
				if(tmpMapLayer.getStyle() != null){
					styleDao.delete(tmpMapLayer.getStyle());
				}

				mapLayerDao.delete(tmpMapLayer);
			}

			Dao<LayerVectorAttribute, Integer> vectorAttrDao = dbHelper.getDaoFor(LayerVectorAttribute.class);
			Dao<LayerVectorAttributeDict, Integer> vectorAttrDictDao = dbHelper.getDaoFor(LayerVectorAttributeDict.class);
			DeleteBuilder<LayerVectorAttributeDict, Integer> vectorAttrDictDeleteBuilder = vectorAttrDictDao.deleteBuilder();
			// Dictionary rows are deleted before their attribute row. The builder is reused across
			// attributes.
			for(LayerVectorAttribute vectorAttr : layerVector.getAttributes()) {
				// reset() clears the previous attribute's condition, so each delete matches only
				// the current attribute id.
				vectorAttrDictDeleteBuilder.reset();
				vectorAttrDictDeleteBuilder.where().eq("layer_vector_attribute_id", vectorAttr.getId());
				vectorAttrDictDeleteBuilder.delete();
				vectorAttrDao.delete(vectorAttr);
			}

			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerVector.class).delete(layerVector);
		} else {
			// This path reads mapLayer.getMap() without a null check, so the link must have a map.
			if(mapLayer.getStyle() != null){
				dbHelper.getDaoFor(Style.class).delete(mapLayer.getStyle());
			}
			VectorDatabaseCache.getInstance().clearCacheForMap(mapLayer.getMap().getId());
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		}
	}

	/**
	 * Deletes the map's links and their styles, then the map and its vector cache. The Layer rows
	 * and data tables are kept, so other maps can still use them.
	 */
	public void removeMap(MetaDatabaseHelper dbHelper, Map map) throws SQLException {
		List<MapLayer> mapLayersForRemove = dbHelper.getDaoFor(MapLayer.class).queryBuilder().where().eq("map_id", map.getId()).query();

		Dao<Style, Integer> styleDao = dbHelper.getDaoFor(Style.class);
		Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);

		for(MapLayer tmpMapLayer : mapLayersForRemove) {
			if(tmpMapLayer.getStyle() != null){
				styleDao.delete(tmpMapLayer.getStyle());
			}
		}
		// The links are deleted in one batch call after their styles have been removed one by one.
		mapLayerDao.delete(mapLayersForRemove);

		dbHelper.getDaoFor(Map.class).delete(map);

		CacheManager.clearVectorCacheForMap(map.getId());
	}

	public void removeWMSLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean removeFromDatabase) throws SQLException {
		if(removeFromDatabase) {
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);
			LayerWms layerWms = (LayerWms) layer.getData();


			Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
			// Captured before the bulk delete so that the cache loop below still has each map's
			// CRS.
			List<MapLayer> mapLayersForRemove = mapLayerDao.queryForEq("layer_id", layer.getId());
			DeleteBuilder<MapLayer, Integer> mapLayersForRemoveDeleteBuilder = mapLayerDao.deleteBuilder();
			mapLayersForRemoveDeleteBuilder.where().eq("layer_id", layer.getId());
			mapLayersForRemoveDeleteBuilder.delete();


			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerWms.class).delete(layerWms);

			// The WMS cache is cleared after the meta rows are deleted, keyed as WMSProvider stores
			// the tiles: by the layer id and the CRS of each map that held it.
			for (MapLayer tmpMapLayer : mapLayersForRemove) {
				if (tmpMapLayer.getMap() != null) {
					WMTSDatabaseCache.getInstance().clearCacheForLayer(layer.getId(), tmpMapLayer.getMap().getCrs());
				}
			}
		} else {
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		}

	}

}
