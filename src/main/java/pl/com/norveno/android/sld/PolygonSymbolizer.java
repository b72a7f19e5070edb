/*
 * Describes how a polygon is drawn: an optional stroke and an optional fill, plus the fields kept
 * by the base class, and it can be sent through a Parcel. Drawing code asks for the two Paint
 * objects, which are built on first request and then cached. Each setter that changes the stroke
 * or fill drops the matching cached Paint, so the next request rebuilds it from the current
 * values.
 */
package pl.com.norveno.android.sld;

import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

public class PolygonSymbolizer extends BaseSymbolizer {

	/**
	 * Lets Android rebuild the symbolizer from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PolygonSymbolizer> CREATOR = new Parcelable.Creator<PolygonSymbolizer>() {
		
		@Override
		public PolygonSymbolizer createFromParcel(Parcel in) {
			return new PolygonSymbolizer(in);
		}

		@Override
		public PolygonSymbolizer[] newArray(int size) {
			return new PolygonSymbolizer[size];
		}
	};
	
	private Stroke mStroke = null;

	private Fill mFill = null;

	/**
	 * Cached fill Paint; null means it must be built on the next request, or that there was
	 * nothing to build.
	 */
	private Paint mPolygonFillPaint = null;

	private Paint mPolygonStrokePaint = null;

	public PolygonSymbolizer(String title, float minScale, float maxScale) {
		super(title, minScale, maxScale);
	}
	
	/**
	 * Reads the base fields first, then stroke, then fill, in the same order writeToParcel writes
	 * them; changing one order without the other would mix the fields up.
	 */
	public PolygonSymbolizer(Parcel in) {
		super(in);
		mStroke = in.readParcelable(Stroke.class.getClassLoader());
		mFill = in.readParcelable(Fill.class.getClassLoader());
	}
	
	public Stroke getStroke() {
		return mStroke;
	}
	
	public Fill getFill() {
		return mFill;
	}

	/**
	 * When createPolygonStrokePaint returns null, because there is no stroke or no stroke color,
	 * the cache stays null, so each call tries again.
	 */
	public Paint getPolygonStrokePaint() {
		if (mPolygonStrokePaint != null) {
			return mPolygonStrokePaint;
		} else {
			mPolygonStrokePaint = createPolygonStrokePaint();
			return mPolygonStrokePaint;
		}
	}
	
	public void setStroke(Stroke newPolygonStroke) {
		mStroke = newPolygonStroke;
		resetPolygonStrokePaint();
	}

	/**
	 * Does nothing when there is no stroke; otherwise it changes the stroke in place and drops the
	 * cached Paint.
	 */
	public void setStrokeDashArray(float[] dashArray) {
		if(mStroke != null) {
			mStroke.setStrokeDashArray(dashArray);
			resetPolygonStrokePaint();
		}
	}
	
	public void setStrokeColor(int newColor) {
		if(mStroke != null) {
			mStroke.setStrokeColor(newColor);
			resetPolygonStrokePaint();
		}
	}

	public void setStrokeWidth(int newWidth) {
		if(mStroke != null) {
			mStroke.setStrokeWidth(newWidth);
			resetPolygonStrokePaint();
		}
	}

	public void setFill(Fill newPolygonFill) {
		mFill = newPolygonFill;
		resetPolygonFillPaint();
	}

	/**
	 * Pattern fills report the pattern color, and plain fills report the fill color.
	 */
	public int getMainColor() {
		int color = 0;
		if (hasPatternFill())
			color = mFill.getPatternFillColor();
		else
			color = mFill.getFillColor();
		return color;
	}
	
	public int getMainColorWithoutAlpha() {
        int color = getMainColor();
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Keeps the current alpha and takes only red, green and blue from the argument: with a current
     * color of 0x80FF0000 and an argument of 0xFF00FF00, the new color is 0x8000FF00.
     */
    public void setMainColorPreservingAlpha(int color) {
        int oldColor = getMainColor();
        int oldAlpha = Color.alpha(oldColor);
        int newColor = Color.argb(oldAlpha, Color.red(color), Color.green(color), Color.blue(color));
        setMainColor(newColor);
    }

    /**
     * Pattern fills change the mark stroke color, and the Paint is rebuilt later. Plain fills
     * store the color and its alpha as opacity, then recolor any cached Paint in place instead of
     * dropping it.
     */
    public void setMainColor(int color) {
		if (hasPatternFill()) {
			mFill.setFillMarkStrokeColor(color);
			resetPolygonFillPaint();
		} else {
			int alfa = Color.alpha(color);
			mFill.setFillColor(color);
			mFill.setFillOpacity(alfa);
			if (mPolygonFillPaint != null)
				mPolygonFillPaint.setColor(color);
		}
	}

    /**
     * Replaces only the alpha of the main color: alpha 64 applied to 0xFF3366CC gives 0x403366CC.
     */
    public void setFillColorAlpha(int alpha) {
		int oldColor = getMainColor();
		int newColor = Color.argb(alpha, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));

		setMainColor(newColor);
	}

	private Paint createPolygonStrokePaint() {
		Paint mPaint = null;
		if (mStroke != null && mStroke.getStrokeColor() != null) {
			mPaint = new Paint();

			mPaint.setAntiAlias(true);
			mPaint.setColor(mStroke.getStrokeColor());
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mStroke.getStrokeWidth());
			DashPathEffect dpe = new DashPathEffect(mStroke.getStrokeDashArray(), 0);
			mPaint.setPathEffect(dpe);
			// Alpha is set after the color, so the stroke opacity replaces whatever alpha the
			// stroke color carried.
			mPaint.setAlpha(mStroke.getStrokeOpacity());
		}

		return mPaint;
	}

	private void resetPolygonStrokePaint() {
		mPolygonStrokePaint = null;
	}

	public String getFillPatternType() {
		return mFill != null ? mFill.getFillMark() : null;
	}
	
	public void setFillPattern(ShapeSymbols fillStyle) {
		if(mFill != null) {
			mFill.setFillMark(fillStyle.toString());
			resetPolygonFillPaint();
		}
	}

	public boolean hasNoStroke() {
		return mStroke == null;
	}
	
	public boolean hasSolidStroke() {
		return !hasNoStroke() && mStroke.isSolidLine();
	}

	public boolean hasNoFill() {
		return mFill == null;
	}
	
	public boolean hasPatternFill() {
		return !hasNoFill() && mFill.isPatternFill();
	}
	
	public Paint getPolygonFillPaint() {
		if (mPolygonFillPaint != null) {
			return mPolygonFillPaint;
		} else {
			mPolygonFillPaint = createPolygonFillPaint();
			return mPolygonFillPaint;
		}
	}
	
	private BitmapShader getBitmapShader() {
		return new BitmapShader(mFill.getGraphicsFillBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}
	
	/**
	 * A bitmap, when present, wins over the fill color and is tiled by a repeating shader. With no
	 * fill, or with neither a bitmap nor a color, the result is null. Opacity is applied last in
	 * both cases and overrides the color's own alpha.
	 */
	private Paint createPolygonFillPaint() {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(false);

		if (mFill != null) {
			if (mFill.getGraphicsFillBitmap() == null) {
				if (mFill.getFillColor() == null) {
					return null;
				}
				mPaint.setColor(mFill.getFillColor());
				mPaint.setStyle(Paint.Style.FILL);
			} else {
				mPaint.setShader(getBitmapShader());
			}
			mPaint.setAlpha(mFill.getFillOpacity());
		} else {
			mPaint = null;
		}
		return mPaint;
	}

	private void resetPolygonFillPaint() {
		mPolygonFillPaint = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mStroke, flags);
		dest.writeParcelable(mFill, flags);
	}
}
