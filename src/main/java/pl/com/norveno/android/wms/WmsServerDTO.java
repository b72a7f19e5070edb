package pl.com.norveno.android.wms;

import java.util.Collection;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * A WMS server with the layers and reference systems it offers, as read from its capabilities
 * or from the meta database; the id is set only for a server that is read from the database.
 */
public class WmsServerDTO {
	private final WmsServer wmsServer;
	private final Collection<WmsServerLayer> wmsLayers;
	private final Collection<WmsServerCrs> wmsCrses;
	private Integer wmsServerId;

	public WmsServerDTO(WmsServer wmsServer, Collection<WmsServerLayer> wmsLayers, Collection<WmsServerCrs> wmsCrses) {
		this.wmsServer = wmsServer;
		this.wmsLayers = wmsLayers;
		this.wmsCrses = wmsCrses;
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public Collection<WmsServerLayer> getWmsLayers() {
		return wmsLayers;
	}

	public Collection<WmsServerCrs> getWmsCrses() {
		return wmsCrses;
	}

	public Integer getWmsServerId() {
		return wmsServerId;
	}

	public void setWmsServerId(Integer wmsServerId) {
		this.wmsServerId = wmsServerId;
	}
}
