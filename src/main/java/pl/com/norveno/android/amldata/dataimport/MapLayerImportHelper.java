/*
 * Registers a table already imported into the vector database as a vector layer in the meta
 * database. addImportedVectorMapLayer creates the LayerVector row, its Layer and its attribute
 * rows, then builds a MapLayer for the current map. The map layer takes its display name and Style
 * from the first predefined style definition in the import context whose table name matches. It is
 * stored only when such a definition exists. A table that already has a LayerVector with the same
 * data table name is left untouched, so a repeated import adds nothing.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class MapLayerImportHelper {
	private final static String TAG = MapLayerImportHelper.class.getSimpleName();

	/**
	 * Linear search that returns the first definition whose table name equals tableName, or null
	 * when none matches; any later definitions for the same table are ignored.
	 */
	private static PredefinedMapLayerStyleDefinition getMatchingPredefinedStyle(
			String tableName, final AMLDatabaseImportContext importContext) {
		final List<PredefinedMapLayerStyleDefinition> predefinedStyles = importContext
				.getPredefinedStyleDefinitions();
		PredefinedMapLayerStyleDefinition matchingStyleDef = null;
		for (final PredefinedMapLayerStyleDefinition s : predefinedStyles) {
			if (s.getTableName().equals(tableName)) {
				matchingStyleDef = s;
				break;
			}
		}
		return matchingStyleDef;
	}

	/**
	 * @return true if predefined style was used, false otherwise
	 * @throws SQLException
	 */
	private static boolean setMapLayerInfo(final String tableName,
			final MapLayer mapLayer, final Layer layer,
			final AMLDatabaseImportContext importContext,
			final MetaDatabaseHelper dbHelper) throws SQLException {
		// The Layer is renamed and saved before the style lookup, so if the named style is
		// missing, the SQLException is thrown with the new Layer name already stored.
		final PredefinedMapLayerStyleDefinition predefinedStyle = getMatchingPredefinedStyle(
				tableName, importContext);
		boolean predefinedUsed = false;

		if (predefinedStyle != null) {
			mapLayer.setName(predefinedStyle.getLayerName());
			if (mapLayer.getName() != null) {
				// A predefined name that differs from the Layer row's name renames that row as
				// well; an equal or null name leaves the row unchanged.
				if (!mapLayer.getName().equals(layer.getName())) {
					layer.setName(mapLayer.getName());
					dbHelper.getDaoFor(Layer.class).update(layer);
				}
			}

			final List<Style> matchingStyles = dbHelper.getDaoFor(Style.class)
					.queryForEq("name", predefinedStyle.getStyleName());
			if (matchingStyles.isEmpty()) {
				throw new SQLException(
						"Matching style does not exist in database");
			}
			// Several styles may share the name; the first row returned is used.
			mapLayer.setStyle(matchingStyles.get(0));
			predefinedUsed = true;
		} else {
			Log.w(TAG, "No defined style for layer " + tableName
					+ ", not adding to meta database");
		}

		return predefinedUsed;

	}

	/**
	 * Precondition: tableName must already exist in db with a column named exactly Geometry, whose
	 * type becomes the layer type.
	 */
	public static void addImportedVectorMapLayer(final String tableName,
			final String layerName, final int epsg,
			final double avgGeomSize, final double avgGeomPointCount,
			final AMLDatabaseImportContext importContext, final VectorDatabase db,
			final MetaDatabaseHelper dbHelper) throws SQLException {
		// skip tables that already have a vector layer in the meta database
		final Dao<LayerVector, Integer> vectorLayerDao = dbHelper
				.getDaoFor(LayerVector.class);
		final List<LayerVector> existingLayers = vectorLayerDao.queryForEq(
				"data_table_name", tableName);
		if (!existingLayers.isEmpty()) {
			Log.w(TAG, "Layer for " + tableName
					+ " already exists, skipping");
			return;
		}
		final Map currentMap = QueryHelper.getCurrentMap(dbHelper);

		final LayerVector layerVector = new LayerVector();
		layerVector.setDataTableName(tableName);
		layerVector.setCrs(epsg);
		layerVector.setEditable(false);

		layerVector.setAvgGeometryPoints(avgGeomPointCount);
		layerVector.setAvgGeometrySize(avgGeomSize);

		final LayerAttributeExtractor layerAttributeExtractor = new LayerAttributeExtractor();
		final List<LayerVectorAttribute> layerAttributes = layerAttributeExtractor.getVectorLayerAttributes(
				tableName, db);
		final Dao<LayerVectorAttribute, Integer> layerAttributeDao = dbHelper
				.getDaoFor(LayerVectorAttribute.class);

		// Resolved before anything is written, so a table without a Geometry column fails with
		// IllegalArgumentException and leaves no rows behind.
		String geometryType = getLayerGeometryType(tableName, layerAttributes);
		layerVector.setType(geometryType);

		vectorLayerDao.create(layerVector);
		final Layer mainLayer = layerVector.createCorespondingLayer(dbHelper,
				layerName);
		mainLayer.setAlterable(false);
		dbHelper.getDaoFor(Layer.class).update(mainLayer);
		
		// Attributes are saved only after the LayerVector row exists, and each one is linked to
		// it; the Geometry column is kept but marked not visible.
		for (final LayerVectorAttribute layerVectorAttribute : layerAttributes) {
			if("Geometry".equals(layerVectorAttribute.getColumnName()))
			{
				layerVectorAttribute.setVisible(false);
			}
			layerVectorAttribute.setLayerVector(layerVector);
			layerAttributeDao.create(layerVectorAttribute);
		}
		final MapLayer mapLayer = new MapLayer();
		mapLayer.setAlterable(false);
		mapLayer.setLayer(mainLayer);
		mapLayer.setMap(currentMap);
		// The next order key for the VECTOR type in the current map places this layer after the
		// existing vector layers.
		mapLayer.setOrderKey(QueryHelper.getNextOrderKey(dbHelper,
				currentMap.getId(), Layer.LayerType.VECTOR.toString()));
		mapLayer.setVisible(true);

		// Without a matching predefined style the MapLayer is never created, while the
		// LayerVector, Layer and attributes written above stay in the database.
		if (setMapLayerInfo(tableName, mapLayer, mainLayer, importContext,
				dbHelper)) {
			dbHelper.getDaoFor(MapLayer.class).create(mapLayer);
		}

	}
	
	/**
	 * layerName is used only in the error message; the first attribute whose column name is
	 * exactly Geometry decides the type.
	 */
	private static String getLayerGeometryType(String layerName, List<LayerVectorAttribute> layerAttributes) {
		for (LayerVectorAttribute attr : layerAttributes) {
			if ("Geometry".equals(attr.getColumnName()))
				return attr.getType();
		}
		throw new IllegalArgumentException("Layer " + layerName + " needs to have Geometry column");
	}
}
