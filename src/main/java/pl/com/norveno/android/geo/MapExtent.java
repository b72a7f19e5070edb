package pl.com.norveno.android.geo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Axis-aligned rectangle in map units. An extent whose minimum exceeds its maximum, or that holds
 * a value that is not a finite number, is invalid.
 */
public class MapExtent implements Parcelable {

	/**
	 * Share of the width and height added on each side by {@link #expand()}.
	 */
	private static final double EXPAND_RATIO = 0.1;
	private static final String SEPARATOR = ",";

	private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	public MapExtent() {
	}

	public MapExtent(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public MapExtent(MapExtent orig) {
		this(orig.minX, orig.minY, orig.maxX, orig.maxY);
	}

	protected MapExtent(Parcel in) {
		this(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public double getWidth() {
		return maxX - minX;
	}

	public double getHeight() {
		return maxY - minY;
	}

	/**
	 * Length of the diagonal.
	 */
	public double getDiameter() {
		return Math.hypot(getWidth(), getHeight());
	}

	public MapPoint getCenter() {
		return new MapPoint((minX + maxX) / 2, (minY + maxY) / 2);
	}

	public boolean isInvalid() {
		return !isFinite(minX) || !isFinite(minY) || !isFinite(maxX) || !isFinite(maxY)
				|| minX > maxX || minY > maxY;
	}

	/**
	 * Grows this extent so that it also covers the other one.
	 */
	public void incrementBy(MapExtent other) {
		setMinX(Math.min(minX, other.minX));
		setMinY(Math.min(minY, other.minY));
		setMaxX(Math.max(maxX, other.maxX));
		setMaxY(Math.max(maxY, other.maxY));
	}

	/**
	 * A new extent grown on each side by a tenth of the width and height, so that geometries just
	 * outside (whose labels or strokes reach in) are found too.
	 */
	public MapExtent expand() {
		double dx = getWidth() * EXPAND_RATIO;
		double dy = getHeight() * EXPAND_RATIO;
		return new MapExtent(minX - dx, minY - dy, maxX + dx, maxY + dy);
	}

	/**
	 * Text form "minX,minY,maxX,maxY", read back by {@link #fromString(String)}.
	 */
	public String serialize() {
		return String.format(Locale.ENGLISH, "%s,%s,%s,%s", Double.toString(minX),
				Double.toString(minY), Double.toString(maxX), Double.toString(maxY));
	}

	/**
	 * Reads the form written by {@link #serialize()}; null for null or malformed text.
	 */
	public static MapExtent fromString(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(SEPARATOR);
		if (parts.length != 4) {
			return null;
		}
		try {
			return new MapExtent(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
					Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Grows extent by other and returns it, or returns a copy of other when extent is null.
	 */
	public static MapExtent incrementOrReturn(MapExtent extent, MapExtent other) {
		if (extent == null) {
			return new MapExtent(other);
		}
		extent.incrementBy(other);
		return extent;
	}

	/**
	 * True when the two extents share at least one point; false when either is null.
	 */
	public static boolean intersects(MapExtent a, MapExtent b) {
		if (a == null || b == null) {
			return false;
		}
		return a.minX <= b.maxX && b.minX <= a.maxX && a.minY <= b.maxY && b.minY <= a.maxY;
	}

	/**
	 * True when inner lies wholly within outer (edges included).
	 */
	public static boolean contains(MapExtent outer, MapExtent inner) {
		if (outer == null || inner == null) {
			return false;
		}
		return inner.minX >= outer.minX && inner.maxX <= outer.maxX
				&& inner.minY >= outer.minY && inner.maxY <= outer.maxY;
	}

	/**
	 * True when inner reaches an edge of outer (or beyond it), i.e. outer may shrink once inner is
	 * taken away.
	 */
	public static boolean touches(MapExtent outer, MapExtent inner) {
		return inner.minX <= outer.minX || inner.minY <= outer.minY
				|| inner.maxX >= outer.maxX || inner.maxY >= outer.maxY;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	@Override
	public String toString() {
		return "MapExtent(" + serialize() + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(minX);
		dest.writeDouble(minY);
		dest.writeDouble(maxX);
		dest.writeDouble(maxY);
	}

	public static final Parcelable.Creator<MapExtent> CREATOR = new Parcelable.Creator<MapExtent>() {
		public MapExtent createFromParcel(Parcel in) {
			return new MapExtent(in);
		}

		public MapExtent[] newArray(int size) {
			return new MapExtent[size];
		}
	};
}
