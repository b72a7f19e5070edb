/* Stand-in for dorvoza.Exception of the JNI SQLite wrapper (no native library here): the error that every database call raises. */
package dorvoza;

public class Exception extends java.lang.Exception {

	public Exception(String message) {
		super(message);
	}
}
