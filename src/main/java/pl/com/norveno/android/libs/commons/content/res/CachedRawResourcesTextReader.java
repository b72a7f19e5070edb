package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;
import android.util.SparseArray;

/**
 * A raw resource reader that reads each text once and then gives it from memory.
 */
public class CachedRawResourcesTextReader extends RawResourcesTextReader {

	private final SparseArray<String> texts = new SparseArray<String>();

	public CachedRawResourcesTextReader(Resources resources, String charsetName) {
		super(resources, charsetName);
	}

	@Override
	public String readText(int rawResId) {
		String text = texts.get(rawResId);
		if (text == null) {
			text = super.readText(rawResId);
			texts.put(rawResId, text);
		}
		return text;
	}
}
