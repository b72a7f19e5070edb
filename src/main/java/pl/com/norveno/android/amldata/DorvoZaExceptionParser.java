/*
 * Matches the exception's message against each DorvoZaError's message part in declaration order,
 * returning the first hit, or OTHER.
 */
package pl.com.norveno.android.amldata;

/**
 * Tells which DorvoZaError a dorvoza.Exception reports.
 */
public class DorvoZaExceptionParser {

	public static DorvoZaError parse(dorvoza.Exception e) {
		String message = e != null ? e.getMessage() : null;
		if (message != null) {
			for (DorvoZaError error : DorvoZaError.values()) {
				// OTHER has no message part, so it never matches here and is only the fallback.
				if (error.messagePart != null && message.contains(error.messagePart)) {
					return error;
				}
			}
		}
		return DorvoZaError.OTHER;
	}
}
