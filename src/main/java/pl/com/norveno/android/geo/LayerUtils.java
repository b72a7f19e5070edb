package pl.com.norveno.android.geo;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Extents of layers, of the forest data and of record selections, in the current map's system.
 */
public class LayerUtils {

	/**
	 * Extent of the forest data (null when there is none).
	 */
	public static MapExtent getForestDataExtent() {
		return AMLDatabase.getInstance().getForestDataExtent(AppProperties.getInstance().getSelectedMapCrs());
	}

	/**
	 * Extent of a vector or raster layer; null for other layers or an empty one. A raster keeps
	 * the extent it was imported with, in the map's system.
	 */
	public static MapExtent getLayerExtent(MetaDatabaseHelper helper, MapLayer mapLayer) throws SQLException {
		Layer layer = mapLayer.getLayer();
		if (layer.getData() == null) {
			QueryHelper.getLayerData(helper, layer);
		}
		LayerData data = layer.getData();
		if (data instanceof LayerVector) {
			LayerVector vector = (LayerVector) data;
			return AMLDatabase.getInstance().getLayerExtent(vector.getDataTableName(), vector.getCrs(),
					QueryHelper.getCurrentMap(helper).getCrs());
		} else if (data instanceof LayerRaster) {
			return MapExtent.fromString(((LayerRaster) data).getDataExtent());
		}
		return null;
	}

	/**
	 * Extent of the selected records.
	 */
	public static MapExtent getSelectionExtent(RecordSelectionInfo selectionInfo) {
		return AMLDatabase.getInstance().getSelectionExtent(selectionInfo.referencedTable,
				selectionInfo.referencedColumn, selectionInfo.referencedCrs, selectionInfo.selectionId,
				AppProperties.getInstance().getSelectedMapCrs());
	}
}
