/*
 * Builds the tile provider for the map's vector layers that are visible and not editable, and
 * gives the base vector tile provider what it needs to render them. The constructor loads those
 * layers and their layer data, then parses each layer's SLD style into drawing rules kept by style
 * id. All tile cache reads and writes go to the shared VectorDatabaseCache, keyed by tile URL and
 * the current map id. shouldBeInstantiated runs the same layer query and filter before
 * construction, so a caller can skip building a provider that would have no layers.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

public class AMLProvider extends BaseVectorTileProvider {

	private static final String TAG = AMLProvider.class.getSimpleName();
	
	static final boolean DEBUG = false;
	
	/**
	 * Filled once by the constructor and returned as is by getMapLayers; prepareStyles reads it,
	 * so the layer loop must finish before styles are prepared.
	 */
	final private List<MapLayer> amlLayers = new ArrayList<MapLayer>();
		
    /**
     * Rules parsed from each layer's SLD, keyed by style id; built by prepareStyles and read by
     * getStyleRulesFor.
     */
    private SparseArray<List<Rule>> styleRules;
    
	public AMLProvider(Context context, MetaDatabaseHelper databaseHelper, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int currentMapId, int cacheInMegabytes) {
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings, callbackHandler, cacheInMegabytes);
		try {
			List<MapLayer> layers = QueryHelper.getVisibleMapLayersByType(databaseHelper, currentMapId, Layer.LayerType.VECTOR);
			for(MapLayer layer: layers)
			{
				// Loads the layer's data into the layer object, which the cast to LayerVector on
				// the next line needs.
				QueryHelper.getLayerData(databaseHelper, layer.getLayer());
				LayerVector layerVector = (LayerVector) layer.getLayer().getData();
				// Editable vector layers are left out, so this provider renders only read-only
				// ones.
				if( layerVector.isEditable() == false)
				{
					amlLayers.add(layer);
					Log.d(AMLProvider.class.getSimpleName(), "Adding layer "+layer.getName());
				}
			}
			// Runs after the loop because it walks amlLayers to find the styles to parse.
			prepareStyles(databaseHelper);
		} catch (SQLException e)
		{
			throw new IllegalStateException("Cannot instantiate AMLProvider due to layer list error: "+e.getMessage());
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("Cannot instantiate AMLProvider due to style parsing error: "+e.getMessage());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot instantiate AMLProvider due to io error: "+e.getMessage());
		}
	}
	
	/**
	 * Uses the same query and non-editable filter as the constructor, stopping at the first match;
	 * an SQLException is logged and gives false.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper databaseHelper, int currentMapId)
	{
		boolean result = false;
		try {
			List<MapLayer> layers = QueryHelper.getVisibleMapLayersByType(databaseHelper, currentMapId, Layer.LayerType.VECTOR);
			for(MapLayer layer: layers)
			{
				QueryHelper.getLayerData(databaseHelper, layer.getLayer());
				LayerVector layerVector = (LayerVector) layer.getLayer().getData();
				if( layerVector.isEditable() == false)
				{
					result = true;
					break;
				}
			}
		} catch (SQLException e)
		{
			Log.e(TAG, "Cannot check if AMLProvider is needed: "+e.getMessage());
		}
		return result;
	}

	@Override
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> toGetFromDb)
	{
		// Every cache method here delegates to the VectorDatabaseCache singleton, scoped by
		// currentMapId.
		return VectorDatabaseCache.getInstance().getTilesArray(toGetFromDb, currentMapId);
	}
	
	private void prepareStyles(MetaDatabaseHelper databaseHelper) throws IOException, XmlPullParserException
	{
        styleRules = new SparseArray<List<Rule>>();
        for(MapLayer mapLayer: amlLayers)
        {
            Style style = mapLayer.getStyle();
            // A layer without a style gets no entry, so getStyleRulesFor returns null for it.
            if (style == null) { continue; }
            InputStream sldInputStream = null;
            try {
            	// The SLD XML text is fed to the parser as UTF-8 bytes.
            	sldInputStream = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
            	SldParser parser = new SldParser();
            	List<Rule> rules = new ArrayList<Rule>();
            	parser.parserStyle(appContext, sldInputStream, style.getName(), rules, mapViewSettings.metrics, databaseHelper);
            	
            	// If two layers share a style id, the later layer's rules replace the earlier
            	// ones.
            	styleRules.put(style.getId(), rules);
            } finally {
				// The stream is closed even when parsing throws.
				if( sldInputStream != null) sldInputStream.close();
            }
            
        }
	}
	
	@Override
	protected String getUrlMapType()
	{
		return "AML";
	}

	@Override
	protected List<MapLayer> getMapLayers()
	{
		return amlLayers;
	}

	@Override
	protected void addTileToDbCache(TileUrl tileUrl, Bitmap tile)
	{
		VectorDatabaseCache.getInstance().addTileToDB(tileUrl, currentMapId, tile);
	}

	@Override
	protected void addEmptyTileToDbCache(TileUrl tileUrl)
	{
		VectorDatabaseCache.getInstance().addEmptyTileToDB(tileUrl, currentMapId);
	}

	@Override
	protected boolean isTileInDbCache(TileUrl tileUrl)
	{
		return VectorDatabaseCache.getInstance().isTileInDB(tileUrl, currentMapId);
	}

	@Override
	protected JniBitmapHolder getTileDataFromDbCache(TileUrl tileUrl)
	{
		return VectorDatabaseCache.getInstance().getTileFromDB(tileUrl, currentMapId);
	}

	@Override
	protected List<Rule> getStyleRulesFor(int styleId)
	{
		return styleRules.get(styleId);
	}

	@Override
	protected boolean hasDBCache()
	{
		return true;
	}

	@Override
	public String getProviderType()
	{
		return TAG;
	}
}
