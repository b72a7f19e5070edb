/*
 * Renders vector map tiles from SLD rules in two passes. getGeometriesToDraw keeps the rules that
 * fit the current scale, turns them into filter conditions and asks AMLDatabase for the matching
 * geometries inside the tile's extent. drawVectorsOnBitmap draws each geometry with the
 * symbolizers of the rule that matched it, collects label text and anchors, and adds one label
 * group to a shared list. drawLabelsOnBitmap later draws that list, so labels land on top of every
 * layer's vectors. Cancellation and iterator errors stop drawing through DoNotContinueException.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;

public class AMLTileRenderer {

	private static final String TAG = AMLTileRenderer.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * Inches in one meter (1 / 0.0254).
	 */
	private static final double	inchesPerMeter = 39.3700787;

	/**
	 * Gives the map scale denominator as ground width divided by printed width. For example, a
	 * 1000 m extent drawn on a 256 px bitmap at 160 dpi is 1.6 inches wide, giving 1000 × 39.37 /
	 * 1.6 ≈ 24606.
	 */
	public static double countScale(int bitmapWidth, float dbXdpi, MapExtent mapExtent) {
		double metersPerTile = mapExtent.getWidth();
		// width of the bitmap in inches, computed in float precision
		double inchesPerTile = bitmapWidth / dbXdpi;
		return metersPerTile * inchesPerMeter / inchesPerTile;
	}

	public void drawLabelsOnBitmap(Bitmap bitmap, float dbXdpi, MapExtent mapExtent, List<AMLGeometriesWithLabels> geometriesWithLabel) {
		Canvas canvas = new Canvas(bitmap);
		AMLDrawContext bmpDrawCtx = new AMLDrawContext(canvas, bitmap.getWidth(), bitmap.getHeight(), mapExtent);
		// Cast to int because the label drawing helpers take an integer scale.
		int scale =  (int) countScale(bitmap.getWidth(), dbXdpi, mapExtent);
		AMLDrawOnCanvas drawOnCanvas = new AMLDrawOnCanvas(bmpDrawCtx);
		drawLabelsOnCanvas(scale, drawOnCanvas, geometriesWithLabel);
	}

	/**
	 * Draws every row from the iterator onto the canvas and adds exactly one label group to
	 * geometriesWithLabel. It returns true only when the iterator gave no non-null row. It throws
	 * DoNotContinueException if the thread is interrupted, if the task is cancelled, or if the
	 * iterator reports an error.
	 */
	public boolean drawVectorsOnBitmap(int scale, List<Rule> rules, List<AMLGeometriesWithLabels> geometriesWithLabel, DrawableGeometryIterator geometriesToDraw, GeometryCropContext geometryCropContext, AMLDrawOnCanvas drawOnCanvas, BaseVectorTileProvider.VectorWorkerTask drawingTask) throws DoNotContinueException{
		boolean nothingInBbox = true;
		int lastLabelArrayIndex = -1;
		List<AMLLabelData> labelDataList = new ArrayList<AMLLabelData>();

		while (geometriesToDraw.hasNext()) {
			GeometryWithLabelRow geometryWithLabel = geometriesToDraw.next() ;
			if (geometryWithLabel != null) {
				// Checked once per non-null row, so a cancelled tile stops between geometries
				// rather than after the whole layer.
				if (Thread.interrupted() || drawingTask.isCancelled()) {
					throw new DoNotContinueException();
				}
				nothingInBbox = false;
				lastLabelArrayIndex = getLabelFromGeometryIfPresent(geometryWithLabel,
						rules, labelDataList, lastLabelArrayIndex);
				String geometryType = geometryWithLabel.geometry.getGeometryType();
				// styleIndex is the rule position that getGeometriesToDraw put into each
				// WhereCondition, so it indexes this same rules list.
				Rule styleRule = rules.get(geometryWithLabel.styleIndex);

				// Geometry types without a case are skipped without drawing.
				switch (GeometryType.valueOfIgnoreCase(geometryType)) {
				case POLYGON:
					drawPolygonOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry, styleRule.getPolygonSymbolizers());
					break;

				case MULTIPOLYGON:
					drawMultiPolygonOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry, styleRule.getPolygonSymbolizers());
					break;

				case LINESTRING:
					drawLineStringOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry,styleRule.getLineSymbolizers(),styleRule.getPolygonSymbolizers());
					break;

				case MULTILINESTRING:
					drawMultiLineStringOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry, styleRule.getLineSymbolizers(),styleRule.getPolygonSymbolizers());
					break;

				case MULTIPOINT:
					drawMultiPointOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry, styleRule.getPointSymbolizers());
					break;

				case POINT:
					drawPointOnCanvas(scale, drawOnCanvas, geometryWithLabel.geometry, styleRule.getPointSymbolizers());
					break;

				default:
					break;
				}
			}
		}
		// An error is only checked after the iterator is exhausted, and a layer whose iterator
		// failed produces no label group.
		if(geometriesToDraw.hasError())
		{
			throw new DoNotContinueException();
		}
		List<TextSymbolizer> textSymbolizers;
		// Labels use the text symbolizers of the rule that matched the first labelled row; with no
		// labelled row the group has an empty symbolizer list, so it draws nothing.
		if (lastLabelArrayIndex == -1) {
			textSymbolizers = new ArrayList<TextSymbolizer>();
		} else {
			textSymbolizers = rules.get(lastLabelArrayIndex).getTextSymbolizers();
		}
		geometriesWithLabel.add(new AMLGeometriesWithLabels(labelDataList, textSymbolizers));
		return nothingInBbox;
	}

	/**
	 * Each group's labels are drawn once per text symbolizer of that group.
	 */
	private void drawLabelsOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas, List<AMLGeometriesWithLabels> geometriesWithLabel) {
		AMLGeometriesWithLabels geometriesWithLabels;
		for (int geomWithLabelIndex = 0; geomWithLabelIndex < geometriesWithLabel.size(); geomWithLabelIndex++) {
			geometriesWithLabels = geometriesWithLabel.get(geomWithLabelIndex);
			List<TextSymbolizer> textSymbolizers = geometriesWithLabels.textSymbolizers;
			for (TextSymbolizer textSymbolizer : textSymbolizers) {
				drawOnCanvas.drawText(textSymbolizer, geometriesWithLabels.labelDataList);
			}
		}
	}

	private void drawPointOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			Geometry geometry, List<PointSymbolizer> pointSymbolizers) {
		for (PointSymbolizer pointSymbolizer : pointSymbolizers) {
			drawOnCanvas.drawPoint(pointSymbolizer, (com.vividsolutions.jts.geom.Point)geometry);
		}
	}

	private void drawMultiPointOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			Geometry geometry, List<PointSymbolizer> pointSymbolizers) {
		for (PointSymbolizer pointSymbolizer : pointSymbolizers) {
			drawOnCanvas.drawMultiPoint(pointSymbolizer, (com.vividsolutions.jts.geom.MultiPoint)geometry);
		}
	}

	private void drawMultiLineStringOnCanvas(int scale,
			AMLDrawOnCanvas drawOnCanvas, Geometry geometry,
			List<LineSymbolizer> lineSymbolizers
			, List<PolygonSymbolizer> polygonSymbolizers
			) {
		for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
			drawOnCanvas.drawMultiLineString(lineSymbolizer, (com.vividsolutions.jts.geom.MultiLineString)geometry);
		}
		for (PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
			// A polygon symbolizer on a line geometry is drawn as a line with the polygon's stroke
			// paint and the same scale range.
			LineSymbolizer lineSymbolizer = new LineSymbolizer(null, polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
			lineSymbolizer.setStrokePaint(polygonSymbolizer.getPolygonStrokePaint());
			drawOnCanvas.drawMultiLineString(lineSymbolizer, (com.vividsolutions.jts.geom.MultiLineString)geometry);
		}
	}

	private void drawLineStringOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			Geometry geometry, List<LineSymbolizer> lineSymbolizers
			, List<PolygonSymbolizer> polygonSymbolizers
			) {
		for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
			drawOnCanvas.drawLineString(lineSymbolizer, (com.vividsolutions.jts.geom.LineString)geometry);
		}
		for (PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
			LineSymbolizer lineSymbolizer = new LineSymbolizer(null, polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
			lineSymbolizer.setStrokePaint(polygonSymbolizer.getPolygonStrokePaint());
			drawOnCanvas.drawLineString(lineSymbolizer, (com.vividsolutions.jts.geom.LineString)geometry);
		}
	}

	private void drawMultiPolygonOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			Geometry geometry, List<PolygonSymbolizer> polygonSymbolizers) {
		for (PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
			drawOnCanvas.drawMultiPolygon(polygonSymbolizer, (com.vividsolutions.jts.geom.MultiPolygon)geometry);
		}
	}

	private void drawPolygonOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			Geometry geometry, List<PolygonSymbolizer> polygonSymbolizers) {
		for (PolygonSymbolizer polygonSymbolizer : polygonSymbolizers) {
			drawOnCanvas.drawPolygon(polygonSymbolizer, (com.vividsolutions.jts.geom.Polygon)geometry);
		}
	}

	/**
	 * Checked exception used only as a signal to stop rendering the current tile.
	 */
	public static class DoNotContinueException extends Exception
	{
		private static final long serialVersionUID = -7212148382266872424L;
	}

	/**
	 * Returns the geometries of one layer that match the rules valid at this scale. If rules is
	 * null, empty, or has no rule that fits the scale, it returns an empty iterator without
	 * querying AMLDatabase.
	 */
	public DrawableGeometryIterator getGeometriesToDraw(double geometryFactorValue, int drawingSrid,
			AMLDrawOnCanvas drawOnCanvas, List<Rule> rules, String layerName,
			LayerVector layerVector, int scale,
			GeometryCropContext geometryCropContext) {
		MapExtent bboxOnWebMercator = drawOnCanvas.drawContext.mapExtent;
		LabelContent labelContent = new LabelContent();
		boolean groupLabels = false;
		boolean polygonWithoutFill = false;
		boolean checkedFillPaint = false;
		List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();

		if(rules != null && rules.size() > 0) {
			for(int i=0;i<rules.size(); i++) {
				Rule rule = rules.get(i);
				if (rule.checkIfScaleFits(scale)) {
					whereConditions.add(new WhereCondition(rule.getRuleFilterExpression(), i, true));
					// polygonWithoutFill ends up true only when some fitting rule has polygon
					// symbolizers and no fitting rule has a fill paint. Finding one fill sets it
					// to false and stops further checks.
					if (!checkedFillPaint) {
						if(!rule.getPolygonSymbolizers().isEmpty()) {
							polygonWithoutFill = true;
						}
						for(PolygonSymbolizer polygonSymbolizer : rule.getPolygonSymbolizers()) {
							if (polygonSymbolizer.getPolygonFillPaint() != null) {
								polygonWithoutFill = false;
								checkedFillPaint = true;
								break;
							}
						}
					}
					// labelContent keeps the last non-null content, while groupLabels follows the
					// last text symbolizer seen across all fitting rules.
					for (TextSymbolizer textSymbolizer : rule.getTextSymbolizers()) {
						if (textSymbolizer.getLabelContent() != null) {
							labelContent = textSymbolizer.getLabelContent();
						}
						groupLabels = textSymbolizer.isLabelGrouping();
					}
				}
			}
		}

		// no rule applies at this scale
		if (whereConditions.isEmpty()) {
			return new EmptyDrawableGeometryIterator();
		}

		// The query is limited to the tile's Web Mercator extent and carries the layer's CRS and
		// average geometry size and point count, so the database can filter and transform the
		// geometries.
		DrawableGeometryIterator geometriesToDraw = AMLDatabase.getInstance().getGeometriesOfLayers(
				geometryFactorValue, layerVector.getCrs(),
				drawingSrid,
				bboxOnWebMercator, labelContent, layerName,
				layerVector.getAvgGeometrySize(), layerVector.getAvgGeometryPoints(),
				whereConditions,
				groupLabels,
				polygonWithoutFill,
				LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()),
				geometryCropContext);
		
		return geometriesToDraw;
	}

	/**
	 * Only the first labelled row sets the index, because later rows see it is no longer -1. Every
	 * labelled row adds its text and anchor to resultList.
	 */
	private int getLabelFromGeometryIfPresent(
			GeometryWithLabelRow geometryWithLabel, List<Rule> rules,
			List<AMLLabelData> resultList, int arrayIndex) {
		if (geometryWithLabel.label != null) {

			if (arrayIndex == -1)
				arrayIndex = geometryWithLabel.styleIndex;
			
			resultList.add(new AMLLabelData(geometryWithLabel.label.getText(), geometryWithLabel.label.getAnchor()));
		}
		return arrayIndex;
	}
}
