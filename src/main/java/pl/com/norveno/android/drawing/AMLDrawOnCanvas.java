/*
 * Draws JTS geometries and text labels onto the Canvas of an AMLDrawContext. The list methods cast
 * each element to the expected JTS type and delegate to the single-geometry methods. Lines and
 * polygons are built as Paths in map units and then mapped by the context's transform matrix.
 * Points and labels are converted with the context's updateCanvasPosition. drawText keeps a
 * quadtree of accepted label boxes for each call so that overlapping labels are dropped.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Draws all geometries: lines, polygons, points, labels.
 * 
 */
public final class AMLDrawOnCanvas {

	/** The Constant TAG. */
	static final String TAG = AMLDrawOnCanvas.class.getSimpleName();

	static final boolean DEBUG = false;

	/**
	 * Because this lock is static, pattern-filled polygon fills from every instance, on any
	 * thread, are serialized through it.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	private final Canvas canvas;
	public final AMLDrawContext drawContext;

	public AMLDrawOnCanvas(AMLDrawContext drawContext) {
		// The canvas is cached from the context, so all drawing goes to the canvas the context was
		// created with.
		this.canvas = drawContext.canvas;
		this.drawContext = drawContext;
	}

	/**
	 * Draw line strings.
	 * 
	 * @param styleLine
	 *            the style line
	 * @param geometries
	 *            the geometries
	 */
	public void drawLineStrings(LineSymbolizer styleLine,
			List<Geometry> geometries) {
		// Each element must be a LineString; any other geometry type throws ClassCastException at
		// the cast.
		for (int i = 0; i < geometries.size(); i++) {
			LineString geometry = (LineString) geometries.get(i);
			drawLineString(styleLine, geometry);
		}
	}

	/**
	 * Draw multi line strings.
	 * 
	 * @param styleLine
	 *            the style line
	 * @param geometries
	 *            the geometries
	 */
	public void drawMultiLineStrings(LineSymbolizer styleLine,
			List<Geometry> geometries) {
		for (int i = 0; i < geometries.size(); i++) {
			MultiLineString multiLine = (MultiLineString) geometries.get(i);
			drawMultiLineString(styleLine, multiLine);
		}
	}

	/**
	 * Draw multi line string.
	 * 
	 * @param styleLine
	 *            the style line
	 * @param multiLine
	 *            the multi line
	 */
	public void drawMultiLineString(LineSymbolizer styleLine,
			MultiLineString multiLine) {
		for (int j = 0; j < multiLine.getNumGeometries(); j++) {
			LineString line = (LineString) multiLine.getGeometryN(j);
			drawLineString(styleLine, line);
		}
	}

	/**
	 * Draw multi polygons.
	 * 
	 * @param stylePolygon
	 *            the style polygon
	 * @param geometries
	 *            the geometries
	 */
	public void drawMultiPolygons(PolygonSymbolizer stylePolygon,
			List<Geometry> geometries) {
		for (int i = 0; i < geometries.size(); i++) {
			MultiPolygon multiPoli = (MultiPolygon) geometries.get(i);
			drawMultiPolygon(stylePolygon, multiPoli);

		}
	}

	/**
	 * Draw multi polygon.
	 * 
	 * @param stylePolygon
	 *            the style polygon
	 * @param multiPoli
	 *            the multi polygon
	 */
	public void drawMultiPolygon(PolygonSymbolizer stylePolygon,
			MultiPolygon multiPoli) {
		for (int j = 0; j < multiPoli.getNumGeometries(); j++) {
			Polygon poli = (Polygon) multiPoli.getGeometryN(j);
			drawPolygon(stylePolygon, poli);
		}
	}

	/**
	 * Draw polygons.
	 * 
	 * @param stylePolygon
	 *            the style polygon
	 * @param polygons
	 *            the polygons
	 */
	public void drawPolygons(PolygonSymbolizer stylePolygon,
			List<Geometry> polygons) {
		for (int i = 0; i < polygons.size(); i++) {
			Polygon poli = (Polygon) polygons.get(i);
			drawPolygon(stylePolygon, poli);
		}
	}

	/**
	 * Draw points.
	 * 
	 * @param stylePoint
	 *            the style point
	 * @param styleText
	 *            the style text
	 * @param geometries
	 *            the geometries
	 */
	public void drawPoints(PointSymbolizer stylePoint, TextSymbolizer styleText,
			List<Geometry> geometries) {
		// Any non-null text style is rejected before drawing, so the call either draws nothing or
		// draws only point symbols.
		if (styleText != null) {
			throw new IllegalStateException(
					"styleText!=null is temporary not supported.");
		}
		for (int i = 0; i < geometries.size(); i++) {
			Point geometry = (Point) geometries.get(i);
			drawPoint(stylePoint, geometry);
		}
	}

	/**
	 * Draw one line string.
	 * 
	 * @param styleLine
	 *            the style line
	 * @param geometryLineString
	 *            the geometry line string
	 */
	public void drawLineString(LineSymbolizer styleLine,
			LineString geometryLineString) {
		// A style without a stroke paint draws nothing for lines.
		if (styleLine.getLineStrokePaint() != null) {
			Coordinate[] coords = geometryLineString.getCoordinates();
			// At least two coordinates are needed to form a segment; empty and single-point lines
			// are skipped.
			if (coords.length > 1) {
				Path path = new Path();
				path.incReserve(coords.length);
				path.moveTo((float) coords[0].x, (float) coords[0].y);
				for (int index = 1; index < coords.length; index++) {
					path.lineTo((float) coords[index].x, (float) coords[index].y);
				}
				// The path is built in map coordinates and only then mapped to pixels. The matrix
				// scales the extent into the canvas with CENTER fit, flips y and shifts by the
				// canvas height, so larger map y values end up higher on the screen.
				path.transform(drawContext.getTransformMatrix());
				canvas.drawPath(path, styleLine.getLineStrokePaint());
			}
		}
	}

	/**
	 * Draw multi point
	 * 
	 * @param style
	 *            the style point
	 * @param multiPoint
	 *            the multi point
	 */
	public void drawMultiPoint(PointSymbolizer style, MultiPoint multiPoint) {
		for (int index = 0; index < multiPoint.getNumGeometries(); index++) {
			drawPoint(style, (Point) multiPoint.getGeometryN(index));
		}
	}

	/**
	 * Draw one points.
	 * 
	 * @param stylePoint
	 *            the style point
	 * @param point
	 *            the point
	 */
	public void drawPoint(PointSymbolizer stylePoint, Point point) {
		// The position is computed per axis. For example, on a 100×200 canvas with an extent from
		// 0 to 1000 on both axes, the point (250, 250) maps to x = 100·250/1000 = 25 and y = 200 −
		// 200·250/1000 = 150.
		DrawGeometry.drawPointOnCanvas(canvas,
				drawContext.toCanvasPosition(point.getCoordinate()), stylePoint);
	}

	/**
	 * Draw one polygon.
	 * 
	 * @param stylePolygon
	 *            the style polygon
	 * @param poli
	 *            the polygon (poli)
	 */
	public void drawPolygon(PolygonSymbolizer stylePolygon, Polygon poli) {
		// In JTS a single Polygon reports one geometry, itself, so this loop draws it once.
		for (int j = 0; j < poli.getNumGeometries(); j++) {
			Polygon poliT = (Polygon) poli.getGeometryN(j);
			drawSubPolygon(stylePolygon, poliT);
		}
	}

	/**
	 * Draw Sub polygon.
	 * 
	 * @param stylePolygon
	 *            the style polygon
	 * @param poliT
	 *            the polygon (poliT)
	 */
	private void drawSubPolygon(PolygonSymbolizer stylePolygon, Polygon poliT) {
		// When neither paint is set, the ring extraction and path building are skipped entirely.
		if (stylePolygon.getPolygonFillPaint() != null
				|| stylePolygon.getPolygonStrokePaint() != null) {
			List<Coordinate[]> polygonRings = new ArrayList<Coordinate[]>();
			// The exterior ring goes first; the interior rings follow and become holes under the
			// even-odd fill below.
			polygonRings.add(poliT.getExteriorRing().getCoordinates());
			for (int i = 0; i < poliT.getNumInteriorRing(); i++) {
				Coordinate[] coordinates = poliT.getInteriorRingN(i)
						.getCoordinates();
				polygonRings.add(coordinates);
			}

			Path path = new Path();

			for (int i = 0; i < polygonRings.size(); i++) {
				Coordinate[] coords = polygonRings.get(i);
				// Empty rings add no sub-path, but close() still runs for them.
				if (coords.length > 0) {
					Path pathPart = new Path();
					pathPart.incReserve(coords.length);
					pathPart.moveTo((float) coords[0].x, (float) coords[0].y);
					for (int index = 1; index < coords.length; index++) {
						pathPart.lineTo((float) coords[index].x,
								(float) coords[index].y);
					}
					path.addPath(pathPart);
				}
				path.close();
			}

			// even-odd fill leaves the interior rings as holes
			path.setFillType(Path.FillType.EVEN_ODD);
			// The transform is applied once to the combined path, after the fill type is set.
			path.transform(drawContext.getTransformMatrix());

			if (stylePolygon.getPolygonFillPaint() != null) {
				// Only pattern fills take the shared lock; plain fills draw without it.
				boolean needsLock = stylePolygon.hasPatternFill();
				if (needsLock)
					LOCK.lock();
				canvas.drawPath(path, stylePolygon.getPolygonFillPaint());
				if (needsLock)
					LOCK.unlock();
			}

			// The stroke is drawn after the fill so that the outline stays on top.
			if (stylePolygon.getPolygonStrokePaint() != null) {
				canvas.drawPath(path, stylePolygon.getPolygonStrokePaint());
			}
		}
	}

	/**
	 * Draw text.
	 * 
	 * @param styleText
	 *            the style text
	 * @param labels
	 *            the labels list
	 */
	public void drawText(TextSymbolizer styleText, List<AMLLabelData> labels) {
		PointF canvasPosition = new PointF();

		// The index lives only for this call, so labels are checked for collisions only against
		// other labels drawn in the same call.
		SpatialIndex labelTree = new Quadtree();
		for (int i = 0; i < labels.size(); i++) {
			AMLLabelData label = labels.get(i);

			StringBuilder labelTextBuilder = new StringBuilder();
			labelTextBuilder
					.append(styleText.getLabelContent().getPrefix())
					.append(label.text)
					.append(styleText.getLabelContent().getSuffix());
			// The prefix and suffix are added around the text before trimming, so a
			// whitespace-only prefix or suffix does not shift the measured bounds.
			String labelText = labelTextBuilder
					.toString().trim();

			Rect labelBounds;
			// Measuring with the halo paint when there is one lets the box cover the wider
			// outlined text.
			if (styleText.getLabelHaloPaint() != null) {
				labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(labelText,
						styleText.getLabelHaloPaint());
			} else {
				labelBounds = TextOnCanvasHelper.calculateBoundsOfLabel(labelText,
						styleText.getLabelPaint());
			}

			// The anchor moves the box by a fraction of its size. For example, width 40 with
			// anchorX 0.5 gives xMove 20, which centers the label horizontally on the point.
			float xMove = labelBounds.width() * styleText.getLabelAnchorPointX();
			float yMove = labelBounds.height() * styleText.getLabelAnchorPointY();

			drawContext.updateCanvasPosition(label.coordinate, canvasPosition);
			RectF labelOnCanvasBounds = new RectF(labelBounds);
			// bottom is the distance of the text bounds below the baseline. It is saved before
			// offsetTo resets the rectangle's origin and is used later to turn the box bottom back
			// into a baseline.
			float bottomOffset = labelOnCanvasBounds.bottom;
			labelOnCanvasBounds.offsetTo(canvasPosition.x, canvasPosition.y);
			labelOnCanvasBounds.offset(-xMove, -yMove);

			// Labels that touch or cross any canvas edge are skipped rather than clipped.
			if (labelOnCanvasBounds.left <= 0
					|| labelOnCanvasBounds.right >= drawContext.canvasWidth) {
				continue;
			}
			if (labelOnCanvasBounds.top <= 0
					|| labelOnCanvasBounds.bottom >= drawContext.canvasHeight) {
				continue;
			}
			// Only the sign of the space-around value is checked here. A negative value turns
			// collision checking off, and in that case the label is not inserted into the index
			// either.
			if (styleText.getLabelSpaceAround() < 0) {
				// do not check label collisions
			} else {
				Envelope labelEnvelope = new Envelope(labelOnCanvasBounds.left,
						labelOnCanvasBounds.right, labelOnCanvasBounds.top,
						labelOnCanvasBounds.bottom);
				// A quadtree query may return envelopes that do not actually overlap, so each one
				// is tested with intersects before the label is rejected.
				List<Envelope> intersectionList = labelTree.query(labelEnvelope);
				boolean drawLabel = true;
				if (intersectionList != null && !intersectionList.isEmpty()) {
					for (Envelope envelope : intersectionList) {
						if (envelope.intersects(labelEnvelope)) {
							drawLabel = false;
							break;
						}
					}
					if (!drawLabel) {
						continue;
					}
				}
				// Only labels that get drawn are inserted, so a rejected label never blocks a
				// later one.
				labelTree.insert(labelEnvelope, labelEnvelope);
			}

			// Text with line breaks goes through the multiline helper, positioned from the box
			// bottom. The single-line path uses canvas.drawText with a baseline instead.
			if (labelText.contains("\n")) {
				// The halo is four copies of the text shifted by the halo radius left, right, up
				// and down. The main text is drawn after them so that it lies on top.
				if (styleText.getLabelHaloPaint() != null) {
					TextOnCanvasHelper.drawMultilineText(canvas, labelText,
							labelOnCanvasBounds.left - styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom, true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(canvas, labelText,
							labelOnCanvasBounds.left + styleText.getLabelHaloRadius(),
							labelOnCanvasBounds.bottom, true,
							styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(canvas, labelText,
							labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom - styleText.getLabelHaloRadius(),
							true, styleText.getLabelHaloPaint());
					TextOnCanvasHelper.drawMultilineText(canvas, labelText,
							labelOnCanvasBounds.left,
							labelOnCanvasBounds.bottom + styleText.getLabelHaloRadius(),
							true, styleText.getLabelHaloPaint());
				}
				TextOnCanvasHelper.drawMultilineText(canvas, labelText,
						labelOnCanvasBounds.left, labelOnCanvasBounds.bottom,
						true, styleText.getLabelPaint());
			} else {
				if (styleText.getLabelHaloPaint() != null) {
					// The baseline is the box bottom minus bottomOffset, which puts the glyphs'
					// lowest pixel on the box bottom.
					canvas.drawText(labelText,
							labelOnCanvasBounds.left - styleText.getLabelHaloRadius(),
							(labelOnCanvasBounds.bottom) - bottomOffset,
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText,
							labelOnCanvasBounds.left + styleText.getLabelHaloRadius(),
							(labelOnCanvasBounds.bottom) - bottomOffset,
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText,
							labelOnCanvasBounds.left,
							(labelOnCanvasBounds.bottom) - bottomOffset - styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
					canvas.drawText(labelText,
							labelOnCanvasBounds.left,
							(labelOnCanvasBounds.bottom) - bottomOffset + styleText.getLabelHaloRadius(),
							styleText.getLabelHaloPaint());
				}
				canvas.drawText(labelText, labelOnCanvasBounds.left,
						(labelOnCanvasBounds.bottom) - bottomOffset, styleText.getLabelPaint());
			}
		}
	}

}
