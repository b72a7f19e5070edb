/*
 * Describes how a point is drawn: a mark shape, a size, a colour, an opacity and a border width,
 * all in pixels once set. getPointPaint builds one Paint from them on first use and keeps it. The
 * setters that change something the Paint uses clear it, while the size is not part of the Paint
 * and leaves the cache alone. Parcelling writes the mark by enum name and the numbers after the
 * base fields, and the Parcel constructor reads them back in that order.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

/**
 * Symbolizer for points: a mark of a size (pixels), colour and opacity. Marks drawn as
 * outlines use the border width.
 */
public class PointSymbolizer extends BaseSymbolizer {

	/**
	 * Point marks and their SLD well-known names.
	 */
	public enum Marks {
		SQUARE("square"),
		CIRCLE_WITH_FILL("circle"),
		/**
		 * Shares "circle" with CIRCLE_WITH_FILL, so a lookup by name that walks values() finds
		 * CIRCLE_WITH_FILL first.
		 */
		CIRCLE_WITHOUT_FILL("circle"),
		CROSS("cross"),
		TRIANGLE("triangle"),
		X("x"),
		STAR("star");

		public final String wellKnownName;

		Marks(String wellKnownName) {
			this.wellKnownName = wellKnownName;
		}

		/** Drawn as an outline (stroke) rather than a filled shape. */
		public boolean isOutline() {
			return this == CIRCLE_WITHOUT_FILL || this == CROSS || this == X;
		}
	}

	private Marks pointStyle = Marks.CIRCLE_WITH_FILL;
	private float pointSize = 10f;
	private int pointColor = Color.BLACK;
	private int pointOpacity = 255;
	private float marksBorderWidth = 1f;
	private Paint pointPaint;

	public PointSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public PointSymbolizer(Parcel in) {
		super(in);
		// valueOf throws when the string is not a constant of Marks, so it must be the name() that
		// writeToParcel wrote.
		pointStyle = Marks.valueOf(in.readString());
		pointSize = in.readFloat();
		pointColor = in.readInt();
		pointOpacity = in.readInt();
		marksBorderWidth = in.readFloat();
	}

	public Marks getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(Marks pointStyle) {
		this.pointStyle = pointStyle;
		pointPaint = null;
	}

	/** Size in pixels. */
	public float getPointSize() {
		return pointSize;
	}

	/**
	 * @param metrics when given, size is in density-independent pixels
	 */
	public void setPointSize(float size, DisplayMetrics metrics) {
		// Example: 10 with a density of 2 gives 20 px; without metrics the value is taken as
		// pixels.
		this.pointSize = metrics != null ? size * metrics.density : size;
	}

	public int getPointColor() {
		return pointColor;
	}

	public void setPointColor(int color) {
		this.pointColor = color;
		pointPaint = null;
	}

	/** "#rrggbb". */
	public void setPointColor(String color) {
		setPointColor(Color.parseColor(color));
	}

	public int getPointOpacity() {
		return pointOpacity;
	}

	/** 0 (transparent) to 255 (opaque). */
	public void setPointOpacity(int opacity) {
		this.pointOpacity = opacity;
		pointPaint = null;
	}

	public float getMarksBorderWidth() {
		return marksBorderWidth;
	}

	/**
	 * @param metrics when given, width is in density-independent pixels
	 */
	public void setMarksBorderWidth(float width, DisplayMetrics metrics) {
		this.marksBorderWidth = metrics != null ? width * metrics.density : width;
		pointPaint = null;
	}

	public Paint getPointPaint() {
		if (pointPaint == null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(pointColor);
			// After setColor, so pointOpacity replaces the alpha of the colour; the black default
			// is thus drawn at the opacity set here.
			paint.setAlpha(pointOpacity);
			// Outline marks (empty circle, cross, x) are stroked with marksBorderWidth; the width
			// has no effect on filled ones.
			paint.setStyle(pointStyle.isOutline() ? Paint.Style.STROKE : Paint.Style.FILL);
			paint.setStrokeWidth(marksBorderWidth);
			pointPaint = paint;
		}
		return pointPaint;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(pointStyle.name());
		dest.writeFloat(pointSize);
		dest.writeInt(pointColor);
		dest.writeInt(pointOpacity);
		dest.writeFloat(marksBorderWidth);
	}

	public static final Parcelable.Creator<PointSymbolizer> CREATOR = new Parcelable.Creator<PointSymbolizer>() {
		public PointSymbolizer createFromParcel(Parcel in) {
			return new PointSymbolizer(in);
		}

		public PointSymbolizer[] newArray(int size) {
			return new PointSymbolizer[size];
		}
	};
}
