/*
 * Compares boxed integers treating null as a value, and compares floats within a fixed tolerance.
 */
package pl.com.norveno.android.libs.commons.lang;

/**
 * Null-safe number comparisons.
 */
public final class NumberUtils {

	private static final float FLOAT_EPSILON = 1e-6f;

	private NumberUtils() {
	}

	public static boolean equals(Integer a, Integer b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equals(Integer a, int b) {
		return a != null && a.intValue() == b;
	}

	public static boolean equals(float a, float b) {
		// The tolerance is absolute, so 1.0f and 1.0000005f count as equal.
		return Math.abs(a - b) < FLOAT_EPSILON;
	}
}
