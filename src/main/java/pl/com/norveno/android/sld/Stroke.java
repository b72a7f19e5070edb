/*
 * Holds the outline settings of a drawn line (width, dash pattern, opacity, cap, join and colour)
 * and carries them across Android Parcels. String setters take style-document values such as
 * colour strings and cap or join names and turn them into Android graphics types, which the
 * getters return. writeToParcel and the Parcel constructor must handle the same six fields in the
 * same order.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Stroke implements Parcelable {
	private float strokeWidth = 1f;
	/**
	 * Each instance gets its own copy of the shared public default array, so writes into this
	 * array do not reach the default.
	 */
	private float[] strokeDashArray = defaultStrokeDashArray.clone();
	private int strokeOpacity = 255;
	private Paint.Cap strokeCapType = defaultStrokeCapType;
	private Paint.Join strokeJoinType = defaultStrokeJoinType;
	/**
	 * Null means no colour; the no-argument constructor sets it from the default colour string.
	 */
	private Integer strokeColor;

	private static final float defaultWidth=1f;
	private static final String defaultColor="#000000";
	private static final int defaultOpacity=255;
	public static final float[] defaultStrokeDashArray = new float[] {1f, 0f};
	public static final Paint.Cap defaultStrokeCapType = Paint.Cap.BUTT;
	public static final Paint.Join defaultStrokeJoinType = Paint.Join.MITER;

	public Stroke() {
		setStrokeColor(defaultColor);
	}

	public void setStrokeCapType(String strokeCapType) {
		// Upper-casing with the English locale turns e.g. "round" into ROUND whatever the device
		// locale; an unknown name makes valueOf throw IllegalArgumentException and a null name
		// throws NullPointerException, leaving the cap unchanged.
		switch (Paint.Cap.valueOf(strokeCapType.toUpperCase(Locale.ENGLISH))) {
			case BUTT: this.strokeCapType=Paint.Cap.BUTT;
				break;
			case ROUND: this.strokeCapType=Paint.Cap.ROUND;
				break;
			case SQUARE: this.strokeCapType=Paint.Cap.SQUARE;
				break;
		}
	}

	public Paint.Cap getStrokeCapType() {
		return strokeCapType;
	}

	public void setStrokeJoinType(String strokeJoinType) {
		// Same conversion as the cap setter: "bevel" becomes BEVEL, and an unknown name throws and
		// leaves the join unchanged.
		switch (Paint.Join.valueOf(strokeJoinType.toUpperCase(Locale.ENGLISH))) {
			case BEVEL: this.strokeJoinType=Paint.Join.BEVEL;
				break;
			case MITER: this.strokeJoinType=Paint.Join.MITER;
				break;
			case ROUND: this.strokeJoinType=Paint.Join.ROUND;
				break;
		}
	}

	public Paint.Join getStrokeJoinType() {
		return strokeJoinType;
	}
	
	public void setStrokeOpacity(int strokeOpacity) {
		if (this.strokeOpacity != strokeOpacity) {
			this.strokeOpacity = strokeOpacity;
		}
	}

	public int getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeColor(String strokeColorStr) {
		Integer integer;
		// A null or empty string clears the colour to null instead of parsing; other strings go to
		// Color.parseColor, which throws IllegalArgumentException on formats it does not know.
		if (StringUtils.isNullOrEmpty(strokeColorStr)) {
			integer = null;
		} else {
			integer = Color.parseColor(strokeColorStr);
		}

		if (!NumberUtils.equals(strokeColor, integer)) {
			strokeColor = integer;
		}
	}

	public void setStrokeColor(int newColor) {
		strokeColor = newColor;
	}

	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeWidth(float strokeWidth) {
		if (this.strokeWidth != strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

    public void setStrokeDashArray(float[] strokeDashArray) {
		// Stores a copy, so later changes to the caller's array do not affect this stroke; null
		// restores the default pattern.
		this.strokeDashArray = strokeDashArray == null ? defaultStrokeDashArray.clone() : strokeDashArray.clone();
	}

	public boolean isSolidLine() {
		// A second entry of zero means no gap: the default {1, 0} counts as solid, while {5, 3}
		// does not.
		return strokeDashArray != null && strokeDashArray.length > 1 && strokeDashArray[1]==0;
	}

	public float[] getStrokeDashArray() {
		return strokeDashArray;
	}

	public Stroke(Parcel in) {
		// readValue pairs with writeValue so a null colour survives the round trip.
		strokeColor = (Integer) in.readValue(null);
		strokeWidth = in.readFloat();
		strokeDashArray = in.createFloatArray().clone();
		strokeOpacity = in.readInt();
		// Cap and join travel as enum names, written by toString and parsed back by valueOf.
		strokeCapType = Paint.Cap.valueOf(in.readString());
		strokeJoinType = Paint.Join.valueOf(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(strokeColor);
		dest.writeFloat(strokeWidth);
		dest.writeFloatArray(strokeDashArray);
		dest.writeInt(strokeOpacity);
		dest.writeString(strokeCapType.toString());
		dest.writeString(strokeJoinType.toString());
	}

	public static final Parcelable.Creator<Stroke> CREATOR =
			new Parcelable.Creator<Stroke>() {
			    public Stroke createFromParcel(Parcel in) {
			        return new Stroke(in);
			    }

			    public Stroke[] newArray(int size) {
			        return new Stroke[size];
			    }
			};
}
