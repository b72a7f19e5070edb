package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * The layers of one type, already in the meta database, to add to the current map.
 */
public class ExistingLayersParam {

	private final Layer.LayerType layerType;
	private final List<Integer> layerIds;

	public ExistingLayersParam(Layer.LayerType layerType, List<Integer> layerIds) {
		this.layerType = layerType;
		this.layerIds = layerIds;
	}

	public Layer.LayerType getLayerType() {
		return layerType;
	}

	public List<Integer> getLayerIds() {
		return layerIds;
	}
}
