/*
 * Bridges stored Style records and parsed rules. createStyleForLayer builds a random rule suited
 * to the layer's geometry, serializes it to SLD XML at the screen density, saves it through the
 * metadata database and returns it. getRulesForStyle turns a style's stored XML back into a list
 * of Rule objects.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;

public class SldHelper {

	public static Style createStyleForLayer(Context appContext, LayerVector.LayerVectorType layerType, MetaDatabaseHelper metaDatabaseHelper) throws SQLException, IOException  {
		//randomize style according to type
		StyleRandomizer styleRandomizer = new StyleRandomizer();
		// The serializer gets the device density in dpi, taken from the app context's display
		// metrics.
		SldSerializer sldSerializer = new SldSerializer(appContext.getResources().getDisplayMetrics().densityDpi);
		Style newStyle = new Style();

		// Point and line types get their own generators; any other value, including null, falls
		// through to a polygon style.
		if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
			Rule styleRule = styleRandomizer.generateRandomPointStyle();
			newStyle.setName(styleRule.getTitle());
			// The rule's title becomes both the style name and the title inside the XML, and this
			// single rule makes up the whole rule list.
			newStyle.setSldXml(sldSerializer.serialize(styleRule.getTitle(), Arrays.asList(styleRule)));
			// The Style is saved here before it is returned, so callers receive a record that is
			// already persisted.
			metaDatabaseHelper.getDaoFor(Style.class).create(newStyle);

		} else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
			Rule styleRule = styleRandomizer.generateRandomLineStyle();
			newStyle.setName(styleRule.getTitle());
			newStyle.setSldXml(sldSerializer.serialize(styleRule.getTitle(), Arrays.asList(styleRule)));
			metaDatabaseHelper.getDaoFor(Style.class).create(newStyle);

		} else {
			Rule styleRule = styleRandomizer.generateRandomPolygonStyle();
			newStyle.setName(styleRule.getTitle());
			newStyle.setSldXml(sldSerializer.serialize(styleRule.getTitle(), Arrays.asList(styleRule)));
			metaDatabaseHelper.getDaoFor(Style.class).create(newStyle);

		}
		return newStyle;
	}


	public static List<Rule> getRulesForStyle(Context appContext, Style style, DisplayMetrics displayMetrics) throws IOException {
		InputStream sldFileInputStream = null;
		List<Rule> rules = null;
		try {
			// The stored XML is read from memory as UTF-8 bytes.
			sldFileInputStream = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
			SldParser sldParser = new SldParser();
			rules = new ArrayList<Rule>();
			try {
				// The parser appends rules to the list passed in, using the style name and the
				// caller's display metrics.
				sldParser.parserStyle(appContext, sldFileInputStream,  style.getName(), rules, displayMetrics);
			}
			catch (XmlPullParserException e) {
				// Parse errors are wrapped, so callers only have to deal with IOException.
				throw new IOException(e);
			}
		} finally {
			// The stream is closed even when parsing fails.
			if(sldFileInputStream != null) {
				sldFileInputStream.close();
			}
		}
		return rules;
	}
}
