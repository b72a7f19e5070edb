/* Stand-in for dorvoza.InvalidShapeException of the JNI SQLite wrapper: raised when a shapefile's geometries cannot be read. */
package dorvoza;

public class InvalidShapeException extends Exception {

	public InvalidShapeException() {
		super("a shapefile's geometries cannot be read");
	}

	public InvalidShapeException(String message) {
		super(message);
	}
}
