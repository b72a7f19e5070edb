/*
 * Shows a placeholder screen for a layer style this editor cannot edit. Two map tiles from the
 * bitmap cache serve as a backdrop. The constructor sets the backdrop images and then draws a
 * geometry preview over the extent covered by the same two tiles. The map component must be
 * initialised for either step; if it is not, the images and the preview are not set. Callers fill
 * in the layer and style name labels afterwards.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.StyleGeometryPreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class LayerStyleUnsupportedLayout extends StylerView {

	/**
	 * Display centre map tile and left from center tile as theirs backdrops.
	 * @param imageViewLeftTile view showing the tile left of the center tile
	 * @param imageViewCenterTile view showing the center tile
	 */
	private void setMapBackdrop(ImageView imageViewLeftTile, ImageView imageViewCenterTile){

		// Returns early when the map is missing or not ready, leaving both image views as the
		// layout set them.
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent == null || !mapComponent.isInitialized())
			return;

		TileUrl centerTileUrl = mapComponent.getMapViewSettings().getCenterTile();
		// Uses only tiles already in the cache; if a tile is missing, its view keeps its layout
		// content.
		BitmapLruCache.CachedBitmap centerCachedBitmap = BitmapLruCache.getInstance().get(centerTileUrl);
		if (centerCachedBitmap != null)
			imageViewCenterTile.setImageBitmap(centerCachedBitmap.getBitmap());

		// The left neighbour has the same zoom and row with the column one lower; centre column 5
		// gives left column 4.
		TileUrl leftOfCenterTileUrl = new TileUrl(centerTileUrl.getZoom(),centerTileUrl.getTileX()-1,centerTileUrl.getTileY());
		BitmapLruCache.CachedBitmap leftOfCenterCachedBitmap = BitmapLruCache.getInstance().get(leftOfCenterTileUrl);
		if (leftOfCenterCachedBitmap != null)
			imageViewLeftTile.setImageBitmap(leftOfCenterCachedBitmap.getBitmap());
	}

	/**
	 * Extent spanning both backdrop tiles, so the geometry preview is drawn over the same area the
	 * images show. Null before the map is ready.
	 */
	private MapExtent getBackdropExtent(){
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent == null || !mapComponent.isInitialized())
			return null;
		// Repeats the readiness check above, so the centre tile used here is the same one the
		// backdrop images are based on.
		TileUrl centerTileUrl = MapComponent.getInstance().getMapViewSettings().getCenterTile();
		TileUrl leftOfCenterTileUrl = new TileUrl(centerTileUrl.getZoom(),centerTileUrl.getTileX()-1,centerTileUrl.getTileY());
		MapExtent centerTileExtent = MapComponent.getInstance().getMapViewSettings().calculateExtentOfTile(centerTileUrl);
		MapExtent leftTileExtent = MapComponent.getInstance().getMapViewSettings().calculateExtentOfTile(leftOfCenterTileUrl);
		// Merges the left tile's extent into the centre tile's extent and returns the result.
		centerTileExtent.incrementBy(leftTileExtent);
		return centerTileExtent;
	}

	public LayerStyleUnsupportedLayout(Context context, LayerVector.LayerVectorType layerVectorType, Rule previewRule){
		super(context);
	    inflate(context, R.layout.layer_style_unsupported, this);
		// The first backdrop view receives the left tile and the second receives the centre tile,
		// matching setMapBackdrop's parameter order.
		ImageView mapBackdrop1 = (ImageView) findViewById(R.id.map_backdrop1);
		ImageView mapBackdrop2 = (ImageView) findViewById(R.id.map_backdrop2);
		setMapBackdrop(mapBackdrop1, mapBackdrop2);

		MapExtent extent = getBackdropExtent();
		StyleGeometryPreview stylePreview = (StyleGeometryPreview)findViewById(R.id.geometry_symbol_preview);
		// Without an extent, the preview is left unset instead of being drawn at an unknown
		// location.
		if (extent != null)
			stylePreview.setPreview(layerVectorType, previewRule, extent);
	}

	public void setStyleName(String name, boolean defaultStyle){
		String styleLabel;
	    // A default style shows "default label, name"; a user style shows only the user label, and
	    // the name is ignored.
	    if (defaultStyle){
	    	String labelStyleDefault = getContext().getString(R.string.style_type_default);
	    	styleLabel = labelStyleDefault + ", " + name;
	    }
	    else{
	    	styleLabel = getContext().getString(R.string.style_type_user);
	    }
    	TextView labelLayerStyle = (TextView)findViewById(R.id.label_layer_style);
    	labelLayerStyle.setText(styleLabel);
	}

	public void setLayerName(String layerName){
    	TextView labelLayerName = (TextView)findViewById(R.id.label_layer_name);
    	labelLayerName.setText(layerName);
	}

    @Override
    public boolean hasPreparedStyledRule() {
        // Always false, so this view offers no rule to save.
        return false;
    }

    @Override
    public Rule prepareStyledRule() {
        return null;
    }
}
