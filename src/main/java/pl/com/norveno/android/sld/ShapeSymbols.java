package pl.com.norveno.android.sld;

/**
 * Marks of a pattern (hatch) fill, the "shape://" well-known names of SLD.
 */
public enum ShapeSymbols {
	VERTLINE,
	HORLINE,
	SLASH,
	BACKSLASH,
	DOT,
	PLUS,
	TIMES,
	OARROW,
	CARROW;

	/**
	 * The SLD well-known name, e.g. "shape://slash".
	 */
	public String getWellKnownName() {
		return "shape://" + name().toLowerCase(java.util.Locale.ENGLISH);
	}

	/**
	 * The mark for an SLD well-known name; null when it is none of these.
	 */
	public static ShapeSymbols fromWellKnownName(String wellKnownName) {
		for (ShapeSymbols symbol : values()) {
			if (symbol.getWellKnownName().equalsIgnoreCase(wellKnownName.trim())) {
				return symbol;
			}
		}
		return null;
	}
}
