/*
 * Keeps up to five recently picked EPSG codes, newest first, as one comma-joined string in private
 * SharedPreferences. setLastPickedCode reads the list, moves the code to the front, trims the list
 * and writes it back. getLastPickedEPSGCode returns the head of the same list.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remembers the EPSG codes picked last, newest first.
 */
public class EPSGLastChoicePersister {

	private static final String PREFS_NAME = "epsg_last_choice";
	private static final String KEY_CODES = "codes";
	private static final int MAX_CODES = 5;
	private static final String SEPARATOR = ",";

	public static List<String> getLastPickedEPSGCodes(Context context) {
		String codes = prefs(context).getString(KEY_CODES, "");
		List<String> result = new ArrayList<String>();
		// An empty stored string must give an empty list, because splitting "" would yield one
		// empty code.
		if (codes.length() > 0) {
			result.addAll(Arrays.asList(codes.split(SEPARATOR)));
		}
		return result;
	}

	/**
	 * The code picked last, or null.
	 */
	public static String getLastPickedEPSGCode(Context context) {
		List<String> codes = getLastPickedEPSGCodes(context);
		return codes.isEmpty() ? null : codes.get(0);
	}

	public static void setLastPickedCode(Context context, String code) {
		List<String> codes = getLastPickedEPSGCodes(context);
		// Removing the code first keeps codes unique: picking 2180 when the list is 4326,2180
		// gives 2180,4326.
		codes.remove(code);
		codes.add(0, code);
		// Only the oldest codes fall off: a sixth distinct code pushes out the last of five.
		while (codes.size() > MAX_CODES) {
			codes.remove(codes.size() - 1);
		}
		StringBuilder joined = new StringBuilder();
		for (String c : codes) {
			if (joined.length() > 0) {
				joined.append(SEPARATOR);
			}
			joined.append(c);
		}
		prefs(context).edit().putString(KEY_CODES, joined.toString()).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
