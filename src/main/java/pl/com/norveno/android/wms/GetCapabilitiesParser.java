/*
 * Turns a WMS GetCapabilities response body into a WmsServerDTO. Simple XML's Persister maps the
 * bytes onto the capability beans. parseResponse then builds a WmsServer from the service block,
 * flattens the top Layer tree into WmsServerLayer entries, and turns the top layer's CRS strings
 * into WmsServerCrs codes via getEpsg.
 */
package pl.com.norveno.android.wms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

public class GetCapabilitiesParser {

	private final static String TAG = GetCapabilitiesParser.class.getSimpleName();
	private final static String EPSG_PREFIX = "EPSG:";
	private final static String DIGIT_ONLY_PATTERN = "\\d+";

	/**
	 * The caller has already checked for the "EPSG:" prefix. "EPSG:2180" gives 2180. Otherwise a
	 * tail containing "WGS84" gives 4326, then any "92" gives 2180, else -1, which the caller
	 * drops. A digit string too large for int makes Integer.valueOf throw, and parseResponse
	 * reports that as NotWMSServerException.
	 */
	private static int getEpsg(String epsgString) {
		String onlyEpsg = epsgString.substring(EPSG_PREFIX.length());
		if (onlyEpsg.matches(DIGIT_ONLY_PATTERN)) {
			return Integer.valueOf(onlyEpsg);
		}

		if (onlyEpsg.contains("WGS84")) {
			return 4326;
		} else if (onlyEpsg.contains("92")) {
			return 2180;
		}

		return -1;
	}

	private static WmsServerLayer serverLayerFromXmlLayer(WMSInnerLayerXmlBean xmlLayer) {
		WmsServerLayer wmsServerLayer = new WmsServerLayer();
		wmsServerLayer.setTitle(xmlLayer.getTitle());
		wmsServerLayer.setName(xmlLayer.getName());
		wmsServerLayer.setAbstractString(xmlLayer.getAbstractString());
		return wmsServerLayer;
	}

	private static WmsServerLayer serverLayerFromXmlLayer(WMSLayerXmlBean xmlLayer) {
		WmsServerLayer wmsServerLayer = new WmsServerLayer();
		wmsServerLayer.setTitle(xmlLayer.getTitle());
		wmsServerLayer.setName(xmlLayer.getName());
		wmsServerLayer.setAbstractString(xmlLayer.getAbstractString());
		return wmsServerLayer;
	}

	public static class NotWMSServerException extends Exception {
		private static final long serialVersionUID = -4513837297785613065L;
	}

	public static WmsServerDTO parseResponse(byte[] responseBody, String sourceUrl) throws NotWMSServerException {
		InputStream inputStream = new ByteArrayInputStream(responseBody);
		try {

			Serializer serializer = new Persister();

			WMSCapabilitiesXmlBean capabilitiesXmlBean = serializer.read(WMSCapabilitiesXmlBean.class, inputStream,
					false);
			WMSLayerXmlBean wmsXmlLayerBean = capabilitiesXmlBean.getCapability().getLayer();
			WmsServer wmsServer = new WmsServer();
			wmsServer.setName(capabilitiesXmlBean.getService().getTitle());
			wmsServer.setAbstractString(capabilitiesXmlBean.getService().getAbstractString());
			OnlineResource onlineResource = capabilitiesXmlBean.getService().getOnlineResource();
			// Prefers the service's advertised URL and falls back to the URL the response was
			// fetched from when that is absent or empty.
			if (onlineResource == null || onlineResource.getDataUrl() == null || onlineResource.getDataUrl().isEmpty()) {
				wmsServer.setUrl(sourceUrl);
			} else {
				wmsServer.setUrl(onlineResource.getDataUrl());
			}

			Collection<WmsServerLayer> wmsServerLayers;
			// A top layer with no child layers is listed itself only if it has a Name; without one
			// the server gets no layers.
			if (wmsXmlLayerBean.getLayers().isEmpty()) {
				if (wmsXmlLayerBean.getName() != null && !wmsXmlLayerBean.getName().isEmpty()) {
					wmsServerLayers = new ArrayList<WmsServerLayer>(1);
					wmsServerLayers.add(serverLayerFromXmlLayer(wmsXmlLayerBean));
				} else {
					wmsServerLayers = new ArrayList<WmsServerLayer>(0);
				}

			} else {
				wmsServerLayers = new ArrayList<WmsServerLayer>(wmsXmlLayerBean.getLayers().size());
				for (WMSInnerLayerXmlBean wmsXmlInnerLayerBean : wmsXmlLayerBean.getLayers()) {
					// Flattens one level: a child that has sublayers is replaced by them and is
					// not listed itself, and nothing below the sublayers is walked.
					if (wmsXmlInnerLayerBean.getSublayers() != null && !wmsXmlInnerLayerBean.getSublayers().isEmpty()) {
						for (WMSInnerLayerXmlBean subLayer : wmsXmlInnerLayerBean.getSublayers()) {
							wmsServerLayers.add(serverLayerFromXmlLayer(subLayer));
						}
					} else {
						wmsServerLayers.add(serverLayerFromXmlLayer(wmsXmlInnerLayerBean));
					}
				}

			}

			// Only the top layer's CRS/SRS list is read, and it is null when neither element is
			// present.
			Collection<String> supportedCrs = wmsXmlLayerBean.getSupportedCrs() != null ? wmsXmlLayerBean
					.getSupportedCrs() : new ArrayList<String>(0);
			Collection<WmsServerCrs> wmsCrses = new ArrayList<WmsServerCrs>(supportedCrs.size());

			for (String crs : supportedCrs) {
				// Entries without the EPSG: prefix, and those getEpsg maps to -1, are left out but
				// still logged.
				if (crs.startsWith(EPSG_PREFIX)) {
					int epsg = getEpsg(crs);
					if (epsg > 0) {
						WmsServerCrs wmsServerCrs = new WmsServerCrs();
						wmsServerCrs.setCrs(epsg);
						wmsCrses.add(wmsServerCrs);
					}
				}
				Log.d(TAG, "Encountered crs: " + crs);
			}

			return new WmsServerDTO(wmsServer, wmsServerLayers, wmsCrses);
		} catch (NodeException e) {
			Log.w(TAG, "WMS version not supported: " + e.getMessage());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, e.getMessage());
			throw new NotWMSServerException();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
