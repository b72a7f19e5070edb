package pl.com.norveno.android.libs.mlas.dialogs.utils;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

/**
 * What AddWMSLayerTask stores: the layer's name, the comma separated server layers it shows and
 * their server.
 */
public class WMSLayerParams {
	private final String layerName;
	private final String selectedLayers;
	private final WmsServer wmsServer;

	public WMSLayerParams(String layerName, String selectedLayers, WmsServer wmsServer) {
		this.layerName = layerName;
		this.selectedLayers = selectedLayers;
		this.wmsServer = wmsServer;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getSelectedLayers() {
		return selectedLayers;
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}
}
