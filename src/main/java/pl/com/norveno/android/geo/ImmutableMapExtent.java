/*
 * Fixes the four bounds at construction by overriding every setter of MapExtent to throw
 * UnsupportedOperationException. incrementBy goes through those setters, so it throws too, and
 * shared constants cannot be grown in place.
 */
package pl.com.norveno.android.geo;

/**
 * Extent whose bounds cannot change after construction, for shared constants.
 */
public class ImmutableMapExtent extends MapExtent {

	public ImmutableMapExtent(double minX, double minY, double maxX, double maxY) {
		super(minX, minY, maxX, maxY);
	}

	@Override
	public void setMinX(double minX) {
		throw new UnsupportedOperationException("Extent is immutable.");
	}

	@Override
	public void setMinY(double minY) {
		throw new UnsupportedOperationException("Extent is immutable.");
	}

	@Override
	public void setMaxX(double maxX) {
		throw new UnsupportedOperationException("Extent is immutable.");
	}

	@Override
	public void setMaxY(double maxY) {
		throw new UnsupportedOperationException("Extent is immutable.");
	}
}
