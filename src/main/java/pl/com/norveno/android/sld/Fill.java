/*
 * Holds the style of a polygon fill, which is either a solid colour or a pattern tile that is
 * built lazily. Each setter that affects the pattern (mark, stroke colour, stroke width, size)
 * drops the cached bitmap, so getGraphicsFillBitmap redraws it on its next call. The pattern is a
 * square ARGB bitmap of the rounded fill size, with one ShapeSymbols mark stroked into it. The
 * parcel is written and read in the same field order; the cached bitmap is not parcelled and is
 * rebuilt after unparcelling.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fill of a polygon: a solid colour, or a pattern (hatch) of a ShapeSymbols mark repeated in
 * tiles of the graphics fill size.
 */
public class Fill implements Parcelable {

	/**
	 * Null means no colour is set, which is why the field is boxed.
	 */
	private Integer fillColor;
	private int fillOpacity = 255;
	/** Name of a ShapeSymbols constant; null for a solid fill. */
	private String fillMark;
	private int fillMarkStrokeColor = Color.BLACK;
	private float fillMarkStrokeWidth = 1f;
	private float graphicsFillSize = 16f;
	/** Pattern tile, drawn on first use. */
	private Bitmap graphicsFillBitmap;

	public Fill() {
	}

	public Integer getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * "#rrggbb"; null or empty clears the colour.
	 */
	public void setFillColor(String fillColor) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		this.fillColor = fillColor == null || fillColor.isEmpty() ? null : Color.parseColor(fillColor);
	}

	public int getFillOpacity() {
		return fillOpacity;
	}

	/** 0 (transparent) to 255 (opaque). */
	public void setFillOpacity(int fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public String getFillMark() {
		return fillMark;
	}

	public void setFillMark(String fillMark) {
		this.fillMark = fillMark;
		graphicsFillBitmap = null;
	}

	public boolean isPatternFill() {
		return fillMark != null;
	}

	public int getPatternFillColor() {
		return fillMarkStrokeColor;
	}

	public void setFillMarkStrokeColor(int color) {
		this.fillMarkStrokeColor = color;
		graphicsFillBitmap = null;
	}

	public float getFillMarkStrokeWidth() {
		return fillMarkStrokeWidth;
	}

	public void setFillMarkStrokeWidth(float width) {
		this.fillMarkStrokeWidth = width;
		graphicsFillBitmap = null;
	}

	public float getGraphicsFillSize() {
		return graphicsFillSize;
	}

	public void setGraphicsFillSize(float size) {
		this.graphicsFillSize = size;
		graphicsFillBitmap = null;
	}

	/**
	 * The pattern tile, or null for a solid fill.
	 */
	public Bitmap getGraphicsFillBitmap() {
		if (graphicsFillBitmap == null && isPatternFill()) {
			graphicsFillBitmap = createPatternBitmap();
		}
		return graphicsFillBitmap;
	}

	private Bitmap createPatternBitmap() {
		// Rounds the size and keeps it at least 2 px, because a size of 0.4 would round to 0, and
		// Bitmap.createBitmap rejects that.
		int size = Math.max(2, Math.round(graphicsFillSize));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(fillMarkStrokeColor);
		paint.setStrokeWidth(fillMarkStrokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		float s = size;
		float c = s / 2f;
		// c is the tile centre and q a quarter inset; for size 16, c is 8 and q is 4, so PLUS
		// draws lines from 4 to 12 that cross at 8.
		float q = s / 4f;
		// valueOf throws IllegalArgumentException when fillMark names no ShapeSymbols constant,
		// and a constant without a case here leaves the tile transparent.
		switch (ShapeSymbols.valueOf(fillMark)) {
			case VERTLINE:
				canvas.drawLine(c, 0, c, s, paint);
				break;
			case HORLINE:
				canvas.drawLine(0, c, s, c, paint);
				break;
			case SLASH:
				// SLASH and BACKSLASH run from corner to corner, so repeated tiles join into
				// continuous diagonals.
				canvas.drawLine(0, s, s, 0, paint);
				break;
			case BACKSLASH:
				canvas.drawLine(0, 0, s, s, paint);
				break;
			case DOT:
				paint.setStyle(Paint.Style.FILL);
				// The dot's radius is the stroke width, but never less than 1 px.
				canvas.drawCircle(c, c, Math.max(1f, fillMarkStrokeWidth), paint);
				break;
			case PLUS:
				canvas.drawLine(c, q, c, s - q, paint);
				canvas.drawLine(q, c, s - q, c, paint);
				break;
			case TIMES:
				canvas.drawLine(q, q, s - q, s - q, paint);
				canvas.drawLine(q, s - q, s - q, q, paint);
				break;
			case OARROW:
				canvas.drawLine(q, q, s - q, c, paint);
				canvas.drawLine(s - q, c, q, s - q, paint);
				break;
			case CARROW:
				canvas.drawLine(q, q, s - q, c, paint);
				canvas.drawLine(s - q, c, q, s - q, paint);
				canvas.drawLine(q, s - q, q, q, paint);
				break;
		}
		return bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue keeps the null of an unset colour, and readValue gives it back as null.
		dest.writeValue(fillColor);
		dest.writeInt(fillOpacity);
		dest.writeString(fillMark);
		dest.writeInt(fillMarkStrokeColor);
		dest.writeFloat(fillMarkStrokeWidth);
		dest.writeFloat(graphicsFillSize);
	}

	private Fill(Parcel in) {
		fillColor = (Integer) in.readValue(null);
		fillOpacity = in.readInt();
		fillMark = in.readString();
		fillMarkStrokeColor = in.readInt();
		fillMarkStrokeWidth = in.readFloat();
		graphicsFillSize = in.readFloat();
	}

	public static final Parcelable.Creator<Fill> CREATOR = new Parcelable.Creator<Fill>() {
		public Fill createFromParcel(Parcel in) {
			return new Fill(in);
		}

		public Fill[] newArray(int size) {
			return new Fill[size];
		}
	};
}
