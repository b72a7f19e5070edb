/*
 * Draws the own position from the GPS component's last packet. isEnabled allows drawing only while
 * a GPS component exists, localization is on, the map is initialized and the last packet passes
 * the component's validity check. drawOnCanvas converts the packet's WGS84 longitude and latitude
 * to the map's reference system and then to screen pixels.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.TypedValue;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * The own position from the last valid GPS packet: a dot with a circle of its accuracy.
 */
public class MapViewGpsDrawing implements MapViewDrawing {
	private static final float POSITION_RADIUS_DIP = 6f;

	private final MapComponent mapComponent;
	private final Paint positionPaint;
	private final Paint positionBorderPaint;
	private final Paint accuracyPaint;
	/**
	 * Dot radius in pixels for this screen's density, fixed at construction; e.g. 6 dip at density
	 * 2 gives 12 px, and the border stroke is a third of that, 4 px.
	 */
	private final float positionRadiusPix;
	/**
	 * Cached WGS84-to-map transformation, built on the first draw and rebuilt whenever its
	 * destination SRID no longer matches the map's.
	 */
	private SRSTransformation transformation = null;

	public MapViewGpsDrawing(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		positionRadiusPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POSITION_RADIUS_DIP,
				mapComponent.getAppContext().getResources().getDisplayMetrics());
		positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		positionPaint.setColor(Color.RED);
		positionPaint.setStyle(Paint.Style.FILL);
		positionBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		positionBorderPaint.setColor(Color.WHITE);
		positionBorderPaint.setStyle(Paint.Style.STROKE);
		positionBorderPaint.setStrokeWidth(positionRadiusPix / 3);
		accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accuracyPaint.setColor(Color.argb(64, 255, 0, 0));
		accuracyPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean isEnabled() {
		GpsMapComponent gps = mapComponent.getGpsComponent();
		return gps != null && gps.isLocalizationEnabled() && mapComponent.isInitialized()
				&& gps.isValidLocationPacket(gps.getLastGpsPacket(), false);
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		MapViewSettings settings = mapComponent.getMapViewSettings();
		// The GPS component and its last packet are read without null checks, so this relies on
		// the conditions that isEnabled tests.
		GpsPacketData packet = mapComponent.getGpsComponent().getLastGpsPacket();
		int srid = settings.getMapReferenceSystem().getSRID();
		if (transformation == null || transformation.getDstSRID() != srid) {
			transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.getSRID(), srid);
		}
		MapPoint position = transformation.transform(new MapPoint(packet.longitude, packet.latitude));
		PointF screen = settings.screenCoordsFromMapCoords(position.x, position.y);
		float accuracyPix = (float) settings.screenOffsetFromMeterOffset(packet.accuracy.getValueInMeters());
		// The translucent accuracy circle is drawn only when it reaches outside the dot; an
		// accuracy that scales to 8 px stays hidden under a 12 px dot.
		if (accuracyPix > positionRadiusPix) {
			canvas.drawCircle(screen.x, screen.y, accuracyPix, accuracyPaint);
		}
		// Fill first, then the white border on top, so the edge of the red dot stays visible.
		canvas.drawCircle(screen.x, screen.y, positionRadiusPix, positionPaint);
		canvas.drawCircle(screen.x, screen.y, positionRadiusPix, positionBorderPaint);
	}

	@Override
	public String getTag() {
		return MapViewGpsDrawing.class.getSimpleName();
	}
}
