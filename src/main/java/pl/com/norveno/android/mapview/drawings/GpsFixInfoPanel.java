/*
 * Shows a small on-screen panel with the current GPS accuracy and how many satellites are used in
 * the fix, and keeps it current through a listener on the map's GPS component. The panel is
 * created only when both the app setting and the GPS component factory allow it; otherwise every
 * field stays null and clearPanel does nothing. After that, each GPS data change stores the newest
 * packet, rewrites the text, and sets the text black when the packet is valid for measurement or
 * red when it is not. Call clearPanel to unregister the listener and remove the panel.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Color;

import java.util.ArrayList;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsFixInfoPanel {
	
	private GpsPacketData lastGpsPacket;
	private OnScreenInfoPanel gpsFixInfo;
	private MapComponent mapComponent;

	public GpsFixInfoPanel(MapComponent mapComponent) {
		if (AppProperties.getInstance().getGpsInfoPanelVisibility() &&
		GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
			this.mapComponent = mapComponent;
			
			this.gpsFixInfo = mapComponent.getPanelsContainer().newPanel();
			this.gpsFixInfo.setPriority(1);
			this.gpsFixInfo.setTextColor(Color.RED);
			this.gpsFixInfo.setText(prepareGpsStatusString());
			// The listener is a field initializer, so it has already been assigned here even
			// though it is declared below the constructor.
			mapComponent.getGpsComponent().registerGpsDataChangedListener(gpsChangeListener);
		}
	}
	
	public void clearPanel() {
		if (this.gpsFixInfo != null) {
			mapComponent.getGpsComponent().unregisterGpsDataChangedListener(gpsChangeListener);
			
			this.mapComponent.getPanelsContainer().removePanel(gpsFixInfo);
			this.gpsFixInfo = null;
		}
	}
	
	private GpsMapComponent.GpsDataChangedListener gpsChangeListener = new GpsMapComponent.GpsDataChangedListener() {
		@Override
		public void onDataChanged(GpsMapComponent gpsComponent) {
			GpsFixInfoPanel.this.lastGpsPacket = gpsComponent.getLastGpsPacket();
			GpsFixInfoPanel.this.gpsFixInfo.setText(GpsFixInfoPanel.this.prepareGpsStatusString());
			if (gpsComponent.isValidLocationPacketForMeasurement(GpsFixInfoPanel.this.lastGpsPacket)) {
				GpsFixInfoPanel.this.gpsFixInfo.setTextColor(Color.BLACK);
			} else {
				GpsFixInfoPanel.this.gpsFixInfo.setTextColor(Color.RED);
			}
		}
	};
	
	/**
	 * Builds two lines: the accuracy text, or "-.-" when accuracy is missing or not above zero,
	 * then fixed and total satellite counts. For example, 3 of 8 satellites in fix gives "SATS:
	 * 3/8". Before any packet arrives, a NOT_SEARCHING placeholder with zero values and empty
	 * satellite lists is stored, so the count reads "0/0".
	 */
	private String prepareGpsStatusString() {
		if (lastGpsPacket == null) {
			lastGpsPacket = new GpsPacketData(new GpsComponentState(GpsComponentStateType.NOT_SEARCHING,
					GpsComponentStateType.NOT_SEARCHING.toString()),
					0.0, 0.0, 0.0, new NmeaAccuracy(0.0), 0.0f, 0.0f,
					new ArrayList<>(), new ArrayList<>(), 0l);
		}
		
		String pdopString = "-.-";
		
		if (lastGpsPacket.accuracy != null && lastGpsPacket.accuracy.getValueInMeters() > 0.0) {
			pdopString = lastGpsPacket.accuracy.getString();
		}
		
		int fixed = 0;
		for (Satellite sat : lastGpsPacket.deviceSats) {
			if (sat.inFix) {
				fixed++;
			}
		}
		return new StringBuilder().append(pdopString).append("\n").append("SATS:").append(" ").append(fixed).append("/")
				.append(lastGpsPacket.deviceSats.size()).toString();
	}
}
