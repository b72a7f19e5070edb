package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

/**
 * Tells whether a stored SLD can be edited by the styler. The styler edits and saves the first rule
 * alone, one or two symbolizers of one geometry kind, and SldSerializer writes no filter back.
 */
public class StyleSldValidator {

	private static final String TAG = StyleSldValidator.class.getSimpleName();

	/**
	 * True for an SLD of exactly one rule without a filter, holding one or two point, line or
	 * polygon symbolizers of a single kind (labels may stand beside them). An SLD that does not
	 * parse is not supported; a read error is thrown.
	 */
	public static boolean styleSupportedByStyler(Context context, String sldXml) throws IOException {
		List<Rule> rules = new ArrayList<Rule>();
		InputStream input = new ByteArrayInputStream(sldXml.getBytes("UTF-8"));
		try {
			new SldParser().parserStyle(context, input, null, rules, context.getResources().getDisplayMetrics());
		} catch (XmlPullParserException e) {
			Log.d(TAG, "Style cannot be parsed: " + e.getMessage());
			return false;
		} catch (IllegalArgumentException e) {
			// a colour, number or filter that the parser cannot read
			Log.d(TAG, "Style holds values that cannot be read: " + e.getMessage());
			return false;
		} finally {
			input.close();
		}
		if (rules.size() != 1 || rules.get(0).getRuleFilterExpression() != null) {
			Log.d(TAG, "Style has " + rules.size() + " rules or a filter");
			return false;
		}
		Rule rule = rules.get(0);
		int kinds = 0;
		int symbolizers = 0;
		for (List<?> kind : new List<?>[] {rule.getPointSymbolizers(), rule.getLineSymbolizers(), rule.getPolygonSymbolizers()}) {
			if (!kind.isEmpty()) {
				kinds++;
				symbolizers = kind.size();
			}
		}
		return kinds == 1 && symbolizers <= 2;
	}
}
