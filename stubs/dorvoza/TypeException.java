/* Stand-in for dorvoza.TypeException of the JNI SQLite wrapper: raised when a raster file is not of a supported type. */
package dorvoza;

public class TypeException extends Exception {

	public TypeException() {
		super("a raster file is not of a supported type");
	}

	public TypeException(String message) {
		super(message);
	}
}
