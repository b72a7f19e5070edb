/*
 * Describes how a text label is styled and drawn: content, anchor point, colours, font style,
 * weight and size, halo and spacing, plus two Android Paint objects built from those values. The
 * paints are created lazily on first request and cached; each setter that changes a value a paint
 * uses drops the matching cache so the next get rebuilds it. Style and weight are combined into
 * one Typeface by updateLabelFontTypeface, which drops both paints when the typeface changes. The
 * Parcel constructor reads fields in the order writeToParcel writes them, after the superclass
 * part.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TextSymbolizer extends BaseSymbolizer {

	private boolean LabelGrouping=false;
	private LabelContent labelContent;
	private float LabelAnchorPointX = defaultLabelAnchorPoint;
	private float LabelAnchorPointY = defaultLabelAnchorPoint;
	private float LabelHaloRadius = defaultLabelHaloRadius;
	private int LabelHaloColor = defaultLabelColor;
	private int LabelHaloFillOpacity = defaultLabelOpacity;
    private int LabelColor = defaultLabelColor;
	private String LabelFontStyle;
	private float labelFontSize;
	private String LabelFontWeight;
	private Typeface LabelFontTypeface = Typeface.DEFAULT;
    private float labelSpaceAround=defaultLabelSpaceAround;

	/**
	 * Cached paints; null means not built yet or dropped by a setter.
	 */
	private Paint labelPaint=null;
	private Paint labelHaloPaint=null;

	private static final int defaultLabelColor=Color.BLACK;
	public static final float defaultLabelHaloRadius=0;
	public static final int defaultLabelOpacity=255;
    public static final int defaultLabelSpaceAround = -1;
	public static final float defaultLabelAnchorPoint=0.0f;
    private static final float defaultLabelStrokeWidth=1f;


	public TextSymbolizer(String sldName, float scaleMin, float scaleMax) {
		super(sldName, scaleMin, scaleMax);
	}

	public boolean isLabelGrouping() {
		return LabelGrouping;
	}

	public LabelContent getLabelContent() {
		return labelContent;
	}

	public float getLabelHaloRadius() {
		return LabelHaloRadius;
	}

	public void setLabelContent(LabelContent content) {
		this.labelContent = content;
	}

	public void setLabelGrouping(boolean labelGrouping) {
		LabelGrouping = labelGrouping;
	}

	public void setLabelFontStyle(String labelFontStyle) {
		LabelFontStyle = labelFontStyle;
		updateLabelFontTypeface();
	}
	
	public String getLabelFontStyle() {
		return LabelFontStyle;
	}

	public float getLabelFontSize() {
		return labelFontSize;
	}

	public String getLabelFontWeight() {
		return LabelFontWeight;
	}

	public int getLabelHaloColor() {
		return LabelHaloColor;
	}

	public int getLabelHaloFillOpacity() {
		return LabelHaloFillOpacity;
	}

	public int getLabelColor() {
		return LabelColor;
	}

	public void setLabelFontSize(float labelFontSize) {
		if (this.labelFontSize != labelFontSize) {
			this.labelFontSize = labelFontSize;
			// Rebuilds the typeface from the current style and weight. The paints are reset so
			// they pick up the new size.
			updateLabelFontTypeface();
			resetLabelHaloPaint();
			resetLabelPaint();
		}
	}

	/**
	 * distance between labels
	 */
	public float getLabelSpaceAround() {
		return labelSpaceAround;
	}

	/**
	 * distance between labels
	 */
	public void setLabelSpaceAround(float value) {
		this.labelSpaceAround = value;
	}

	public void setLabelFontWeight(String labelFontWeight) {
		// The typeface is rebuilt only when the weight string actually changes, so repeating the
		// same value keeps the cached paints.
		if (!StringUtils.equals(LabelFontWeight, labelFontWeight)) {
			LabelFontWeight = labelFontWeight;
			updateLabelFontTypeface();
		}
	}

	public void setLabelAnchorPointX(String labelAnchorPointX) {
		// Parses the text form, e.g. "0.5" becomes 0.5f; non-numeric text throws
		// NumberFormatException and null throws NullPointerException.
		LabelAnchorPointX = Float.valueOf(labelAnchorPointX);
	}

	public void setLabelAnchorPointY(String labelAnchorPointY) {
		LabelAnchorPointY = Float.valueOf(labelAnchorPointY);
	}

	public float getLabelAnchorPointX() {
		return LabelAnchorPointX;
	}

	public float getLabelAnchorPointY() {
		return LabelAnchorPointY;
	}

	public void setLabelHaloRadius(float labelHaloRadius) {
		if (!NumberUtils.equals(this.LabelHaloRadius, labelHaloRadius)) {
			this.LabelHaloRadius = labelHaloRadius;
			resetLabelHaloPaint();
		}
	}

	public void setLabelHaloFill(String labelHaloFill) {
		int labelHaloColor;
		// A null or empty value falls back to black; otherwise Color.parseColor is used, and the
		// halo paint is dropped only if the resulting colour differs.
		if (StringUtils.isNullOrEmpty(labelHaloFill)) {
			labelHaloColor = defaultLabelColor;
		} else {
			labelHaloColor = Color.parseColor(labelHaloFill);
		}

		if (LabelHaloColor != labelHaloColor) {
			LabelHaloColor = labelHaloColor;
			resetLabelHaloPaint();
		}
	}

	public void setLabelHaloFillOpacity(float labelHaloFillOpacity) {
		// Maps an opacity in 0..1 onto a 0..255 alpha, e.g. 0.5 gives round(127.5) = 128 and 1
		// gives 255; values outside 0..1 are not clamped here.
		int alfa = Math.round(255 * labelHaloFillOpacity);
		if (LabelHaloFillOpacity != alfa) {
			LabelHaloFillOpacity = alfa;
			resetLabelHaloPaint();
	    }
	}

	public void setLabelFillColor(String labelFillColor) {
		int labelColor;
		if(StringUtils.isNullOrEmpty(labelFillColor)){
			labelColor = defaultLabelColor;
		} else {
			labelColor = Color.parseColor(labelFillColor);
		}

		if (LabelColor != labelColor) {
			LabelColor = labelColor;
			resetLabelPaint();
		}
	}
	
	private void updateLabelFontTypeface() {

        Typeface signFont= Typeface.DEFAULT;
			
		// Only the exact lowercase values "italic" and "bold" count; both together give
		// BOLD_ITALIC, while e.g. "Italic" or "normal" leaves that part plain, and with neither
		// the default typeface is used.
		if (LabelFontStyle != null && LabelFontStyle.equals("italic") && LabelFontWeight != null && LabelFontWeight.equals("bold")) {
			signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		} else if (LabelFontStyle != null && LabelFontStyle.equals("italic")) {
			signFont = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		} else if (LabelFontWeight != null && LabelFontWeight.equals("bold")) {
			signFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		}

		// Paints are dropped only when the computed typeface differs from the current one, so
		// calls that change nothing keep the caches.
		if (!LabelFontTypeface.equals(signFont)) {
			LabelFontTypeface = signFont;
			resetLabelHaloPaint();
			resetLabelPaint();
		}
	}



	public Paint getLabelHaloPaint() {
        Paint labelHaloPaint;
        // When the halo radius is zero or less createLabelHaloPaint returns null, so nothing is
        // cached and each call rebuilds and returns null; callers must treat null as no halo.
        if (this.labelHaloPaint != null) {
            labelHaloPaint = this.labelHaloPaint;
        } else {
            this.labelHaloPaint = createLabelHaloPaint();
            labelHaloPaint = this.labelHaloPaint;
        }
        return labelHaloPaint;
	}

    private Paint createLabelHaloPaint() {
		Paint mPaint;
		if(LabelHaloRadius<=0){
			mPaint = null;
		} else {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(LabelHaloColor);
			mPaint.setTextSize(labelFontSize);
			// Fill plus stroke widens each glyph by a stroke whose width is the halo radius, which
			// forms the halo.
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			//set Halo radius!
			mPaint.setStrokeWidth(LabelHaloRadius);
			// Alpha is set after setColor because setColor also replaces the alpha with the
			// colour's own alpha channel.
			mPaint.setAlpha(LabelHaloFillOpacity);
            mPaint.setTypeface(LabelFontTypeface);
        }
		return mPaint;
	}

	private void resetLabelHaloPaint() {
		labelHaloPaint = null;
    }

	public Paint getLabelPaint() {
        Paint labelPaint;
        if (this.labelPaint != null) {
            labelPaint = this.labelPaint;
        } else {
            this.labelPaint = createLabelPaint();
            labelPaint = this.labelPaint;
        }
        return labelPaint;
	}

    private Paint createLabelPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(LabelColor);
        mPaint.setTextSize(labelFontSize);
        // With fill plus stroke and a stroke width of 1, glyphs come out slightly bolder than with
        // fill alone; the alpha comes from LabelColor itself.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(defaultLabelStrokeWidth);
        mPaint.setTypeface(LabelFontTypeface);
        return mPaint;
	}

	private void resetLabelPaint() {
		labelPaint = null;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	public TextSymbolizer(Parcel in) {
		super(in);
		LabelFontStyle = in.readString();
		labelFontSize = in.readFloat();
		LabelFontWeight = in.readString();

		// The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
		LabelGrouping = in.readInt()==1;
		// LabelContent's own class loader is passed so its CREATOR can be found when unparcelling.
		labelContent = in.readParcelable(LabelContent.class.getClassLoader());

		LabelAnchorPointX = in.readFloat();
		LabelAnchorPointY = in.readFloat();
		LabelHaloRadius = in.readFloat();
		LabelHaloColor = in.readInt();
		LabelHaloFillOpacity = in.readInt();
		LabelColor = in.readInt();
		labelSpaceAround = in.readFloat();

		// The typeface and paints are not in the parcel, so the typeface is rebuilt here from the
		// restored style and weight; the paints are built later on first request.
		updateLabelFontTypeface();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(LabelFontStyle);
		dest.writeFloat(labelFontSize);
		dest.writeString(LabelFontWeight);

		dest.writeInt(LabelGrouping?1:0);
		dest.writeParcelable(labelContent, flags);

		dest.writeFloat(LabelAnchorPointX);
		dest.writeFloat(LabelAnchorPointY);
		dest.writeFloat(LabelHaloRadius);
		dest.writeInt(LabelHaloColor);
		dest.writeInt(LabelHaloFillOpacity);
		dest.writeInt(LabelColor);
		dest.writeFloat(labelSpaceAround);
	}
	
	public static final Parcelable.Creator<TextSymbolizer> CREATOR =
			new Parcelable.Creator<TextSymbolizer>() {
			    public TextSymbolizer createFromParcel(Parcel in) {
			        return new TextSymbolizer(in);
			    }

			    public TextSymbolizer[] newArray(int size) {
			        return new TextSymbolizer[size];
			    }
			};
}
