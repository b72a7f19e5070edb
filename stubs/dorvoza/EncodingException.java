/* Stand-in for dorvoza.EncodingException of the JNI SQLite wrapper: raised when a shapefile's attributes cannot be read in the given charset. */
package dorvoza;

public class EncodingException extends Exception {

	public EncodingException() {
		super("a shapefile's attributes cannot be read in the given charset");
	}

	public EncodingException(String message) {
		super(message);
	}
}
