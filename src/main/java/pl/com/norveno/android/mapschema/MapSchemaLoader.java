/*
 * Fills a caller-supplied MapSchema from the metadata database for one map id. loadSchema reads
 * the map row, then walks the map's groups: for each group it reads that group's server, then its
 * ordinary and measured layers, and attaches them to the group and the schema. Finally it loads a
 * per-layer attribute table, which does not depend on the map id. The helpers share the mDB field,
 * which loadSchema sets first, and each prepared statement is closed in a finally block.
 */
package pl.com.norveno.android.mapschema;

import android.util.Log;

import java.util.HashMap;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.MetaDatabase;

public class MapSchemaLoader
{
	final static String TAG = MapSchemaLoader.class.getSimpleName();
	
	private MapSchema mapSchema;
	/**
	 * Set at the start of loadSchema; the private helpers read it, so they only work after that
	 * call.
	 */
	private MetaDatabase mDB;

	public MapSchemaLoader(MapSchema aMapSchema)
	{
		mapSchema = aMapSchema;
	}

	/**
	 * Returns false when no map row matches or a database exception is raised; after an exception
	 * the schema may already be partly filled.
	 */
	public boolean loadSchema(int aMapId)
	{
		try
		{
			mDB = MetaDatabase.getInstance();
			Stmt mapStmt = mDB.prepare("SELECT description, attribution FROM map WHERE map_id = ?;");
			try
			{
				mapStmt.bind(1, aMapId);

				// Only the first matching row is used; with no row the schema is left untouched
				// and false is returned.
				if (mapStmt.step())
				{
					mapSchema.setMapID(aMapId);
					mapSchema.setDescription(mapStmt.column_string(0));
					mapSchema.setLicenceText(mapStmt.column_string(1));
					mapSchema.setDefaultAMLVisible(true);
				}
				else
				{
					return false;
				}
			}finally{
				mapStmt.close();
			}

			// The column indexes below follow the table's column order under SELECT *: 0 group id,
			// 1 name, 2 parent id, 3 map id, 4 server id.
			mapStmt = mDB.prepare("SELECT * FROM mapgroup WHERE map_id=? order by mapserver_id, mapgroup_id desc;");
			try
			{
				mapStmt.bind(1, aMapId);
				while (mapStmt.step())
				{
					MapGroup mapGroup = new MapGroup(mapStmt.column_string(1));
					mapGroup.setMapId(mapStmt.column_int(3));
					mapGroup.setMapGroupId(mapStmt.column_int(0));
					mapGroup.setParentId(mapStmt.column_int(2));
					int tempMapServerId = mapStmt.column_int(4);
					// The server is read again for every group, even for groups sharing a server
					// id, and each result is passed to addServer.
					MapServer mapServer = getMapServer(mapGroup, tempMapServerId);
					mapGroup.setMapServer(mapServer);
					mapSchema.addServer(mapServer);
					loadMapLayers(aMapId, mapGroup, mapServer);//pobieranie maplayer, maplayer_type
					loadMeasuredLayers(aMapId, mapGroup, mapServer); //pobieranie measuredLayer
					mapSchema.addMapGroup(mapGroup);
				}
			}finally{
				mapStmt.close();
			}
			mapSchema.setAmlLayersAttributes(getAttributes(mDB));
			return true;
		}
		catch (dorvoza.Exception error)
		{
			Log.e(TAG, error.toString());
			error.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads layers whose type code does not match the measure pattern; loadMeasuredLayers uses the
	 * same pattern with LIKE, so the two split a group's rows between them.
	 */
	private void loadMapLayers(int aMapId, MapGroup mapGroup, MapServer mapServer) throws dorvoza.Exception
	{
		String strSql = "SELECT maplayer_id, maplayer_type_cd, name, description, style, visible, scale "
				+ "FROM maplayer WHERE maplayer_type_cd NOT LIKE ? AND mapgroup_id = ? AND mapserver_id = ? AND map_id=? "
				+ "ORDER BY maplayer_id DESC;";
		Stmt mapLayerStmt = mDB.prepare(strSql);

		mapLayerStmt.bind(1, "%_measure");
		mapLayerStmt.bind(2, mapGroup.getMapGroupId());
		mapLayerStmt.bind(3, mapServer.getMapServerID());
		mapLayerStmt.bind(4, aMapId);

		try
		{
			while (mapLayerStmt.step())
			{
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMapLayerId(mapLayerStmt.column_int(0));
				mapLayer.setType(mapLayerStmt.column_string(1));
				mapLayer.setName(mapLayerStmt.column_string(2));
				mapLayer.setDescription(mapLayerStmt.column_string(3));
				mapLayer.setStyle(mapLayerStmt.column_string(4));
				// Boolean.valueOf yields true only for the text "true" in any letter case; other
				// text or null gives false.
				mapLayer.setVisible(Boolean.valueOf(mapLayerStmt.column_string(5)));
				mapLayer.setScale(mapLayerStmt.column_int(6));
				mapGroup.addMapLayer(mapLayer);

				// Visible layers on an RWS server are also recorded by name as default AML layers.
				if (mapLayer.isVisible() && mapGroup.getMapServer().getMapServerType().equals("RWS"))
				{
					mapSchema.addDefaultAMLLayers(mapLayer.getName());
				}
			}
		}
		finally
		{
			mapLayerStmt.close();
		}
	}

	private void loadMeasuredLayers(int aMapId, MapGroup mapGroup, MapServer mapServer) throws dorvoza.Exception
	{
		String strSql = "SELECT maplayer_id, maplayer_type_cd, name, description, style, visible, scale "
				+ "FROM maplayer WHERE maplayer_type_cd LIKE ? AND mapgroup_id = ? AND mapserver_id = ? AND map_id = ? ORDER BY maplayer_id DESC;";
		Stmt mapLayerStmt = mDB.prepare(strSql);

		mapLayerStmt.bind(1, "%_measure");
		mapLayerStmt.bind(2, mapGroup.getMapGroupId());
		mapLayerStmt.bind(3, mapServer.getMapServerID());
		mapLayerStmt.bind(4, aMapId);

		try
		{
			while (mapLayerStmt.step())
			{
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMapLayerId(mapLayerStmt.column_int(0));
				mapLayer.setType(mapLayerStmt.column_string(1));
				mapLayer.setName(mapLayerStmt.column_string(2));
				mapLayer.setDescription(mapLayerStmt.column_string(3));
				mapLayer.setStyle(mapLayerStmt.column_string(4));
				mapLayer.setVisible(Boolean.valueOf(mapLayerStmt.column_string(5)));
				mapLayer.setScale(mapLayerStmt.column_int(6));
				mapGroup.addMapLayer(mapLayer);
				// Measured layers go both into their group and into the schema's measured list.
				mapSchema.addMeasuredLayer(mapLayer);
			}
		}finally{
			mapLayerStmt.close();
		}
	}

	private MapServer getMapServer(MapGroup mapGroup, int aMapServerId) throws dorvoza.Exception
	{
		String strSql = "SELECT * FROM mapserver WHERE mapserver_id=? AND map_id=?;";
		Stmt mapServerStmt = mDB.prepare(strSql);
		try
		{
			mapServerStmt.bind(1, aMapServerId);
			mapServerStmt.bind(2, mapGroup.getMapId());
			mapServerStmt.step();
			MapServer mapServer = new MapServer();
			mapServer.setMapServerID(mapServerStmt.column_int(0));
			mapServer.setURL(mapServerStmt.column_string(2));
			mapServer.setDescription(mapServerStmt.column_string(3));
			// Drops the first five characters before parsing, so a value like "EPSG:2180" becomes
			// 2180; shorter or non-numeric text throws a runtime exception rather than
			// dorvoza.Exception.
			mapServer.setCrs(Integer.valueOf(mapServerStmt.column_string(4).substring(5)));
			mapServer.setMapId(mapServerStmt.column_int(5));
			mapServer.setMapServerType(mapServerStmt.column_string(1));
			return mapServer;
		}finally{
			mapServerStmt.close();
		}
	}

	/**
	 * Maps each layer name to its attribute names and descriptions; a database error is logged and
	 * whatever was built so far is returned.
	 */
	private HashMap<String, HashMap<String, String>> getAttributes(MetaDatabase mDB)
	{
		HashMap<String, HashMap<String, String>> lAML = new HashMap<String, HashMap<String, String>>();
		String strSql = "SELECT layer_name from layer";
		String layerSql = "SELECT attr_name, description FROM attribute WHERE layer_name=? ORDER BY attr_nr";
		Stmt mAttrStmt = null;
		Stmt mLayerStmt = null;
		try
		{
			mAttrStmt = mDB.prepare(strSql);
			while (mAttrStmt.step())
			{
				String tableName = mAttrStmt.column_string(0);
				mLayerStmt = mDB.prepare(layerSql);
				mLayerStmt.bind(1, tableName);
				HashMap<String, String> lTempAttr = new HashMap<String, String>();
				// PK_UID is always present, mapped to itself, and Geometry columns are skipped in
				// any letter case.
				lTempAttr.put("PK_UID", "PK_UID");
				while (mLayerStmt.step())
				{
					String colName = mLayerStmt.column_string(0);
					if (!colName.equalsIgnoreCase("Geometry"))
					{
						lTempAttr.put(colName, mLayerStmt.column_string(1));
					}
				}
				mLayerStmt.close();
				// Nulled after closing so the finally block does not close it a second time.
				mLayerStmt = null;
				lAML.put(tableName, lTempAttr);
			}
		}
		catch (dorvoza.Exception error)
		{
			Log.e(TAG, error.toString());
			error.printStackTrace();
		}
		finally
		{
            try
            {
    			if (mAttrStmt != null)
    			{
    				mAttrStmt.close();
    			}
    			if (mLayerStmt != null)
    			{
    				mLayerStmt.close();
    			}
            } catch (dorvoza.Exception error)
            {
                Log.e(TAG, error.toString());
                error.printStackTrace();
            }

		}
		return lAML;
	}

}
