/*
 * Provides null-tolerant string comparisons, suffix checks, counting, accent and white-space
 * normalizers, and a split/merge pair over a single separator character. Splitting drops empty
 * items, so a split followed by a merge can lose them.
 */
package pl.com.norveno.android.libs.commons.lang;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Null-safe string helpers used across the app.
 */
public final class StringUtils {

	public static final String EMPTY = "";

	public static final String NEW_LINE = "\n";

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equals(String a, String b, boolean ignoreCase) {
		// If either operand is null, case does not matter, and the case-sensitive path gives true
		// only for two nulls.
		if (!ignoreCase || a == null || b == null) {
			return equals(a, b);
		}
		return a.equalsIgnoreCase(b);
	}

	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		if (s == null || suffix == null || suffix.length() > s.length()) {
			return false;
		}
		// regionMatches compares only the tail of s, starting suffix.length() characters before
		// its end.
		return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static String trimIfNotNull(String s) {
		return s == null ? null : s.trim();
	}

	public static int countOccurrences(String s, String part) {
		int count = 0;
		if (isNullOrEmpty(s) || isNullOrEmpty(part)) {
			return count;
		}
		// Matches do not overlap because the next search starts after the whole match, so "aa"
		// occurs twice in "aaaa" and once in "aaa".
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) {
			count++;
		}
		return count;
	}

	/** "Łódź Stara" -> "Lodz Stara": accents dropped, Polish stroke letters mapped to plain ones. */
	public static String removeDiacriticalMarks(String s) {
		if (s == null) {
			return null;
		}
		// NFD splits letters such as ó into a base letter plus a combining mark, which \p{M}
		// removes. ł has no decomposition, so it needs the explicit mapping.
		String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return decomposed.replace('ł', 'l').replace('Ł', 'L');
	}

	/** Trims, joins runs of white space with one underscore and lower-cases: "Moje  Dzialki" -> "moje_dzialki". */
	public static String normalizeWhitespaceAndCapitalization(String s) {
		if (s == null) {
			return null;
		}
		return s.trim().replaceAll("\\s+", "_").toLowerCase();
	}

	public static ArrayList<String> splitStringByChar(String s, char separator) {
		ArrayList<String> items = new ArrayList<String>();
		if (isNullOrEmpty(s)) {
			return items;
		}
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			// Empty items between adjacent separators, or before a leading one, are skipped:
			// ",a,,b" gives [a, b].
			if (i > start) {
				items.add(s.substring(start, i));
			}
			start = i + 1;
		}
		// The text after the last separator becomes the final item; a trailing separator adds
		// nothing.
		if (start < s.length()) {
			items.add(s.substring(start));
		}
		return items;
	}

	public static String mergeItemsWithChar(ArrayList<String> items, char separator) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
