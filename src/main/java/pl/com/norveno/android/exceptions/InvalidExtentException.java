package pl.com.norveno.android.exceptions;

import pl.com.norveno.android.geo.MapExtent;

/**
 * Thrown when an extent cannot be shown on the map, e.g. it lies outside the reference system.
 */
public class InvalidExtentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidExtentException(MapExtent extent) {
		super("Invalid extent: " + extent);
	}
}
