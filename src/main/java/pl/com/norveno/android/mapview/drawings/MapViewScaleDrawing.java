/*
 * Draws a scale bar near the bottom center of the map canvas, with a label such as "500 m" or "2
 * km", each time drawOnCanvas runs. It reads the current resolution from the map settings and
 * measures how much ground a bar of the preferred width covers at the bottom-center point. It
 * rounds that length to 1, 2 or 5 times a power of ten, then turns the rounded length back into a
 * width on screen. When the map CRS is not WGS84, points pass through cached transformations to
 * and from WGS84. Fields such as actualBarWidth, initX and initY are written and then read within
 * one draw, so the steps must run in the order drawOnCanvas calls them.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewScaleDrawing implements MapViewDrawing {
	private boolean enabled = true;
	private final MapComponent mapComponent;

	/**
	 * Preferred bar length in pixels; the drawn bar is usually a bit shorter or longer so that its
	 * label can be a round number.
	 */
	private int desiredBarWidth;
	/**
	 * Width in pixels of the bar actually drawn; calculateScale writes it and drawOnCanvas reads
	 * it to center the bar horizontally.
	 */
	private double actualBarWidth;
	private float scaleStrokeWidth;
	private float scaleStrokeHaloWidth;
	private float scaleStrokeTextWidth;
	private float scaleTextSize;
	private float decorHeight;
	private float vOffsetOfText;
	private float haloOffset;
	private float scaleEdgeOffset;
	private static final int mainColor = Color.BLACK;
	private static final int haloColor = Color.WHITE;
	private Paint scaleMainPaint;
	private Paint scaleHaloPaint;
	private Paint scaleMainTextPaint;
	private Paint scaleHaloTextPaint;
	/**
	 * Left end and baseline of the bar in canvas pixels; drawOnCanvas sets them before
	 * recalculateScaleBar builds the path from them.
	 */
	private float initX, initY;

	private Path scaleBar = null;
	private String textToDraw = "";

	/**
	 * Reference system seen on the last draw; updateMapCrs compares it by identity to know when
	 * the cached transformations are stale.
	 */
	private MapReferenceSystem mapRefSys;
	/**
	 * Both transformations stay null when the map itself is in WGS84, which makes shouldTransform
	 * false, so coordinates are used as they are.
	 */
	private SRSTransformation transformationToWgs84 = null;

	private SRSTransformation transformationToMapUnits = null;
	
	public MapViewScaleDrawing(MapComponent mapComponent){
		this.mapComponent = mapComponent;
		enabled = true;

		DisplayMetrics dm = mapComponent.getAppContext().getResources().getDisplayMetrics();

		setDipSizes(dm);

		scaleMainPaint = new Paint();
		scaleMainPaint.setColor(mainColor);
		scaleMainPaint.setStyle(Style.STROKE);
		scaleMainPaint.setStrokeWidth(scaleStrokeWidth);
		scaleMainPaint.setAntiAlias(true);
		scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);

		// Copies the main stroke but is wider and white; it is drawn first, so the thin black line
		// sits on a white outline that stays readable over map content.
		scaleHaloPaint = new Paint(scaleMainPaint);
		scaleHaloPaint.setColor(haloColor);
		scaleHaloPaint.setStrokeWidth(scaleStrokeHaloWidth);
		scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);

		scaleMainTextPaint = new Paint();
		scaleMainTextPaint.setColor(mainColor);
		scaleMainTextPaint.setStyle(Style.FILL_AND_STROKE);
		scaleMainTextPaint.setStrokeWidth(scaleStrokeTextWidth);
		scaleMainTextPaint.setTextSize(scaleTextSize);
		scaleMainTextPaint.setAntiAlias(true);

		// Same font and stroke as the main text, only white, so the eight offset copies drawn in
		// drawScaleBar form an outline around the label.
		scaleHaloTextPaint = new Paint(scaleMainTextPaint);
		scaleHaloTextPaint.setColor(haloColor);
		
	}

	private void initToWgsTransform(){
		transformationToWgs84 = new SRSTransformation(
				SpatialReferenceSystem.findBySRID(AppProperties.getInstance().getSelectedMapCrs()), SpatialReferenceSystem.WGS84);
	}
	
	private void initToMapUnitsTransform(){
		transformationToMapUnits = new SRSTransformation(SpatialReferenceSystem.WGS84, SpatialReferenceSystem.findBySRID(AppProperties.getInstance().getSelectedMapCrs()));
	}
	
	private void clearTransformations(){
		transformationToMapUnits = null;
		transformationToWgs84 = null;	
	}

	/**
	 * Every size here is given in dip and converted to pixels for the screen density; for example,
	 * 125 at a density of 2 gives a preferred bar of 250 px.
	 */
	private void setDipSizes(DisplayMetrics dm){
		desiredBarWidth = (int) pxToDip(dm, 125);

		scaleStrokeWidth =  pxToDip(dm, 1.5f);
		scaleStrokeHaloWidth = pxToDip(dm, 5);
		scaleStrokeTextWidth = pxToDip(dm, 0.75f);

		scaleTextSize = pxToDip(dm, 20f);
		decorHeight = pxToDip(dm, 5);
		// Negative, so the label baseline sits above the bar rather than below it.
		vOffsetOfText = pxToDip(dm, -4f);
		haloOffset = pxToDip(dm, 1.5f);
		scaleEdgeOffset = pxToDip(dm, 10f);
		 
	}
	
	/**
	 * Treats value as dip and returns pixels; with null metrics the value passes through
	 * unchanged.
	 */
	private float pxToDip(DisplayMetrics displayMetrics, float value) {
		return displayMetrics != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics) : value;
	}
	

	@Override
	public void drawOnCanvas(Canvas canvas) {
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		// Nothing is drawn while disabled, without a reference system, or while the scale index is
		// not above the minimum level.
		if (enabled && mapViewSettings.getMapReferenceSystem()!=null) {
			double mapScale = mapViewSettings.getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex());
			if (mapComponent.getScaleIndex() > mapComponent.getMinLevelToDrawScaleBar()) {	
				// Must run before calculateScale, which relies on the transformations this step
				// prepares.
				updateMapCrs();
				double scaleToDraw = calculateScale(mapRefSys.getSRID(), mapScale, getScaleCenter(), desiredBarWidth);
				// A length of zero means the center point had no map coordinates (NaN), so no bar
				// is drawn.
				if(scaleToDraw != 0){
					// Uses the actualBarWidth that calculateScale has just set, so the bar stays
					// centered whatever round length was chosen.
					initX = (float) (mapViewSettings.canvasWidth / 2 - actualBarWidth / 2);		
					initY = mapViewSettings.canvasHeight - scaleEdgeOffset;
					
					recalculateScaleBar(mapScale, mapComponent, scaleToDraw);
					if(scaleBar!=null)
						drawScaleBar(canvas);
				}
			}
		}
	}
	
	/**
	 * Map coordinate under the middle of the bar's baseline, so the measured length matches the
	 * place where the bar is shown.
	 */
	private MapPoint getScaleCenter(){
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		return mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(mapViewSettings.canvasWidth / 2, mapViewSettings.canvasHeight - scaleEdgeOffset);
	}

	private void updateMapCrs(){
		MapReferenceSystem currentMapRefSys = mapComponent.getMapViewSettings().getMapReferenceSystem();
		// Compares references, not SRIDs: a different object with the same SRID also clears the
		// transformations.
		if (currentMapRefSys!=mapRefSys){
			clearTransformations();
		}
		// For WGS84 maps no transformation is built, and the measuring code uses map coordinates
		// directly as degrees.
		if(currentMapRefSys.getSRID() != SpatialReferenceSystem.WGS84.srid){
			if(transformationToMapUnits == null){
				initToMapUnitsTransform();
				initToWgsTransform();
			}
		}
		mapRefSys = currentMapRefSys;
	}
	
	private void drawScaleBar(Canvas canvas) {
		Rect bounds = new Rect();
		scaleHaloTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(), bounds);
		// The label is centered on the canvas width on its own, and initX is centered the same
		// way, so text and bar line up.
		float x = canvas.getWidth()/2 - scaleMainTextPaint.measureText(textToDraw) / 2F;
		float y = initY + vOffsetOfText;

		// halo drawn around the text in eight directions before the main text
		canvas.drawText(textToDraw, x - haloOffset, y - haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x - haloOffset, y + haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y - haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y + haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x - haloOffset, y, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x + haloOffset, y, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x, y - haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x, y + haloOffset, scaleHaloTextPaint);
		canvas.drawText(textToDraw, x, y, scaleMainTextPaint);

		// Halo stroke under the main stroke, as for the text.
		canvas.drawPath(scaleBar, scaleHaloPaint);
		canvas.drawPath(scaleBar, scaleMainPaint);
	}

	private void recalculateScaleBar(double mapScale, MapComponent mapComponent, double scaleToDraw) {
		textToDraw = getScaleText(scaleToDraw);

		// The path is a baseline with short ticks rising decorHeight at both ends: down the left
		// tick, across, then up the right tick.
		scaleBar = new Path();
		scaleBar.moveTo(initX, initY-decorHeight);
		scaleBar.lineTo(initX, initY);
		scaleBar.lineTo(initX+(float)actualBarWidth, initY);
		scaleBar.lineTo(initX+(float)actualBarWidth, initY-decorHeight);
	}

	/**
	 * Returns the label length in meters, or 0 when the point has a NaN coordinate, and leaves the
	 * matching pixel width in actualBarWidth.
	 */
	private double calculateScale(int srid, double mapScale, MapPoint pointOfScaleOnMap, int initBarWidth) {
		double scaleToDrawInMeters = 0;
		// Double.equals treats NaN as equal to NaN, unlike ==, so this test does catch NaN
		// coordinates.
		if(!Double.valueOf(pointOfScaleOnMap.x).equals(Double.NaN) && !Double.valueOf(pointOfScaleOnMap.y).equals(Double.NaN)){
			double initBarScaleInMeters = calculateBarScale(pointOfScaleOnMap, initBarWidth, mapScale);
			scaleToDrawInMeters = getSimpleScale(initBarScaleInMeters);
			actualBarWidth = (metersToMapUnits(pointOfScaleOnMap, scaleToDrawInMeters))/mapScale;
			// Tries the next round length above and below and chooses between them by their
			// distance from the preferred width. For example, with a preferred 250 px, if 500 m is
			// 300 px, 1000 m is 600 px and 200 m is 120 px, then upDiff is 350, downDiff 130 and
			// initDiff 50, so 500 m stays.
			if(actualBarWidth != desiredBarWidth){
				int downScale = scaleDown(scaleToDrawInMeters);
				int upScale = scaleUp(scaleToDrawInMeters);
				double downBarWidth = (int) (metersToMapUnits(pointOfScaleOnMap, downScale)/mapScale);
				double upBarWidth = (int) (metersToMapUnits(pointOfScaleOnMap, upScale)/mapScale);
				double upDiff = upBarWidth - (double) desiredBarWidth;
				double downDiff = (double)desiredBarWidth - downBarWidth;
				double initDiff = Math.abs(desiredBarWidth-actualBarWidth);
				if(upDiff < initDiff){
					if(upDiff < downDiff){
						scaleToDrawInMeters = upScale;
						actualBarWidth = upBarWidth;
					}
					else {
						scaleToDrawInMeters = downScale;
						actualBarWidth = downBarWidth;
					}
				}
				else if(!(initDiff < downDiff)){
					scaleToDrawInMeters = downScale;
					actualBarWidth = downBarWidth;
				}
			}
		}
		return scaleToDrawInMeters;
	}
	
	private boolean shouldTransform(){
		return transformationToMapUnits != null && transformationToWgs84 != null;
	}
	
	/**
	 * Ground length of a horizontal bar of the given pixel width: the end point lies width times
	 * resolution map units right of the start, both go to WGS84 if needed, and MeasureHelper
	 * measures the line in WGS84. With 250 px at 2.5 map units per pixel, the points lie 625 map
	 * units apart.
	 */
	private double calculateBarScale(MapPoint pointOfScaleOnMap, int initBarWidthOnScreen, double mapScaleInMapUnits) {
		Coordinate coord1, coord2;
		
		if (shouldTransform()){
			coord1 = transformationToWgs84.getTransformation().transform(new Coordinate(pointOfScaleOnMap.x, pointOfScaleOnMap.y));
			coord2 = transformationToWgs84.getTransformation().transform(new Coordinate(pointOfScaleOnMap.x + initBarWidthOnScreen*mapScaleInMapUnits, pointOfScaleOnMap.y));
		} else {
			coord1 = new Coordinate(pointOfScaleOnMap.x, pointOfScaleOnMap.y);
			coord2 = new Coordinate(pointOfScaleOnMap.x + initBarWidthOnScreen*mapScaleInMapUnits, pointOfScaleOnMap.y);			
		}
		
		return MeasureHelper.measureLineLength(new Coordinate[]{coord1, coord2}, SpatialReferenceSystem.WGS84.srid);
	}

	/**
	 * Works in reverse of calculateBarScale: finds the point the given distance due east (bearing
	 * 90°) of the start in WGS84, then returns that line's length in map units, which
	 * calculateScale divides by the resolution to get pixels. Without transformations the length
	 * stays in degrees, which are then the map units.
	 */
	private double metersToMapUnits(MapPoint pointOfScaleOnMap, double scaleToDrawInMeters) {
		Coordinate coord1WGSSwitched = null;
		MapPoint coord2 = null;
		LineString jtsWgsLine = null;
		
		GeometryFactory fact = new GeometryFactory();
		
		if(shouldTransform()){
			// With vertical tile alignment the start point's axes are swapped before transforming;
			// in each branch the end point is stored in the same axis order as its start.
			if (mapRefSys.getVerticalTilesAlignment()){
				coord1WGSSwitched = transformationToWgs84.getTransformation().transform(new Coordinate(pointOfScaleOnMap.y, pointOfScaleOnMap.x));
			} else {
				Coordinate coord1original =  transformationToWgs84.getTransformation().transform(new Coordinate(pointOfScaleOnMap.x, pointOfScaleOnMap.y));
				coord2 = MeasureHelper.calcCoordsAtDistance(Math.toRadians(coord1original.y), Math.toRadians(coord1original.x), scaleToDrawInMeters, Math.toRadians(90));
				jtsWgsLine = fact.createLineString(new Coordinate[]{coord1original, new Coordinate(coord2.y, coord2.x)});
			}
		} else {
			coord1WGSSwitched = new Coordinate(pointOfScaleOnMap.y, pointOfScaleOnMap.x);
		}

		// Only the swapped-axis branches reach here with coord2 unset.
		if(coord2==null)
			coord2 = MeasureHelper.calcCoordsAtDistance(Math.toRadians(coord1WGSSwitched.x), Math.toRadians(coord1WGSSwitched.y), scaleToDrawInMeters, Math.toRadians(90));

		if(jtsWgsLine==null){
			jtsWgsLine = fact.createLineString(new Coordinate[]{coord1WGSSwitched, new Coordinate(coord2.x, coord2.y)});
		}

		LineString jtsDestLine = shouldTransform() ? transformationToMapUnits.getTransformation().transform(jtsWgsLine) : jtsWgsLine;
		
		return jtsDestLine.getLength();
	}

	/**
	 * Values below 1000 print as meters, others as whole kilometers by integer division; round
	 * lengths of 1000 and more are multiples of 1000, so 2000 gives "2 km" with nothing cut off.
	 */
	private String getScaleText(double scale){
		return scale < 1000 ? String.valueOf((int)scale) + " m" : String.valueOf((int)scale/1000) + " km";
	}

	/**
	 * Rounds a length up to the form 1, 2 or 5 times a power of ten. The loop divides by 10 until
	 * the value is at most 9: 347 becomes 3.47 with power 2, falls under 5 and gives 500, while
	 * 7.3 stays at power 0 and gives 10. Only NaN reaches the final zero branch.
	 */
	private int getSimpleScale(double initBarScaleInMeters){
		int power = 0;
		double result;

		while(initBarScaleInMeters > 9){
			initBarScaleInMeters /= 10;
			power ++;
		}
		if(initBarScaleInMeters <= 1){
			result = 1.0 * Math.pow(10, power);
		}
		else if(initBarScaleInMeters <= 2){
			result = 2.0 * Math.pow(10, power);
		}
		else if(initBarScaleInMeters <= 5){
			result = 5.0 * Math.pow(10, power);
		}
		else if(initBarScaleInMeters > 5){
			result = 10.0 * Math.pow(10, power);
		}
		else result = 0.0;

		return (int)result;
	}
	
	/**
	 * Next round value above: 100 gives 200, 200 gives 500 and 500 gives 1000. Dividing such
	 * inputs by 10 leaves an exact mantissa, so the equality tests hold; values with any other
	 * mantissa are not stepped.
	 */
	private int scaleUp(double scale){
		int exp = 0;
		
		while(scale > 9){
			scale /= 10;
			exp ++;
		}
		if(scale == 1){
			scale = 2;
		}
		else if(scale == 2){
			scale = 5;
		}
		else if(scale == 5){
			scale = 1;
			exp++;
		}
		return (int) (scale * Math.pow(10, exp));
	}
	
	/**
	 * Next round value below: 1000 gives 500, 500 gives 200 and 200 gives 100; 1 has nothing below
	 * it and stays 1.
	 */
	private int scaleDown(double scale){
		int exp = 0;
		
		while(scale > 9){
			scale /= 10;
			exp ++;
		}
		
		if(scale == 1 && exp > 0){
			scale = 5;
			exp--;
		}
		else if(scale == 2){
			scale = 1;
		}
		else if(scale == 5){
			scale = 2;
		}
		
		return (int) (scale * Math.pow(10, exp));
	}
	
	public void setEnabled(boolean enable){
		enabled = enable;
	}
	
	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	@Override
	public String getTag() {
		return MapViewScaleDrawing.class.getSimpleName();
	}	
}
