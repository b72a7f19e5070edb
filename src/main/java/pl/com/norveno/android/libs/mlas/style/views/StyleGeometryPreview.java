/*
 * Draws a sample geometry in the style given by a rule. setPreview builds a point, a four-vertex
 * line or a closed four-corner polygon at fixed fractions of the given map extent and repaints.
 * onDraw then renders it through the drawing library with the rule's symbolizers of the matching
 * kind, mapping the extent onto the whole canvas. Nothing is drawn until setPreview has supplied a
 * non-null rule.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class StyleGeometryPreview extends View {

	/**
	 * Ratios are fractions of the extent's width or height, measured from its minimum corner.
	 */
	private static final float POINT_X_RATIO = 0.5f;
	private static final float POINT_Y_RATIO = 0.5f;
	/**
	 * Four line vertices run from the left edge to the right edge of the extent.
	 */
	private static final float[] LINE_POINT_X_RATIOS = new float[] {0, 0.30f, 0.67f, 1f};
	private static final float[] LINE_POINT_Y_RATIOS = new float[] {0.8f, 0.2f, 0.7f, 0.3f};
	/**
	 * Four polygon corners; setPreview closes the ring by repeating the first.
	 */
	private static final float[] POLYGON_POINT_X_RATIOS = new float[] {0.25f, 0.15f, 0.80f, 0.70f};
	private static final float[] POLYGON_POINT_Y_RATIOS = new float[] {0.1f, 0.8f, 0.95f, 0.3f};

	
	private MapExtent previewExtent;
	private LayerVectorType layerType;
	private Rule rule;
	private Geometry geometry;
	private boolean isInitialized = false;
	
	public StyleGeometryPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
	
	public void setPreview(LayerVectorType layerType, Rule rule, MapExtent previewExtent) {
		this.rule = rule;
		this.layerType = layerType;
		this.previewExtent = previewExtent;
		isInitialized = true;
		GeometryFactory geometryFactory = new GeometryFactory();
		// create geometry based on layer type and MapExtent:
		if(LayerVectorType.POINT.equals(layerType)) {
			Coordinate coord = new Coordinate(getXCoord(previewExtent, POINT_X_RATIO), getYCoord(previewExtent, POINT_Y_RATIO));
			geometry = geometryFactory.createPoint(coord);
		} else if(LayerVectorType.LINE.equals(layerType)) {
			Coordinate[] coords = new Coordinate[LINE_POINT_X_RATIOS.length];
			for(int i = 0; i < coords.length; i++) {
				coords[i] = new Coordinate(getXCoord(previewExtent, LINE_POINT_X_RATIOS[i]), getYCoord(previewExtent, LINE_POINT_Y_RATIOS[i]));
			}
			geometry = geometryFactory.createLineString(coords);
		} else {
			// One extra slot because a JTS LinearRing must be closed, with its last coordinate
			// equal to its first.
			Coordinate[] coords = new Coordinate[POLYGON_POINT_X_RATIOS.length + 1];
			for(int i = 0; i < coords.length - 1; i++) {
				coords[i] = new Coordinate(getXCoord(previewExtent, POLYGON_POINT_X_RATIOS[i]), getYCoord(previewExtent, POLYGON_POINT_Y_RATIOS[i]));
			}
			coords[coords.length - 1] = new Coordinate(getXCoord(previewExtent, POLYGON_POINT_X_RATIOS[0]), getYCoord(previewExtent, POLYGON_POINT_Y_RATIOS[0]));
			LinearRing linearRing = geometryFactory.createLinearRing(coords);
			geometry = geometryFactory.createPolygon(linearRing);
		}
		invalidate();
	}
	
	private double getXCoord(MapExtent mapExtent, float ratio) {
		// With minX 0, maxX 200 and ratio 0.3, the result is 60.
		return mapExtent.getMinX() + (mapExtent.getMaxX() - mapExtent.getMinX()) * ratio;
	}
	
	private double getYCoord(MapExtent mapExtent, float ratio) {
		return mapExtent.getMinY() + (mapExtent.getMaxY() - mapExtent.getMinY()) * ratio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size is fixed at 512 by 256 pixels whatever the parent's measure specs allow.
		int w = 512;
		int h = 256;
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(isInitialized && rule != null) {
			// The canvas size is used so the preview extent maps onto the whole drawing area.
			AMLDrawContext drawContext = new AMLDrawContext(canvas, canvas.getWidth(), canvas.getHeight(), previewExtent);
			AMLDrawOnCanvas drawOnCanvas = new AMLDrawOnCanvas(drawContext);
			
			// The casts match because setPreview chose the geometry with the same type tests on
			// the same layerType.
			if(LayerVectorType.POINT.equals(layerType)) {
				for(PointSymbolizer pointSymbolizer : rule.getPointSymbolizers()) {
					drawOnCanvas.drawPoint(pointSymbolizer, (Point) geometry);
				}
			} else if(LayerVectorType.LINE.equals(layerType)) {
				for(LineSymbolizer lineSymbolizer : rule.getLineSymbolizers()) {
					drawOnCanvas.drawLineString(lineSymbolizer, (LineString) geometry);
				}
			} else {
				for(PolygonSymbolizer polygonSymbolizer : rule.getPolygonSymbolizers()) {
					drawOnCanvas.drawPolygon(polygonSymbolizer, (Polygon) geometry);
				}
			}
		}
		
		super.onDraw(canvas);
	}
}
