/* Stand-in for dorvoza.CompressionException of the JNI SQLite wrapper: raised when a raster file uses a compression that cannot be read. */
package dorvoza;

public class CompressionException extends Exception {

	public CompressionException() {
		super("a raster file uses a compression that cannot be read");
	}

	public CompressionException(String message) {
		super(message);
	}
}
