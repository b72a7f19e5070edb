package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common part of the symbolizers: the name of the rule it comes from and the scale range
 * (scale denominators) in which it is drawn.
 */
public abstract class BaseSymbolizer implements Parcelable {

	private final String sldName;
	private final float minScale;
	private final float maxScale;

	public BaseSymbolizer(String sldName, float minScale, float maxScale) {
		this.sldName = sldName;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	protected BaseSymbolizer(Parcel in) {
		sldName = in.readString();
		minScale = in.readFloat();
		maxScale = in.readFloat();
	}

	public String getSldName() {
		return sldName;
	}

	public float getMinScale() {
		return minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sldName);
		dest.writeFloat(minScale);
		dest.writeFloat(maxScale);
	}
}
