/*
 * Dispatches each JTS geometry to the matching drawing call of AMLDrawOnCanvas, using a map from
 * geometry type to symbolizer that registerDrawStyle fills before any drawing. draw looks up the
 * style by the geometry's type name. When no style is found and the geometry is a collection, it
 * recurses into each part, so a MultiPolygon with only a POLYGON style is drawn polygon by
 * polygon. A style whose symbolizer kind does not fit the geometry draws nothing.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.EnumMap;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;

/**
 * Draws geometries with the style registered for their type. A multi-geometry without a style of
 * its own takes the style of its parts' type; a collection (e.g. left by cropping) is drawn part
 * by part. Geometries without a matching style are not drawn.
 */
public class AMLDrawGeometryOnCanvas {

	/**
	 * Keyed by GeometryType, and UNKNOWN can be a key too; a later registration for the same type
	 * replaces the earlier one.
	 */
	private final EnumMap<GeometryType, BaseSymbolizer> styles =
			new EnumMap<GeometryType, BaseSymbolizer>(GeometryType.class);

	public void registerDrawStyle(GeometryType geometryType, BaseSymbolizer style) {
		styles.put(geometryType, style);
	}

	public void draw(AMLDrawOnCanvas drawOnCanvas, Geometry geometry) {
		// Type names outside the enum, such as JTS's GeometryCollection, map to UNKNOWN, which
		// finds a style only if one was registered for UNKNOWN.
		GeometryType type = GeometryType.valueOfIgnoreCase(geometry.getGeometryType());
		BaseSymbolizer style = styles.get(type);
		// Recursion happens only when no style is found, so a MultiLineString with its own
		// MULTILINESTRING style is drawn in one call instead.
		if (style == null && geometry instanceof GeometryCollection) {
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				draw(drawOnCanvas, geometry.getGeometryN(i));
			}
			return;
		}
		if (style instanceof PolygonSymbolizer) {
			if (geometry instanceof Polygon) {
				drawOnCanvas.drawPolygon((PolygonSymbolizer) style, (Polygon) geometry);
			} else if (geometry instanceof MultiPolygon) {
				drawOnCanvas.drawMultiPolygon((PolygonSymbolizer) style, (MultiPolygon) geometry);
			}
		} else if (style instanceof LineSymbolizer) {
			if (geometry instanceof LineString) {
				drawOnCanvas.drawLineString((LineSymbolizer) style, (LineString) geometry);
			} else if (geometry instanceof MultiLineString) {
				drawOnCanvas.drawMultiLineString((LineSymbolizer) style, (MultiLineString) geometry);
			}
		} else if (style instanceof PointSymbolizer) {
			if (geometry instanceof Point) {
				drawOnCanvas.drawPoint((PointSymbolizer) style, (Point) geometry);
			} else if (geometry instanceof MultiPoint) {
				drawOnCanvas.drawMultiPoint((PointSymbolizer) style, (MultiPoint) geometry);
			}
		}
	}
}
