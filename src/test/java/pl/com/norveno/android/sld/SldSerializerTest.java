/*
 * Checks that styles written as SLD by SldSerializer and read back by SldParser keep their
 * symbolizers, labels and scale range. It also checks that an OGC filter in hand-written SLD
 * becomes an SQL condition through WhereCondition. The round trips serialize one Rule under its
 * own title and parse the UTF-8 bytes into a fresh list. Robolectric supplies the Context and
 * DisplayMetrics. The serializer is given the metrics' densityDpi and the parser the metrics
 * themselves, so both directions use the density of the same environment.
 */
package pl.com.norveno.android.sld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;

@RunWith(RobolectricTestRunner.class)
public class SldSerializerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

	/**
	 * Serializes the single rule under its title as the style name and parses the text back into
	 * an empty list. Exactly one rule with the same title must come back. The list is returned, so
	 * callers take element 0.
	 */
	private List<Rule> roundTrip(Rule rule) throws Exception {
		String sld = new SldSerializer(metrics.densityDpi).serialize(rule.getTitle(), Arrays.asList(rule));
		List<Rule> rules = new ArrayList<Rule>();
		new SldParser().parserStyle(context, new ByteArrayInputStream(sld.getBytes("UTF-8")),
				rule.getTitle(), rules, metrics);
		assertEquals(1, rules.size());
		assertEquals(rule.getTitle(), rules.get(0).getTitle());
		return rules;
	}

	/**
	 * Width and dash array are floats and are compared within 0.001. Colour and opacity must be
	 * equal.
	 */
	private static void assertSameStroke(Stroke expected, Stroke actual) {
		assertEquals(expected.getStrokeColor(), actual.getStrokeColor());
		assertEquals(expected.getStrokeWidth(), actual.getStrokeWidth(), 0.001f);
		assertEquals(expected.getStrokeOpacity(), actual.getStrokeOpacity());
		assertArrayEquals(expected.getStrokeDashArray(), actual.getStrokeDashArray(), 0.001f);
	}

	@Test
	public void randomStylesSurviveSerializeThenParse() throws Exception {
		StyleRandomizer randomizer = new StyleRandomizer();
		// Each of the twenty rounds draws a fresh polygon, line and point rule from the
		// randomizer, so many property combinations get checked.
		for (int i = 0; i < 20; i++) {
			Rule polygons = randomizer.generateRandomPolygonStyle();
			Rule parsed = roundTrip(polygons).get(0);
			// Symbolizers are matched by index, so their count and order must both survive the
			// round trip.
			assertEquals(polygons.getPolygonSymbolizers().size(), parsed.getPolygonSymbolizers().size());
			for (int j = 0; j < polygons.getPolygonSymbolizers().size(); j++) {
				PolygonSymbolizer expected = polygons.getPolygonSymbolizers().get(j);
				PolygonSymbolizer actual = parsed.getPolygonSymbolizers().get(j);
				assertSameStroke(expected.getStroke(), actual.getStroke());
				// A symbolizer written without a fill must parse back with a null fill, not a
				// default one.
				if (expected.getFill() == null) {
					assertNull(actual.getFill());
				} else {
					assertEquals(expected.getFill().getFillColor(), actual.getFill().getFillColor());
					assertEquals(expected.getFill().getFillOpacity(), actual.getFill().getFillOpacity());
					assertEquals(expected.getFill().getFillMark(), actual.getFill().getFillMark());
					assertEquals(expected.getFill().getPatternFillColor(), actual.getFill().getPatternFillColor());
					assertEquals(expected.getFill().getGraphicsFillSize(), actual.getFill().getGraphicsFillSize(), 0.001f);
				}
			}

			Rule lines = randomizer.generateRandomLineStyle();
			parsed = roundTrip(lines).get(0);
			assertEquals(lines.getLineSymbolizers().size(), parsed.getLineSymbolizers().size());
			for (int j = 0; j < lines.getLineSymbolizers().size(); j++) {
				assertSameStroke(lines.getLineSymbolizers().get(j).getStroke(),
						parsed.getLineSymbolizers().get(j).getStroke());
			}

			Rule points = randomizer.generateRandomPointStyle();
			parsed = roundTrip(points).get(0);
			assertEquals(points.getPointSymbolizers().size(), parsed.getPointSymbolizers().size());
			for (int j = 0; j < points.getPointSymbolizers().size(); j++) {
				PointSymbolizer expected = points.getPointSymbolizers().get(j);
				PointSymbolizer actual = parsed.getPointSymbolizers().get(j);
				assertEquals(expected.getPointStyle(), actual.getPointStyle());
				assertEquals(expected.getPointColor(), actual.getPointColor());
				assertEquals(expected.getPointSize(), actual.getPointSize(), 0.001f);
			}
		}
	}

	@Test
	public void labelAndScaleRangeSurviveSerializeThenParse() throws Exception {
		// A rule visible between scales 1000 and 50000, with a text symbolizer built from the
		// rule's own title and scale range.
		Rule rule = new Rule();
		rule.setTitle("labels");
		rule.setMinScale(1000);
		rule.setMaxScale(50000);
		TextSymbolizer text = new TextSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		LabelContent content = new LabelContent();
		content.setPrefix("No ");
		// Two label columns with one connector between them; both lists must come back in the same
		// order.
		content.getLabelColumns().addAll(Arrays.asList("oddz", "wydz"));
		content.getLabelsConnectors().add("-");
		// The suffix holds angle brackets, so it only comes back unchanged if they are written as
		// XML text that the parser reads back as the same characters.
		content.setSuffix(" <x>");
		text.setLabelContent(content);
		text.setLabelFontSize(14);
		text.setLabelHaloRadius(2);
		// The colour is set through setLabelFillColor but compared through getLabelColor on both
		// rules, so the check does not depend on how the colour string is stored.
		text.setLabelFillColor("#112233");
		rule.addTextSymbolizer(text);

		Rule parsed = roundTrip(rule).get(0);
		// A delta of 0 means the scale bounds must come back exactly.
		assertEquals(1000, parsed.getMinScale(), 0);
		assertEquals(50000, parsed.getMaxScale(), 0);
		TextSymbolizer parsedText = parsed.getTextSymbolizers().get(0);
		assertEquals("No ", parsedText.getLabelContent().getPrefix());
		assertEquals(Arrays.asList("oddz", "wydz"), parsedText.getLabelContent().getLabelColumns());
		assertEquals(Arrays.asList("-"), parsedText.getLabelContent().getLabelsConnectors());
		assertEquals(" <x>", parsedText.getLabelContent().getSuffix());
		assertEquals(14, parsedText.getLabelFontSize(), 0.001f);
		assertEquals(2, parsedText.getLabelHaloRadius(), 0.001f);
		assertEquals(text.getLabelColor(), parsedText.getLabelColor());
	}

	@Test
	public void filterBecomesAnEnclosedWhereConditionOfItsRule() throws Exception {
		// Two rules: "all" has no filter, and "young" has an Or of a string equality and a numeric
		// less-than. In "young", MaxScaleDenominator comes after the filter and before the
		// symbolizer.
		String sld = "<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\">"
				+ "<NamedLayer><UserStyle><FeatureTypeStyle>"
				+ "<Rule><Name>all</Name><LineSymbolizer><Stroke/></LineSymbolizer></Rule>"
				+ "<Rule><Name>young</Name><ogc:Filter><ogc:Or>"
				+ "<ogc:PropertyIsEqualTo><ogc:PropertyName>gat</ogc:PropertyName><ogc:Literal>O'S</ogc:Literal></ogc:PropertyIsEqualTo>"
				+ "<ogc:PropertyIsLessThan><ogc:PropertyName>wiek</ogc:PropertyName><ogc:Literal>20</ogc:Literal></ogc:PropertyIsLessThan>"
				+ "</ogc:Or></ogc:Filter><MaxScaleDenominator>10000</MaxScaleDenominator>"
				+ "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#00ff00</CssParameter></Fill></PolygonSymbolizer></Rule>"
				+ "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
		List<Rule> rules = new ArrayList<Rule>();
		new SldParser().parserStyle(context, new ByteArrayInputStream(sld.getBytes("UTF-8")), "s", rules, metrics);

		assertEquals(2, rules.size());
		// For a rule without a filter, WhereCondition gives a null condition.
		WhereCondition all = new WhereCondition(rules.get(0).getRuleFilterExpression(), 0, true);
		assertNull(all.whereCondition);
		Rule young = rules.get(1);
		WhereCondition condition = new WhereCondition(young.getRuleFilterExpression(), 1, true);
		// Worked example: the literal O'S becomes 'O''S' with its apostrophe doubled, and the
		// property names are double-quoted. The number 20 stays unquoted, and each comparison as
		// well as the whole Or is enclosed in parentheses.
		assertEquals("((\"gat\" = 'O''S') OR (\"wiek\" < 20))", condition.whereCondition);
		assertEquals(1, condition.ruleIndex);
		// The symbolizer takes the scale range of its rule, whatever the element order.
		assertEquals(10000, young.getPolygonSymbolizers().get(0).getMaxScale(), 0);
		// The maximum scale is exclusive: 9999 fits the rule, while 10000, the denominator itself,
		// does not.
		assertEquals(true, young.checkIfScaleFits(9999));
		assertEquals(false, young.checkIfScaleFits(10000));
	}
}
