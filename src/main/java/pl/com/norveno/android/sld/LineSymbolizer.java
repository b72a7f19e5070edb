/*
 * Describes how a line is drawn: a Stroke holds the colour, width, opacity, cap, join and dashes,
 * and getLineStrokePaint turns it into an Android Paint the first time it is asked for. Each
 * setter that changes the stroke clears the cached Paint so the next call rebuilds it, and a Paint
 * given through setStrokePaint is kept until one of those setters runs. Only the stroke goes into
 * a Parcel; the Paint is rebuilt after unparcelling.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Symbolizer for lines: a stroke. The Paint is built on demand and cached until the stroke
 * changes.
 */
public class LineSymbolizer extends BaseSymbolizer {

	private Stroke stroke;
	/**
	 * Cache filled by getLineStrokePaint; null means it must be built again on the next call.
	 */
	private Paint strokePaint;

	public LineSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public LineSymbolizer(Parcel in) {
		super(in);
		// Read after the base fields, in the order writeToParcel writes them.
		stroke = in.readParcelable(Stroke.class.getClassLoader());
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		strokePaint = null;
	}

	public void setStrokeColor(int color) {
		if (stroke != null) {
			stroke.setStrokeColor(color);
			strokePaint = null;
		}
	}

	public void setStrokeWidth(int width) {
		if (stroke != null) {
			stroke.setStrokeWidth(width);
			strokePaint = null;
		}
	}

	public void setStrokeDashArray(float[] dashArray) {
		if (stroke != null) {
			stroke.setStrokeDashArray(dashArray);
			strokePaint = null;
		}
	}

	/**
	 * Uses the given Paint instead of one built from the stroke.
	 */
	public void setStrokePaint(Paint paint) {
		this.strokePaint = paint;
	}

	/**
	 * Null when there is no stroke or it has no colour.
	 */
	public Paint getLineStrokePaint() {
		if (strokePaint == null && stroke != null && stroke.getStrokeColor() != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(stroke.getStrokeColor());
			// Applied after setColor, which takes the alpha of the colour int, so the stroke
			// opacity (0 to 255) is what is drawn.
			paint.setAlpha(stroke.getStrokeOpacity());
			paint.setStrokeWidth(stroke.getStrokeWidth());
			paint.setStrokeCap(stroke.getStrokeCapType());
			paint.setStrokeJoin(stroke.getStrokeJoinType());
			if (!stroke.isSolidLine()) {
				paint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
			}
			strokePaint = paint;
		}
		return strokePaint;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(stroke, flags);
	}

	public static final Parcelable.Creator<LineSymbolizer> CREATOR = new Parcelable.Creator<LineSymbolizer>() {
		public LineSymbolizer createFromParcel(Parcel in) {
			return new LineSymbolizer(in);
		}

		public LineSymbolizer[] newArray(int size) {
			return new LineSymbolizer[size];
		}
	};
}
