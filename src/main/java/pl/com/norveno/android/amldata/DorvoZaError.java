package pl.com.norveno.android.amldata;

/**
 * The SQLite errors that callers tell apart, by the message SQLite gives for them.
 */
public enum DorvoZaError {
	PRIMARY_KEY_MUST_BE_UNIQUE("UNIQUE constraint failed"),
	DATABASE_IS_LOCKED("database is locked"),
	DATABASE_DISK_IMAGE_IS_MALFORMED("database disk image is malformed"),
	OTHER(null);

	final String messagePart;

	DorvoZaError(String messagePart) {
		this.messagePart = messagePart;
	}
}
