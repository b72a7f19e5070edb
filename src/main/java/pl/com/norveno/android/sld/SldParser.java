/*
 * Turns an SLD XML stream into Rule objects. parserStyle walks the document with a pull parser and
 * hands each Rule element to readRule, which steps through its direct children with nextChild.
 * Name and scales go straight into the Rule, the Filter is read into a tree and rewritten as an
 * SQL condition by toSql, and each symbolizer element is read whole into an XmlChild tree and
 * converted only after the rule's end tag. The parser and density fields are set at the start of
 * each parserStyle call and used by every helper, so one instance reads one stream at a time.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Reads the rules of an SLD style (the subset SldSerializer writes, plus OGC filters, which
 * become SQL conditions on the layer's attributes). Sizes are read as density-independent
 * pixels of the given display.
 */
public class SldParser {

	static final String TAG = SldParser.class.getSimpleName();

	private XmlPullParser parser;
	/**
	 * Pixels per density-independent pixel; 1 when no DisplayMetrics is given. px, metrics and the
	 * PointSymbolizer setters all scale by it.
	 */
	private float density;

	/**
	 * Appends the rules of the style to rules; each symbolizer is named after its rule or, when
	 * the rule has no name, after the style.
	 */
	public void parserStyle(Context context, InputStream input, String styleName, List<Rule> rules,
			DisplayMetrics displayMetrics) throws XmlPullParserException, IOException {
		density = displayMetrics != null ? displayMetrics.density : 1f;
		parser = Xml.newPullParser();
		// With namespaces processed getName returns local names, so ogc:PropertyName and
		// ogc:Filter are matched as PropertyName and Filter.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(input, null);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// Rule elements are picked up at any depth; readRule consumes through the rule's end
			// tag, so the following next() continues after it.
			if (event == XmlPullParser.START_TAG && "Rule".equals(parser.getName())) {
				rules.add(readRule(styleName));
			}
			event = parser.next();
		}
		Log.d(TAG, "Style " + styleName + ": " + rules.size() + " rules");
	}

	/**
	 * The map's tile providers pass the meta database along; the styles read here name no resource
	 * stored in it, so the rules are read as by the form above.
	 */
	public void parserStyle(Context context, InputStream input, String styleName, List<Rule> rules,
			DisplayMetrics displayMetrics, MetaDatabaseHelper helper) throws XmlPullParserException, IOException {
		parserStyle(context, input, styleName, rules, displayMetrics);
	}

	private Rule readRule(String styleName) throws XmlPullParserException, IOException {
		Rule rule = new Rule();
		List<XmlChild> symbolizers = new ArrayList<XmlChild>();
		// Depth of the Rule element itself; its direct children sit one level deeper and its end
		// tag reports this depth again.
		int depth = parser.getDepth();
		// Each branch below reads its child through to the child's end tag, which nextChild relies
		// on to find the next sibling.
		while (nextChild(depth)) {
			String name = parser.getName();
			// Name is set unconditionally and Title only when nothing is set yet, so Name wins in
			// either order.
			if ("Name".equals(name)) {
				rule.setTitle(readText());
			} else if ("Title".equals(name)) {
				String title = readText();
				if (rule.getTitle() == null) {
					rule.setTitle(title);
				}
			} else if ("MinScaleDenominator".equals(name)) {
				rule.setMinScale(Float.parseFloat(readText()));
			} else if ("MaxScaleDenominator".equals(name)) {
				rule.setMaxScale(Float.parseFloat(readText()));
			} else if ("Filter".equals(name)) {
				rule.setRuleFilterExpression(readFilter());
			} else if (name.endsWith("Symbolizer")) {
				// Any element ending in Symbolizer is kept here; addSymbolizer later ignores names
				// it does not know.
				symbolizers.add(readTree());
			} else {
				skip();
			}
		}
		// Symbolizers take the scale range of the rule, so they are made after it is read.
		String sldName = rule.getTitle() != null ? rule.getTitle() : styleName;
		for (XmlChild symbolizer : symbolizers) {
			addSymbolizer(rule, symbolizer, sldName);
		}
		return rule;
	}

	private void addSymbolizer(Rule rule, XmlChild node, String sldName) {
		float min = rule.getMinScale();
		float max = rule.getMaxScale();
		// node.child returns the first match, so only the first Fill and first Stroke count; a
		// missing one gives null from readFill or readStroke.
		if ("PolygonSymbolizer".equals(node.name)) {
			PolygonSymbolizer symbolizer = new PolygonSymbolizer(sldName, min, max);
			symbolizer.setFill(readFill(node.child("Fill")));
			symbolizer.setStroke(readStroke(node.child("Stroke")));
			rule.addPolygonSymbolizer(symbolizer);
		} else if ("LineSymbolizer".equals(node.name)) {
			LineSymbolizer symbolizer = new LineSymbolizer(sldName, min, max);
			symbolizer.setStroke(readStroke(node.child("Stroke")));
			rule.addLineSymbolizer(symbolizer);
		} else if ("PointSymbolizer".equals(node.name)) {
			rule.addPointSymbolizer(readPoint(node, sldName, min, max));
		} else if ("TextSymbolizer".equals(node.name)) {
			rule.addTextSymbolizer(readText(node, sldName, min, max));
		}
	}

	private Fill readFill(XmlChild node) {
		if (node == null) {
			return null;
		}
		Fill fill = new Fill();
		// A GraphicFill makes a pattern fill; otherwise the Fill is a plain colour.
		XmlChild graphicFill = node.child("GraphicFill");
		if (graphicFill != null) {
			XmlChild graphic = graphicFill.child("Graphic");
			XmlChild mark = graphic != null ? graphic.child("Mark") : null;
			XmlChild wellKnownName = mark != null ? mark.child("WellKnownName") : null;
			ShapeSymbols symbol = wellKnownName != null ? ShapeSymbols.fromWellKnownName(wellKnownName.text) : null;
			if (symbol != null) {
				// Stored as the enum constant name, which SldSerializer turns back with
				// ShapeSymbols.valueOf.
				fill.setFillMark(symbol.name());
				XmlChild markStroke = mark.child("Stroke");
				if (markStroke != null) {
					String color = markStroke.css("stroke");
					if (color != null) {
						fill.setFillMarkStrokeColor(android.graphics.Color.parseColor(color));
					}
					String width = markStroke.css("stroke-width");
					if (width != null) {
						fill.setFillMarkStrokeWidth(px(width));
					}
				}
				XmlChild size = graphic.child("Size");
				if (size != null) {
					fill.setGraphicsFillSize(px(size.text));
				}
			}
		} else {
			// A plain Fill with no fill parameter is grey #808080.
			fill.setFillColor(node.css("fill") != null ? node.css("fill") : "#808080");
		}
		String opacity = node.css("fill-opacity");
		if (opacity != null) {
			fill.setFillOpacity(alpha(opacity));
		}
		return fill;
	}

	private Stroke readStroke(XmlChild node) {
		if (node == null) {
			return null;
		}
		Stroke stroke = new Stroke();
		String value = node.css("stroke");
		if (value != null) {
			stroke.setStrokeColor(value);
		}
		// Example: stroke-width 2 at density 1.5 gives a 3 px stroke.
		if ((value = node.css("stroke-width")) != null) {
			stroke.setStrokeWidth(px(value));
		}
		if ((value = node.css("stroke-opacity")) != null) {
			stroke.setStrokeOpacity(alpha(value));
		}
		if ((value = node.css("stroke-linecap")) != null) {
			stroke.setStrokeCapType(value);
		}
		if ((value = node.css("stroke-linejoin")) != null) {
			stroke.setStrokeJoinType(value);
		}
		if ((value = node.css("stroke-dasharray")) != null) {
			// Example: "5, 3" splits on commas and whitespace into {5, 3}. Dash lengths are used
			// as written, not scaled by density, and SldSerializer writes them back unscaled too.
			String[] parts = value.trim().split("[\\s,]+");
			float[] dashes = new float[parts.length];
			for (int i = 0; i < parts.length; i++) {
				dashes[i] = Float.parseFloat(parts[i]);
			}
			stroke.setStrokeDashArray(dashes);
		}
		return stroke;
	}

	private PointSymbolizer readPoint(XmlChild node, String sldName, float min, float max) {
		PointSymbolizer symbolizer = new PointSymbolizer(sldName, min, max);
		XmlChild graphic = node.child("Graphic");
		if (graphic == null) {
			return symbolizer;
		}
		XmlChild mark = graphic.child("Mark");
		if (mark != null) {
			XmlChild wellKnownName = mark.child("WellKnownName");
			// No WellKnownName means square; a name matching no Marks constant also ends as SQUARE
			// through the default below.
			String wkn = wellKnownName != null ? wellKnownName.text.trim().toLowerCase(Locale.ENGLISH) : "square";
			XmlChild fill = mark.child("Fill");
			XmlChild stroke = mark.child("Stroke");
			PointSymbolizer.Marks pointStyle = PointSymbolizer.Marks.SQUARE;
			for (PointSymbolizer.Marks candidate : PointSymbolizer.Marks.values()) {
				if (candidate.wellKnownName.equals(wkn)) {
					pointStyle = candidate;
					break;
				}
			}
			// A circle with no Fill element is drawn as an outline.
			if (pointStyle == PointSymbolizer.Marks.CIRCLE_WITH_FILL && fill == null) {
				pointStyle = PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL;
			}
			symbolizer.setPointStyle(pointStyle);
			// The colour comes from the fill when there is one, otherwise from the stroke; the
			// opacity is taken from the same element.
			if (fill != null && fill.css("fill") != null) {
				symbolizer.setPointColor(fill.css("fill"));
				if (fill.css("fill-opacity") != null) {
					symbolizer.setPointOpacity(alpha(fill.css("fill-opacity")));
				}
			} else if (stroke != null && stroke.css("stroke") != null) {
				symbolizer.setPointColor(stroke.css("stroke"));
				if (stroke.css("stroke-opacity") != null) {
					symbolizer.setPointOpacity(alpha(stroke.css("stroke-opacity")));
				}
			}
			if (stroke != null && stroke.css("stroke-width") != null) {
				symbolizer.setMarksBorderWidth(Float.parseFloat(stroke.css("stroke-width")), metrics());
			}
		}
		XmlChild size = graphic.child("Size");
		if (size != null) {
			symbolizer.setPointSize(Float.parseFloat(size.text.trim()), metrics());
		}
		return symbolizer;
	}

	private TextSymbolizer readText(XmlChild node, String sldName, float min, float max) {
		TextSymbolizer symbolizer = new TextSymbolizer(sldName, min, max);
		XmlChild label = node.child("Label");
		if (label != null) {
			// The LabelContent was filled in by readTree while the Label element was read.
			symbolizer.setLabelContent(label.labelContent);
		}
		XmlChild font = node.child("Font");
		if (font != null) {
			symbolizer.setLabelFontStyle(font.css("font-style"));
			if (font.css("font-size") != null) {
				symbolizer.setLabelFontSize(px(font.css("font-size")));
			}
			symbolizer.setLabelFontWeight(font.css("font-weight"));
		}
		XmlChild placement = node.child("LabelPlacement");
		XmlChild pointPlacement = placement != null ? placement.child("PointPlacement") : null;
		XmlChild anchor = pointPlacement != null ? pointPlacement.child("AnchorPoint") : null;
		if (anchor != null) {
			if (anchor.child("AnchorPointX") != null) {
				symbolizer.setLabelAnchorPointX(anchor.child("AnchorPointX").text.trim());
			}
			if (anchor.child("AnchorPointY") != null) {
				symbolizer.setLabelAnchorPointY(anchor.child("AnchorPointY").text.trim());
			}
		}
		XmlChild halo = node.child("Halo");
		if (halo != null) {
			// Radius is scaled by density; with no Radius the radius is 1, unscaled.
			symbolizer.setLabelHaloRadius(halo.child("Radius") != null ? px(halo.child("Radius").text) : 1f);
			XmlChild haloFill = halo.child("Fill");
			if (haloFill != null) {
				symbolizer.setLabelHaloFill(haloFill.css("fill"));
				if (haloFill.css("fill-opacity") != null) {
					// Unlike the other opacities this one is passed as the fraction read, not
					// converted to 0 to 255.
					symbolizer.setLabelHaloFillOpacity(Float.parseFloat(haloFill.css("fill-opacity")));
				}
			}
		}
		XmlChild fill = node.child("Fill");
		if (fill != null) {
			symbolizer.setLabelFillColor(fill.css("fill"));
		}
		// Every VendorOption is looked at, not only the first; the option comes from its name
		// attribute, and "yes" or "true" in any case turns grouping on.
		for (XmlChild child : node.children) {
			if ("VendorOption".equals(child.name)) {
				if ("group".equals(child.attribute)) {
					symbolizer.setLabelGrouping("yes".equalsIgnoreCase(child.text.trim())
							|| "true".equalsIgnoreCase(child.text.trim()));
				} else if ("spaceAround".equals(child.attribute)) {
					symbolizer.setLabelSpaceAround(px(child.text));
				}
			}
		}
		return symbolizer;
	}

	/**
	 * OGC filter as an SQL condition; attribute names are quoted, literals too unless numeric.
	 */
	private String readFilter() throws XmlPullParserException, IOException {
		XmlChild filter = readTree();
		// The first child of Filter is the top operator; an empty Filter gives null, which the
		// Rule takes as applying to every feature.
		return filter.children.isEmpty() ? null : toSql(filter.children.get(0));
	}

	private String toSql(XmlChild op) {
		String name = op.name;
		if ("And".equals(name) || "Or".equals(name)) {
			StringBuilder sql = new StringBuilder();
			for (XmlChild child : op.children) {
				if (sql.length() > 0) {
					// Example: And over two comparisons gives ("a" = 1) AND ("b" > 2); each part
					// is bracketed so nested Or and Not keep their grouping.
					sql.append(' ').append(name.toUpperCase(Locale.ENGLISH)).append(' ');
				}
				sql.append('(').append(toSql(child)).append(')');
			}
			return sql.toString();
		} else if ("Not".equals(name)) {
			return "NOT (" + toSql(op.children.get(0)) + ")";
		} else if ("PropertyIsNull".equals(name)) {
			return operand(op.children.get(0)) + " IS NULL";
		} else if ("PropertyIsLike".equals(name)) {
			String pattern = op.children.get(1).text;
			// readTree stored the wildCard and singleChar attributes in attributes[0] and [1]; "*"
			// and "." are used when they are absent.
			String wildCard = op.attributes[0] != null ? op.attributes[0] : "*";
			String singleChar = op.attributes[1] != null ? op.attributes[1] : ".";
			// Example: with the defaults, "Kr*w.c" becomes "Kr%w_c". The wildcard is replaced
			// first.
			pattern = pattern.replace(wildCard, "%").replace(singleChar, "_");
			return operand(op.children.get(0)) + " LIKE " + quote(pattern);
		} else if ("PropertyIsBetween".equals(name)) {
			// Children 1 and 2 are the LowerBoundary and UpperBoundary elements, whose first child
			// holds the value.
			return operand(op.children.get(0)) + " BETWEEN " + operand(op.children.get(1).children.get(0))
					+ " AND " + operand(op.children.get(2).children.get(0));
		}
		String sqlOperator;
		if ("PropertyIsEqualTo".equals(name)) {
			sqlOperator = " = ";
		} else if ("PropertyIsNotEqualTo".equals(name)) {
			sqlOperator = " <> ";
		} else if ("PropertyIsLessThan".equals(name)) {
			sqlOperator = " < ";
		} else if ("PropertyIsGreaterThan".equals(name)) {
			sqlOperator = " > ";
		} else if ("PropertyIsLessThanOrEqualTo".equals(name)) {
			sqlOperator = " <= ";
		} else if ("PropertyIsGreaterThanOrEqualTo".equals(name)) {
			sqlOperator = " >= ";
		} else {
			// Unchecked, so it passes out of parserStyle; a single unsupported operator stops the
			// whole style.
			throw new IllegalArgumentException("Unsupported filter: " + name);
		}
		return operand(op.children.get(0)) + sqlOperator + operand(op.children.get(1));
	}

	private static String operand(XmlChild node) {
		if ("PropertyName".equals(node.name)) {
			// Property names become double-quoted SQL identifiers with inner double quotes
			// doubled.
			return "\"" + node.text.trim().replace("\"", "\"\"") + "\"";
		}
		String text = node.text.trim();
		try {
			Double.parseDouble(text);
			// parseDouble also accepts forms such as "NaN", "Infinity" or "1f"; only a plain
			// decimal with an optional exponent goes out unquoted, e.g. 12.5 stays 12.5 while 1f
			// becomes '1f'.
			if (!text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
				// The untrimmed text is quoted, so surrounding spaces stay part of the string
				// literal.
				return quote(node.text);
			}
			return text;
		} catch (NumberFormatException e) {
			return quote(node.text);
		}
	}

	private static String quote(String literal) {
		// Example: it's becomes 'it''s'.
		return "'" + literal.replace("'", "''") + "'";
	}

	private DisplayMetrics metrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.density = density;
		return metrics;
	}

	private float px(String dp) {
		return Float.parseFloat(dp.trim()) * density;
	}

	private static int alpha(String opacity) {
		// Example: "1" gives 255 and "0.25" gives round(63.75) = 64.
		return Math.round(255 * Float.parseFloat(opacity.trim()));
	}

	/**
	 * Moves to the next child element of the element at depth; false at its end tag.
	 */
	private boolean nextChild(int depth) throws XmlPullParserException, IOException {
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			// An end tag back at the given depth is the parent's own, so its children are done.
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return false;
			}
			// Start tags deeper than depth + 1 belong to a child the caller did not consume and
			// are passed over.
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				return true;
			}
		}
		return false;
	}

	private String readText() throws XmlPullParserException, IOException {
		return readTree().text.trim();
	}

	private void skip() throws XmlPullParserException, IOException {
		readTree();
	}

	/**
	 * Reads the current element and all it holds.
	 */
	private XmlChild readTree() throws XmlPullParserException, IOException {
		XmlChild node = new XmlChild(parser.getName());
		// name serves CssParameter, SvgParameter and VendorOption; wildCard and singleChar serve
		// PropertyIsLike. Each is null when absent.
		node.attribute = parser.getAttributeValue(null, "name");
		node.attributes[0] = parser.getAttributeValue(null, "wildCard");
		node.attributes[1] = parser.getAttributeValue(null, "singleChar");
		boolean isLabel = "Label".equals(node.name);
		StringBuilder text = new StringBuilder();
		StringBuilder pending = new StringBuilder();
		int depth = parser.getDepth();
		int event;
		// Each child is read by a recursive call that consumes it through its end tag, so TEXT
		// events seen here are this element's own text.
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
				// pending holds the text since the last PropertyName and is used only for a Label.
				pending.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				XmlChild child = readTree();
				node.children.add(child);
				if (isLabel && "PropertyName".equals(child.name)) {
					// Text before the first column is the prefix, between columns a connector.
					if (node.labelContent.getLabelColumns().isEmpty()) {
						node.labelContent.setPrefix(pending.toString());
					} else {
						node.labelContent.getLabelsConnectors().add(pending.toString());
					}
					node.labelContent.getLabelColumns().add(child.text.trim());
					pending.setLength(0);
				}
			}
		}
		node.text = text.toString();
		if (isLabel) {
			// Example: <Label>Nr <PropertyName>a</PropertyName> / <PropertyName>b</PropertyName>
			// m</Label> gives prefix "Nr ", columns a and b, connector " / " and suffix " m"; with
			// no column all the text is the prefix.
			if (node.labelContent.getLabelColumns().isEmpty()) {
				node.labelContent.setPrefix(pending.toString());
			} else {
				node.labelContent.setSuffix(pending.toString());
			}
		}
		return node;
	}

	/**
	 * An element read into memory.
	 */
	private static class XmlChild {
		final String name;
		final List<XmlChild> children = new ArrayList<XmlChild>();
		final String[] attributes = new String[2];
		/**
		 * Filled only when the element is a Label; empty otherwise.
		 */
		final LabelContent labelContent = new LabelContent();
		String attribute;
		/**
		 * Direct text only, untrimmed; the children's text stays in the children.
		 */
		String text = "";

		XmlChild(String name) {
			this.name = name;
		}

		XmlChild child(String childName) {
			for (XmlChild child : children) {
				if (childName.equals(child.name)) {
					return child;
				}
			}
			return null;
		}

		/** Value of the CssParameter (or SvgParameter) with the given name. */
		String css(String parameterName) {
			for (XmlChild child : children) {
				if (("CssParameter".equals(child.name) || "SvgParameter".equals(child.name))
						&& parameterName.equals(child.attribute)) {
					return child.text.trim();
				}
			}
			return null;
		}
	}
}
