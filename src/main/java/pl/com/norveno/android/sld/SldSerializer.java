/*
 * Builds an SLD 1.0 XML document as text from a list of Rule objects, in the shape SldParser reads
 * back. serialize resets a shared StringBuilder, writes the fixed envelope and calls writeRule for
 * each rule, which appends the rule's name, scale range and symbolizers through writeFill,
 * writeStroke, writePoint and writeText. All of them append to the same builder through element
 * and cssParameter, which escape text. Pixel sizes are divided by pxPerDp on the way out, and
 * colours and 0 to 255 alphas become "#rrggbb" strings and fractions.
 */
package pl.com.norveno.android.sld;

import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Writes rules as an SLD 1.0 document (one NamedLayer, one UserStyle), read back by SldParser.
 * Sizes are written in density-independent pixels of the given screen density.
 */
public class SldSerializer {

	static final String TAG = SldSerializer.class.getSimpleName();

	private final float pxPerDp;
	private final StringBuilder sb = new StringBuilder();

	public SldSerializer(int densityDpi) {
		// DENSITY_DEFAULT is 160, so 320 dpi gives 2 and a 4 px stroke is written as 2; a dpi of
		// zero or less leaves sizes as pixels.
		this.pxPerDp = densityDpi > 0 ? densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT : 1f;
	}

	public String serialize(String styleName, List<Rule> rules) throws IOException {
		// The builder is an instance field, so one serializer writes one document at a time.
		sb.setLength(0);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\"")
				.append(" xmlns:ogc=\"http://www.opengis.net/ogc\">\n");
		sb.append("<NamedLayer>");
		element("Name", styleName);
		sb.append("<UserStyle>");
		element("Name", styleName);
		sb.append("<FeatureTypeStyle>\n");
		for (Rule rule : rules) {
			writeRule(rule);
		}
		sb.append("</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>\n");
		return sb.toString();
	}

	private void writeRule(Rule rule) {
		sb.append("<Rule>");
		if (rule.getTitle() != null) {
			element("Name", rule.getTitle());
		}
		// Bounds equal to Rule's defaults (0 and Float.MAX_VALUE) are left out; the parser then
		// keeps the same defaults.
		if (rule.getMinScale() > 0) {
			element("MinScaleDenominator", format(rule.getMinScale()));
		}
		if (rule.getMaxScale() < Float.MAX_VALUE) {
			element("MaxScaleDenominator", format(rule.getMaxScale()));
		}
		// Symbolizers are written grouped by kind, polygons first and text last.
		for (PolygonSymbolizer symbolizer : rule.getPolygonSymbolizers()) {
			sb.append("<PolygonSymbolizer>");
			writeFill(symbolizer.getFill());
			writeStroke(symbolizer.getStroke());
			sb.append("</PolygonSymbolizer>");
		}
		for (LineSymbolizer symbolizer : rule.getLineSymbolizers()) {
			sb.append("<LineSymbolizer>");
			writeStroke(symbolizer.getStroke());
			sb.append("</LineSymbolizer>");
		}
		for (PointSymbolizer symbolizer : rule.getPointSymbolizers()) {
			writePoint(symbolizer);
		}
		for (TextSymbolizer symbolizer : rule.getTextSymbolizers()) {
			writeText(symbolizer);
		}
		sb.append("</Rule>\n");
	}

	private void writeFill(Fill fill) {
		if (fill == null) {
			return;
		}
		sb.append("<Fill>");
		if (fill.isPatternFill()) {
			sb.append("<GraphicFill><Graphic><Mark>");
			// getFillMark holds the ShapeSymbols constant name, as SldParser stores it; valueOf
			// throws on any other value.
			element("WellKnownName", ShapeSymbols.valueOf(fill.getFillMark()).getWellKnownName());
			sb.append("<Stroke>");
			cssParameter("stroke", color(fill.getPatternFillColor()));
			cssParameter("stroke-width", format(dp(fill.getFillMarkStrokeWidth())));
			sb.append("</Stroke></Mark>");
			element("Size", format(dp(fill.getGraphicsFillSize())));
			sb.append("</Graphic></GraphicFill>");
		} else if (fill.getFillColor() != null) {
			// With neither a pattern nor a colour only fill-opacity is written, and SldParser then
			// falls back to grey.
			cssParameter("fill", color(fill.getFillColor()));
		}
		cssParameter("fill-opacity", opacity(fill.getFillOpacity()));
		sb.append("</Fill>");
	}

	private void writeStroke(Stroke stroke) {
		if (stroke == null) {
			return;
		}
		sb.append("<Stroke>");
		if (stroke.getStrokeColor() != null) {
			cssParameter("stroke", color(stroke.getStrokeColor()));
		}
		cssParameter("stroke-width", format(dp(stroke.getStrokeWidth())));
		cssParameter("stroke-opacity", opacity(stroke.getStrokeOpacity()));
		// Cap and join go out as lower-case enum names, e.g. ROUND as "round".
		cssParameter("stroke-linecap", stroke.getStrokeCapType().name().toLowerCase(Locale.ENGLISH));
		cssParameter("stroke-linejoin", stroke.getStrokeJoinType().name().toLowerCase(Locale.ENGLISH));
		if (!stroke.isSolidLine()) {
			StringBuilder dashes = new StringBuilder();
			for (float dash : stroke.getStrokeDashArray()) {
				if (dashes.length() > 0) {
					dashes.append(' ');
				}
				// Dash lengths are written unscaled, as SldParser reads them.
				dashes.append(format(dash));
			}
			cssParameter("stroke-dasharray", dashes.toString());
		}
		sb.append("</Stroke>");
	}

	private void writePoint(PointSymbolizer symbolizer) {
		PointSymbolizer.Marks mark = symbolizer.getPointStyle();
		sb.append("<PointSymbolizer><Graphic><Mark>");
		element("WellKnownName", mark.wellKnownName);
		// Outline marks carry their colour and width in a Stroke and have no Fill, which is how
		// SldParser tells an empty circle from a filled one; filled marks get no border width, so
		// a symbolizer read back has the default width of 1.
		if (mark.isOutline()) {
			sb.append("<Stroke>");
			cssParameter("stroke", color(symbolizer.getPointColor()));
			cssParameter("stroke-opacity", opacity(symbolizer.getPointOpacity()));
			cssParameter("stroke-width", format(dp(symbolizer.getMarksBorderWidth())));
			sb.append("</Stroke>");
		} else {
			sb.append("<Fill>");
			cssParameter("fill", color(symbolizer.getPointColor()));
			cssParameter("fill-opacity", opacity(symbolizer.getPointOpacity()));
			sb.append("</Fill>");
		}
		sb.append("</Mark>");
		element("Size", format(dp(symbolizer.getPointSize())));
		sb.append("</Graphic></PointSymbolizer>");
	}

	private void writeText(TextSymbolizer symbolizer) {
		sb.append("<TextSymbolizer>");
		LabelContent content = symbolizer.getLabelContent();
		if (content != null) {
			sb.append("<Label>").append(escape(content.getPrefix()));
			List<String> columns = content.getLabelColumns();
			for (int i = 0; i < columns.size(); i++) {
				// Connector i - 1 goes between columns i - 1 and i; a missing connector is
				// skipped, so those columns then touch.
				if (i > 0 && i - 1 < content.getLabelsConnectors().size()) {
					sb.append(escape(content.getLabelsConnectors().get(i - 1)));
				}
				sb.append("<ogc:PropertyName>").append(escape(columns.get(i))).append("</ogc:PropertyName>");
			}
			sb.append(escape(content.getSuffix())).append("</Label>");
		}
		sb.append("<Font>");
		cssParameter("font-size", format(dp(symbolizer.getLabelFontSize())));
		if (symbolizer.getLabelFontStyle() != null) {
			cssParameter("font-style", symbolizer.getLabelFontStyle());
		}
		if (symbolizer.getLabelFontWeight() != null) {
			cssParameter("font-weight", symbolizer.getLabelFontWeight());
		}
		sb.append("</Font>");
		sb.append("<LabelPlacement><PointPlacement><AnchorPoint>");
		element("AnchorPointX", format(symbolizer.getLabelAnchorPointX()));
		element("AnchorPointY", format(symbolizer.getLabelAnchorPointY()));
		sb.append("</AnchorPoint></PointPlacement></LabelPlacement>");
		// No Halo is written for a radius of 0 or less.
		if (symbolizer.getLabelHaloRadius() > 0) {
			sb.append("<Halo>");
			element("Radius", format(dp(symbolizer.getLabelHaloRadius())));
			sb.append("<Fill>");
			cssParameter("fill", color(symbolizer.getLabelHaloColor()));
			cssParameter("fill-opacity", opacity(symbolizer.getLabelHaloFillOpacity()));
			sb.append("</Fill></Halo>");
		}
		sb.append("<Fill>");
		cssParameter("fill", color(symbolizer.getLabelColor()));
		sb.append("</Fill>");
		if (symbolizer.isLabelGrouping()) {
			sb.append("<VendorOption name=\"group\">yes</VendorOption>");
		}
		// Written only when it differs from the default, in dp, which SldParser scales back.
		if (symbolizer.getLabelSpaceAround() != TextSymbolizer.defaultLabelSpaceAround) {
			sb.append("<VendorOption name=\"spaceAround\">")
					.append(format(dp(symbolizer.getLabelSpaceAround()))).append("</VendorOption>");
		}
		sb.append("</TextSymbolizer>");
	}

	private float dp(float px) {
		return px / pxPerDp;
	}

	private void element(String name, String text) {
		sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
	}

	private void cssParameter(String name, String value) {
		sb.append("<CssParameter name=\"").append(name).append("\">").append(escape(value)).append("</CssParameter>");
	}

	private static String color(int color) {
		// Only the low 24 bits are kept: 0xFF336699 gives "#336699". Alpha goes out separately as
		// an opacity.
		return String.format(Locale.ENGLISH, "#%06x", color & 0xFFFFFF);
	}

	/** 0..255 as a fraction of 1. */
	private static String opacity(int alpha) {
		// Example: 255 gives "1" and 128 gives 128 / 255 = 0.5019608, written "0.501961".
		return format(alpha / 255f);
	}

	private static String format(float value) {
		// Whole numbers go out without a decimal point, e.g. 3.0 as "3"; others with six decimals
		// and trailing zeros cut, e.g. 0.5 as "0.5".
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.format(Locale.ENGLISH, "%.6f", value).replaceAll("0+$", "");
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		// Covers the characters that matter in element text and double-quoted attribute values.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
