package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPointService;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

/**
 * Adds the goto point that another app shares as text: R.string.goto_share_url holding
 * "description@latitude,longitude", as GotoPointMapComponent.prepareShareUrl builds it.
 */
public final class SharedGotoPointHandler {

	private static final String TAG = SharedGotoPointHandler.class.getSimpleName();
	private static final String FORMAT_ARG = "%1$s";

	private SharedGotoPointHandler() {
	}

	/**
	 * @return true when the shared text held a point and it was stored; past the goto point limit
	 *         it is refused as the map's own adding refuses it
	 */
	public static boolean handleSharedData(Context context, Intent intent) {
		if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())
				|| !"text/plain".equals(intent.getType())) {
			return false;
		}
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		SharedPoint point = parseShareText(context.getString(R.string.goto_share_url), text);
		if (point == null) {
			Log.d(TAG, "not a shared goto point: " + text);
			return false;
		}
		if (AMLDatabase.getInstance() == null) {
			AMLDatabase.initInstance(context.getApplicationContext());
		}
		if (MapComponent.getInstance() == null) {
			MapComponent.initInstance(context.getApplicationContext());
		}
		GotoPointMapComponent gotoPoints = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);
		if (!gotoPoints.checkIfNewPointCanBeAdded()) {
			return false;
		}
		MLasGotoPointService service = MLasGotoPointService.getInstance();
		Point location = JtsGeometryHelper.createPoint(point.longitude, point.latitude);
		service.insertPoint(location, SpatialReferenceSystem.WGS84.srid, point.description, new Date(), true,
				service.getMaxPointNumber() + 1);
		// a map already shown draws the point when it comes back; one started later reads it then
		if (gotoPoints.isComponentActive()) {
			gotoPoints.refreshPointsOnMap();
		}
		return true;
	}

	/**
	 * The point in a text made from the share format; null when the text doesn't follow it or
	 * holds no valid WGS84 position.
	 */
	static SharedPoint parseShareText(String shareFormat, String text) {
		int argIndex = shareFormat.indexOf(FORMAT_ARG);
		if (text == null || argIndex < 0) {
			return null;
		}
		String prefix = shareFormat.substring(0, argIndex);
		String suffix = shareFormat.substring(argIndex + FORMAT_ARG.length());
		text = text.trim();
		if (!text.startsWith(prefix) || !text.endsWith(suffix) || text.length() < prefix.length() + suffix.length()) {
			return null;
		}
		String body = text.substring(prefix.length(), text.length() - suffix.length());
		int at = body.lastIndexOf('@');
		if (at < 0) {
			return null;
		}
		String[] latLon = body.substring(at + 1).split(",");
		if (latLon.length != 2) {
			return null;
		}
		try {
			double latitude = Double.parseDouble(latLon[0]);
			double longitude = Double.parseDouble(latLon[1]);
			if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
				return null;
			}
			return new SharedPoint(URLDecoder.decode(body.substring(0, at), "UTF-8"), latitude, longitude);
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// not a number, or a malformed %-escape in the description
			return null;
		}
	}

	static class SharedPoint {
		final String description;
		final double latitude;
		final double longitude;

		SharedPoint(String description, double latitude, double longitude) {
			this.description = description;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
